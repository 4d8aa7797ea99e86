/*
 * Asks the user for their password before a sensitive action and checks it against the password
 * held in MemorySingleton, with no network call. Callers start it with an "action" extra: for
 * "BALANCE" it opens BalanceActivity itself, and for any other action it returns result 1001 with
 * statusCode "success" or 1002 with "failed" and then closes. The check runs in an async task so
 * the button can show a waiting state while it runs.
 */
package cm.inet.vas.mycb.sofina;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.dialogs.DialogAlert;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

public class ValidationActivity extends MYCBActivity {

    /**
     * Set in doInBackground and read in onPostExecute to choose the outcome.
     */
    private boolean verificationOk;
    private EditText password;
    /**
     * Copied from the field on the UI thread in onPreExecute so the background step never touches
     * the view.
     */
    private String motdepasse = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_validation));
        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        password = findViewById(R.id.password);

        submit = findViewById(R.id.valider);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty entry is refused with a toast before any check runs.
                if (password.getText().toString().isEmpty()) {
                    Toast.makeText(ValidationActivity.this, R.string.empty_password, Toast.LENGTH_LONG).show();
                } else {
                    _validateCodeRequest();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back needs confirmation only once something has been typed.
        if (password.getText().toString().isEmpty()) {
            super.onBackPressed();
        } else {
            DialogAlert.confirmLeaveForm(this);
        }
    }


    private void _validateCodeRequest() {


        MyCustomAsyncTask validateCodeAsyncTask = new MyCustomAsyncTask() {
            @Override
            protected void onPreExecute() {
                // The button is disabled while the check runs so it cannot be started twice;
                // onPostExecute restores its label and colours.
                submit.setEnabled(false);
                submit.setText(getResources().getString(R.string.wait_text));
                submit.setBackground(getResources().getDrawable(R.drawable.disable_button));
                submit.setTextColor(getResources().getColor(R.color.colorPrimary));

                motdepasse = password.getText().toString();
            }

            @Override
            protected Void doInBackground(Void... params) {

                String savedPassword = MemorySingleton.getPassword();
                // Passes only when both strings are non-empty and equal, so an empty stored
                // password never matches anything.
                if (!savedPassword.isEmpty() && !motdepasse.isEmpty() && savedPassword.equals(motdepasse)) {
                    verificationOk = true;
                } else {
                    verificationOk = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                submit.setEnabled(true);
                submit.setText(getResources().getString(R.string.validate));
                submit.setBackground(getResources().getDrawable(R.drawable.basic_button_red));
                submit.setTextColor(getResources().getColor(R.color.white));

                // BALANCE opens the balance screen directly; other actions return the result to the caller
                String action = getIntent().getStringExtra("action");
                switch (action) {
                    case "BALANCE":
                        if (verificationOk) {
                            Intent intent = new Intent(ValidationActivity.this, BalanceActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            _promptUser(R.string.invalid_code);
                            // A wrong password for BALANCE shows a message and closes this screen,
                            // so the user must start the action again.
                            finish();
                        }
                        break;
                    default:
                        if (verificationOk) {
                            Intent mIntent = new Intent();
                            mIntent.putExtra("statusCode", "success");
                            // 1001 and 1002 are the codes that MADActivity and
                            // OppositionChequeActivity test; they go ahead only on 1001 with
                            // "success".
                            setResult(1001, mIntent);
                            finish();
                        } else {
                            Intent mIntent = new Intent();
                            mIntent.putExtra("statusCode", "failed");
                            setResult(1002, mIntent);
                            finish();
                        }
                        break;
                }

            }
        };
        validateCodeAsyncTask.execute();

    }
}
