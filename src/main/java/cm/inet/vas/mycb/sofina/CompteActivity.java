/*
 * Lists the accounts held in AccountSingleton through AccountAdapter, with no network call, and
 * shows a placeholder instead when there are none.
 */
package cm.inet.vas.mycb.sofina;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cm.inet.vas.mycb.sofina.adapters.AccountAdapter;
import cm.inet.vas.mycb.sofina.models.AccountSingleton;

public class CompteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compte);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The launcher icon is set as the navigation icon, but no navigation click handling is
        // added in this class.
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        toolbar.setTitle(getResources().getString(R.string.title_activity_compte));
        setSupportActionBar(toolbar);

        ListView listView = findViewById(R.id.listview);
        TextView placeholder = findViewById(R.id.placeholder);

        listView.setVerticalScrollBarEnabled(false);

        AccountAdapter adapter = new AccountAdapter(this, AccountSingleton.getComptes());
        listView.setAdapter(adapter);
        // The adapter decides which view is visible, so an empty account list shows only the
        // placeholder and a non-empty one shows only the list.
        listView.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
        placeholder.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

}
