/*
 * Sends a stop-payment request for a range of cheques, given by first and last cheque number, to
 * the server's oppositeCheque endpoint. Submit checks that both numbers are filled, then launches
 * ValidationActivity with action "OPPOSITION_CHEQUE"; only a result of 1001 with statusCode
 * "success" starts _doOppositionCheque. That method runs an async task that builds the query on
 * the UI thread, performs the GET in the background and turns the JSON reply into a message,
 * closing the screen on success.
 */
package cm.inet.vas.mycb.sofina;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.dialogs.DialogAlert;
import cm.inet.vas.mycb.sofina.network.CBHttpClient;
import cm.inet.vas.mycb.sofina.network.HttpResponse;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class OppositionChequeActivity extends MYCBActivity {
    private EditText cheque_debut, cheque_fin;
    /**
     * Request code that ties the ValidationActivity result back to onActivityResult.
     */
    private final int AUTHORIZATION_CODE = 101;

    /**
     * Shared between the background step and onPostExecute; cleared in onPreExecute so each
     * request starts with no response.
     */
    private HttpResponse httpResponse;
    private boolean isRequestOk;

    /**
     * Built in onPreExecute from the two fields and read by doInBackground.
     */
    private String params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opposition_cheque);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_opposition_cheque));
        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        _createAnimationStyles(this);

        cheque_debut = findViewById(R.id.cheque_debut);
        cheque_fin= findViewById(R.id.cheque_fin);

        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        wait = findViewById(R.id.wait);
        submit = findViewById(R.id.valider);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; the format and order of the two numbers are not
                // checked before sending.
                if (_hasEmptyField()) {
                    _promptUser(R.string.empty_required_field);
                } else {
                    Intent intent = new Intent(OppositionChequeActivity.this, ValidationActivity.class);
                    intent.putExtra("action", "OPPOSITION_CHEQUE");
                    startActivityForResult(intent, AUTHORIZATION_CODE);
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
        // Back leaves immediately only when both fields are empty; otherwise a confirmation dialog
        // is shown.
        if (_allFieldsEmpty()) {
            super.onBackPressed();
        } else {
            DialogAlert.confirmLeaveForm(this);
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == AUTHORIZATION_CODE) {
            // Any code other than 1001, including a cancelled validation screen, is treated as a
            // failed check; data is read only under 1001.
            if (resultCode == 1001) {
                String statuscode = data.getStringExtra("statusCode");
                if (statuscode.equals("success")) {
                    _doOppositionCheque();
                } else {
                    _promptUser(R.string.code_verification_unknown_error);
                }
            } else {
                _promptUser(R.string.code_verification_unknown_error);
            }
        }
    }

    /**
     * Blocks submission if either cheque number is empty, whereas _allFieldsEmpty below needs both
     * to be empty.
     */
    private boolean _hasEmptyField() {
        return cheque_debut.getText().toString().isEmpty() || cheque_fin.getText().toString().isEmpty();
    }

    private boolean  _allFieldsEmpty() {
        return cheque_debut.getText().toString().isEmpty() && cheque_fin.getText().toString().isEmpty();
    }

    private void _doOppositionCheque() {
        MyCustomAsyncTask getAsyncTask = new MyCustomAsyncTask() {
            @Override
            protected void onPreExecute() {
                _startWaitLoaderAnimation();
                httpResponse = null;
                try {
                    // For inputs 100 and 120 this yields "?numeroDeb=100&numeroFin=120", so the
                    // request path becomes "oppositeCheque?numeroDeb=100&numeroFin=120".
                    params = "?numeroDeb=" + URLEncoder.encode(cheque_debut.getText().toString(), "UTF-8")
                            + "&numeroFin=" + URLEncoder.encode(cheque_fin.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The second argument, 20000, is passed to CBHttpClient.get as the timeout.
                    httpResponse = CBHttpClient.get("oppositeCheque" + params, 20000);
                    isRequestOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    httpResponse = null;
                    isRequestOk = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void notsignificant) {
                _stopWaitLoaderAnimation();

                // An IOException leaves the response null with isRequestOk false (unknown error);
                // a null response returned without an exception is reported as a timeout.
                if (httpResponse == null && !isRequestOk) {
                    _promptUser(R.string.unknown_error);
                } else if (httpResponse == null) {
                    _promptUser(R.string.timeout_error_message);
                } else if (httpResponse.getContent() != null) {

                    try {
                        // Failure replies are arrays whose first element is "error" and whose
                        // second is the reason; any other first element is treated as success.
                        // Unlike the transfer screen, a reply that is not a JSON array always ends
                        // in the unknown error message.
                        JSONArray jsonArray = new JSONArray(httpResponse.getContent());

                        if (jsonArray.get(0).toString().equals("error")) {
                            if (jsonArray.get(1).toString().equals("failed")) {
                                _promptUser(R.string.auth_failed);
                            } else if (jsonArray.get(1).toString().equals("missing_arguments")) {
                                _promptUser(R.string.missing_argument);
                            } else if (jsonArray.get(1).toString().equals("operation_failed")) {
                                _promptUser(R.string.operation_failed);
                            } else {
                                _promptUser(R.string.unknown_error);
                            }
                        } else {
                            _promptUser(R.string.opposition_cheque_success);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        _promptUser(R.string.unknown_error);
                    }

                } else {
                    _promptUser(R.string.unknown_error);
                }
            }
        };
        getAsyncTask.execute();
    }
}
