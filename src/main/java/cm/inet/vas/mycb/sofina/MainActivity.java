/*
 * Builds the signed-in home screen: the user's names from MemorySingleton are set once at
 * creation, the active account from AccountSingleton is refreshed on every resume, and each button
 * starts another screen.
 */
package cm.inet.vas.mycb.sofina;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.models.AccountSingleton;
import cm.inet.vas.mycb.sofina.models.Compte;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;

/**
 * The signed-in home: the user's names and active account, and an entry for each screen.
 */
public class MainActivity extends MYCBActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_main));
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.names)).setText(MemorySingleton.getFirstName() + " "
                + MemorySingleton.getLastName());

        // The balance button opens ValidationActivity rather than a balance screen, tagging the
        // intent with action "BALANCE".
        findViewById(R.id.balance_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
                intent.putExtra("action", "BALANCE");
                startActivity(intent);
            }
        });
        // Each of these buttons starts its screen with no extras; see _opens.
        _opens(R.id.history_button, HistoryActivity.class);
        _opens(R.id.virement_button, VirementActivity.class);
        _opens(R.id.mad_button, MADActivity.class);
        _opens(R.id.momo_button, MomoActivity.class);
        _opens(R.id.chequier_button, DemandeChequierActivity.class);
        _opens(R.id.opposition_button, OppositionChequeActivity.class);
        _opens(R.id.password_button, ChangePasswordActivity.class);
        // CompteActivity is started with state=true, unlike the plain entries above.
        findViewById(R.id.compte_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CompteActivity.class);
                intent.putExtra("state", true);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Precondition: AccountSingleton must hold a saved account before this screen first
        // resumes, since the lines below call its getters without a null check.
        super.onResume();
        // The active account may have changed in CompteActivity.
        Compte account = AccountSingleton.getSavedAccount();
        ((TextView) findViewById(R.id.account)).setText(account.getAccountno() + " - " + account.getIntitule());
    }

    /**
     * The class is captured in each listener, so every button keeps its own target screen.
     */
    private void _opens(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
