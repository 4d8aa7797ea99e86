/*
 * Displays the activity_welcome_page_fake layout and nothing else, with no fields or further
 * behaviour.
 */
package cm.inet.vas.mycb.sofina;

import android.os.Bundle;

import android.support.v7.app.AppCompatActivity;

public class WelcomePageFakeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_page_fake);
    }

}
