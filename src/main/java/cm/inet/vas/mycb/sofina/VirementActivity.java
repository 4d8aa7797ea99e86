/*
 * Collects a transfer's destination account, amount, reason and key. It then sends the user
 * through ValidationActivity for authorization and performs the transfer request only after a
 * success result. The submit click checks that all four fields are filled before starting the
 * validation screen, and onActivityResult allows the network call only on result code 1001 with a
 * "statusCode" of "success". _doVirement builds the query on the UI thread, runs the GET in the
 * background and turns the reply into a toast in onPostExecute; params, httpResponse and
 * isRequestOk carry data between those stages.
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
import org.json.JSONObject;

public class VirementActivity extends MYCBActivity {

    private EditText accountNumber;
    private EditText montant;
    private EditText motif;
    private EditText cle;

    /**
     * Query string built in onPreExecute and read by doInBackground; if encoding throws, it keeps
     * its previous value (null on first use) and the request is still sent.
     */
    private String params;

    /**
     * Set true when CBHttpClient.get returns without throwing and false on IOException, so
     * onPostExecute can tell a thrown failure from a null return.
     */
    private boolean isRequestOk;

    private HttpResponse httpResponse;

    /**
     * Request code that ties the ValidationActivity result back to onActivityResult; results with
     * any other request code are ignored there.
     */
    private final int AUTHORIZATION_CODE = 101;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virement);


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_virement));
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Styles
        _createAnimationStyles(this);

        // The four fields must be bound here before _hasEmptyField, _allFieldsEmpty or _doVirement
        // read them.
        accountNumber = findViewById(R.id.num_compte);
        montant = findViewById(R.id.montant);
        motif = findViewById(R.id.motif);
        cle = findViewById(R.id.cle);


        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);

        // wait and submit are the base-class buttons that the loader animation swaps; they must be
        // set before _doVirement starts the animation.
        wait = findViewById(R.id.wait);
        submit = findViewById(R.id.valider);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One empty field blocks submission, so no transfer is attempted until the form is
                // complete and ValidationActivity has returned.
                if( _hasEmptyField() ) {
                    _promptUser(R.string.empty_required_field);
                }
                else{
                    Intent authorization_activity = new Intent(VirementActivity.this, ValidationActivity.class);
                    authorization_activity.putExtra("action", "VIREMENT");
                    // The "action" extra tells the validation screen which operation it
                    // authorizes; its answer comes back in onActivityResult under
                    // AUTHORIZATION_CODE.
                    startActivityForResult(authorization_activity, AUTHORIZATION_CODE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up button goes through onBackPressed, so it gets the same unsaved-form
        // confirmation as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Leaves at once only when nothing was typed; if any field has text,
        // DialogAlert.confirmLeaveForm is shown instead.
        if( _allFieldsEmpty() ) {
            super.onBackPressed();
        }
        else{
            // Prompt user before leaving the form fillup
            DialogAlert.confirmLeaveForm(this);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1001 with statusCode "success" triggers _doVirement; any other code
        // shows the generic verification error.
        if(requestCode == AUTHORIZATION_CODE ){
            // Got authorization intent
            if (resultCode == 1001) {
                String status = data.getStringExtra("statusCode");
                if (status.equals("success")) {
                    // Authorization Ok
                    _doVirement();
                }else{
                    _promptUser(R.string.code_verification_unknown_error);
                }
            }else{
                _promptUser(R.string.code_verification_unknown_error);
            }
        }
    }



    /**
     * True if at least one field is empty; a field holding only spaces is not empty and passes.
     */
    private boolean _hasEmptyField(){
        return accountNumber.getText().toString().isEmpty() ||
                montant.getText().toString().isEmpty() ||
                motif.getText().toString().isEmpty() ||
                cle.getText().toString().isEmpty();
    }

    /**
     * True only when all four fields are empty, the condition onBackPressed uses to skip the
     * confirmation.
     */
    private boolean _allFieldsEmpty(){
        return accountNumber.getText().toString().isEmpty()
                && montant.getText().toString().isEmpty()
                && motif.getText().toString().isEmpty()
                && cle.getText().toString().isEmpty();
    }


    private void _doVirement (){

        new MyCustomAsyncTask() {

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread, so the field values are read here before the background
                // step; httpResponse is cleared so a reply from an earlier attempt cannot be
                // shown.
                _startWaitLoaderAnimation();
                httpResponse = null;
                try {
                    // Each value is URL-encoded, so a reason "loyer mars" is sent as "loyer+mars";
                    // typeVirement is sent with no value.
                    params = "?toNumber="+ URLEncoder.encode(accountNumber.getText().toString(), "UTF-8") +
                            "&montant="+ URLEncoder.encode(montant.getText().toString() , "UTF-8") +
                            "&motif="+ URLEncoder.encode(motif.getText().toString() , "UTF-8") +
                            "&typeVirement="+
                            "&keyNumber="+ URLEncoder.encode(cle.getText().toString() , "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    // GET on "virement" plus the query, with 20000 passed as the timeout; reaching
                    // the next line means no IOException was thrown, even if the call returned
                    // null.
                    httpResponse = CBHttpClient.get("virement" + params, 20000);
                    isRequestOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    httpResponse = null;
                    isRequestOk = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                _stopWaitLoaderAnimation();
                // A null response after an exception shows the unknown error, and a null response
                // without one is treated as a timeout; past these two checks httpResponse is
                // non-null.
                if(httpResponse == null && ( ! isRequestOk) ){
                    // Unknown error
                    _promptUser(R.string.unknown_error);
                }
                else if(httpResponse == null && isRequestOk ){
                    // connection timeout
                    _promptUser(R.string.timeout_error_message);
                }
                else if (httpResponse.getContent() != null) {
                    try {
                        // A JSON array reply of ["error", reason] chooses the message from reason;
                        // any other first element counts as success.
                        JSONArray res = new JSONArray(httpResponse.getContent());
                        if (res.get(0).toString().equals("error")) {
                            // Server reports an error
                            if (res.get(1).toString().equals("failed")) {
                                // authentication failure
                                _promptUser(R.string.auth_failed);
                            } else if(res.get(1).toString().equals("missing_arguments")) {
                                // missing params
                                _promptUser(R.string.missing_argument);
                            } else if (res.get(1).toString().equals("operation_failed")) {
                                // transfer failed
                                _promptUser(R.string.virement_failed);
                            }else{
                                // Unknown error
                                _promptUser(R.string.unknown_error);
                            }

                        }
                        else{
                            // On success the toast is shown and the activity closes.
                            _promptUser(R.string.virement_success);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unrecognized response
                        try {
                            // When the body is not a JSON array, it is read as an object whose
                            // statusCode may be "bank_connection_error"; a missing key or
                            // malformed body falls into the inner catch.
                            JSONObject jobj = new JSONObject(httpResponse.getContent());
                            if(jobj.getString("statusCode").equals("bank_connection_error")) {
                                // Couldn't connect to the bank
                                _promptUser(R.string.bank_connection_error);
                            }
                            else{
                                // Unknown error
                                _promptUser(R.string.unknown_error);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            // Unknown error
                            _promptUser(R.string.unknown_error);
                        }
                    }

                }
                else{
                    // Unknown error
                    _promptUser(R.string.unknown_error);
                }


            }
        }.execute((Void[]) null);
    }
}
