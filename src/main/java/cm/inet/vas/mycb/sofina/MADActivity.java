/*
 * Collects a money-transfer order (beneficiary phone, name, amount, message and a secret) and
 * sends it to the server's envoiMAD endpoint. On creation it first launches AgencyActivity and
 * closes itself unless that screen returns result 1003 with statusCode "success". The submit
 * button checks the form and then launches ValidationActivity, and only a 1001 "success" result
 * from it triggers _doMAD. _doMAD runs an async task that builds the query string on the UI
 * thread, performs the HTTP GET in the background, and turns the JSON reply into a message,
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
import android.widget.ScrollView;

import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.dialogs.DialogAlert;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;
import cm.inet.vas.mycb.sofina.network.CBHttpClient;
import cm.inet.vas.mycb.sofina.network.HttpResponse;
import cm.inet.vas.mycb.sofina.utils.Misc;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MADActivity extends MYCBActivity {

    private EditText dest_tel, dest_name, montant, motif;

    /**
     * Request code for the password check in ValidationActivity, matched in onActivityResult.
     */
    private final int AUTHORIZATION_CODE = 101;
    /**
     * Request code for the agency picker launched at the end of onCreate.
     */
    private final int SELECT_AGENCY = 102;

    private EditText secret;

    /**
     * Written by the background step and read in onPostExecute; reset to null in onPreExecute so a
     * reply from an earlier request is never shown again.
     */
    private HttpResponse httpResponse;
    private boolean isRequestOk;

    /**
     * Query string built in onPreExecute, because it reads the EditText views, and appended to the
     * endpoint name in doInBackground.
     */
    private String params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mad);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_mad));
        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        _createAnimationStyles(this);

        final ScrollView scrollview = findViewById(R.id.scrollview);
        scrollview.setVerticalScrollBarEnabled(false);

        dest_tel = findViewById(R.id.dest_tel);
        dest_name = findViewById(R.id.dest_name);
        montant = findViewById(R.id.montant);
        motif = findViewById(R.id.motif);
        secret = findViewById(R.id.secret);
        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        wait = findViewById(R.id.wait);
        submit = findViewById(R.id.valider);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are checked before the phone format, so the phone check never sees
                // an empty string.
                if (_hasEmptyField()) {
                    _promptUser(R.string.empty_required_field);
                } else if (!Misc.isNormalCameroonNumber(dest_tel.getText().toString())) {
                    _promptUser(R.string.invalid_phone_number);
                } else {
                    Intent intent = new Intent(MADActivity.this, ValidationActivity.class);
                    intent.putExtra("action", "MAD");
                    startActivityForResult(intent, AUTHORIZATION_CODE);
                }
            }
        });

        // The agency picker opens as soon as the form is built; the form stays open only if the
        // picker reports success (see onActivityResult).
        Intent intent = new Intent(this, AgencyActivity.class);
        startActivityForResult(intent, SELECT_AGENCY);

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
        // Leaving is immediate only when every field is still empty; otherwise the user must
        // confirm in a dialog so typed data is not dropped silently.
        if (_allFieldsEmpty()) {
            super.onBackPressed();
        } else {
            DialogAlert.confirmLeaveForm(this);
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == AUTHORIZATION_CODE) {
            // ValidationActivity returns 1001 for a correct password and 1002 otherwise; any other
            // code, such as a cancelled screen, also counts as a failure here. data is read only
            // under 1001, where ValidationActivity always sets the statusCode extra.
            if (resultCode == 1001) {
                String statuscode = data.getStringExtra("statusCode");
                if (statuscode.equals("success")) {
                    _doMAD();
                } else {
                    _promptUser(R.string.code_verification_unknown_error);
                }
            } else {
                _promptUser(R.string.code_verification_unknown_error);
            }
        }

        if (requestCode == SELECT_AGENCY) {

            // 1003 is the code tested for a completed agency choice; any other code, or a
            // statusCode other than "success", shows an error and closes this screen, since the
            // transfer needs an agency.
            if (resultCode == 1003) {
                String statuscode = data.getStringExtra("statusCode");
                if (!statuscode.equals("success")) {
                    _promptUser(R.string.select_agence_failed);
                    finish();
                }
            } else {
                _promptUser(R.string.select_agence_failed);
                finish();
            }
        }
    }

    /**
     * A single empty field blocks submission; the secret field counts as required too.
     */
    private boolean _hasEmptyField() {
        return dest_tel.getText().toString().isEmpty() || dest_name.getText().toString().isEmpty()
                || montant.getText().toString().isEmpty()
                || motif.getText().toString().isEmpty() || secret.getText().toString().isEmpty();
    }

    /**
     * Used only by back handling; true only when all five fields are empty.
     */
    private boolean _allFieldsEmpty() {
        return dest_tel.getText().toString().isEmpty() && dest_name.getText().toString().isEmpty()
                && montant.getText().toString().isEmpty()
                && secret.getText().toString().isEmpty() && motif.getText().toString().isEmpty();
    }

    private void _doMAD() {

        MyCustomAsyncTask task = new MyCustomAsyncTask() {
            @Override
            protected void onPreExecute() {
                _startWaitLoaderAnimation();
                httpResponse = null;
                try {
                    // Each value is URL-encoded, so a message "rent & fees" goes out as
                    // "rent+%26+fees" and cannot split the query. The agency code comes from the
                    // agency saved in MemorySingleton, and prenomBen is sent with an empty value.
                    params = "?phoneBen=" + URLEncoder.encode(dest_tel.getText().toString(), "UTF-8")
                            + "&nomBen=" + URLEncoder.encode(dest_name.getText().toString(), "UTF-8")
                            + "&prenomBen=" + "&agencyBenefId=" + URLEncoder.encode(MemorySingleton.getSavedAgence().getCode(), "UTF-8")
                            + "&montantMad=" + URLEncoder.encode(montant.getText().toString(), "UTF-8")
                            + "&messageBen=" + URLEncoder.encode(motif.getText().toString(), "UTF-8")
                            + "&motDePasse=" + URLEncoder.encode(secret.getText().toString(), "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The path is "envoiMAD" followed by the query string; 20000 is passed as the
                    // timeout argument.
                    httpResponse = CBHttpClient.get("envoiMAD" + params, 20000);
                    isRequestOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    httpResponse = null;
                    isRequestOk = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void adCode) {
                _stopWaitLoaderAnimation();

                // An IOException leaves no response with isRequestOk false, reported as an unknown
                // error; a null response returned without an exception is reported as a timeout.
                if (httpResponse == null && !isRequestOk) {
                    _promptUser(R.string.unknown_error);
                } else if (httpResponse == null) {
                    _promptUser(R.string.timeout_error_message);
                } else if (httpResponse.getContent() != null) {

                    try {
                        // A failure reply is an array of the form ["error", reason], and each
                        // known reason has its own message; any other first element counts as
                        // success, which shows the success message and closes the form.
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
                            _promptUser(R.string.mad_success);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        try {
                            // A reply that is not a JSON array is parsed again as an object; only
                            // statusCode "bank_connection_error" gets its own message, and a reply
                            // that is neither array nor object ends in the unknown error message.
                            JSONObject jsonObject = new JSONObject(httpResponse.getContent());

                            if (jsonObject.getString("statusCode").equals("bank_connection_error")) {
                                _promptUser(R.string.bank_connection_error);
                            } else {
                                _promptUser(R.string.unknown_error);
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            _promptUser(R.string.unknown_error);
                        }
                    }

                } else {
                    _promptUser(R.string.unknown_error);
                }
            }
        };
        task.execute();
    }
}
