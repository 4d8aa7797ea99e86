/*
 * Collects a cheque-book request, which is a count plus either counter pickup or delivery to an
 * address, and sends it only after a separate validation screen reports success. The submit button
 * checks the required fields and starts ValidationActivity for a result. onActivityResult then
 * calls _doDemandeChequier. Its async task builds a URL-encoded query on the UI thread, sends a
 * GET in the background and maps the JSON array reply to a message. The fields httpResponse,
 * params and isRequestOk carry data between those task phases, and Back asks for confirmation
 * unless the form is empty.
 */
package cm.inet.vas.mycb.sofina;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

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

public class DemandeChequierActivity extends MYCBActivity {

    private EditText nombreCheque, adresse;
    /**
     * Shared by the request task's phases: onPreExecute writes params, doInBackground writes
     * httpResponse and isRequestOk, and onPostExecute reads them.
     */
    private HttpResponse httpResponse;
    private String params;
    private boolean isRequestOk;
    private RadioButton livrer;
    /**
     * Request code that matches ValidationActivity's result to this screen in onActivityResult.
     */
    private final int AUTHORIZATION_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demande_chequier);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_demande_chequier));
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        _createAnimationStyles(this);

        nombreCheque = findViewById(R.id.nombre);
        adresse = findViewById(R.id.adresse);
        livrer = findViewById(R.id.livrer);

        // Each radio listener acts only when its button becomes checked, so the address field's
        // enabled state and background follow whichever option was selected last. Unchecking is
        // never handled directly; the other button's listener covers it.
        livrer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    adresse.setEnabled(true);
                    adresse.setBackground(getResources().getDrawable(R.drawable.login_button));
                }
            }
        });

        ((RadioButton)findViewById(R.id.guichet)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    adresse.setEnabled(false);
                    adresse.setBackground(getResources().getDrawable(R.drawable.disable_button));
                }
            }
        });

        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        wait = findViewById(R.id.wait);

        submit = findViewById(R.id.valider);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty count always blocks. The address is required only when delivery is
                // chosen, so a pickup request with an empty address still goes ahead.
                if(nombreCheque.getText().toString().isEmpty()){
                    _promptUser(R.string.empty_required_field);
                }else if(livrer.isChecked() && adresse.getText().toString().isEmpty()){
                    _promptUser(R.string.empty_required_field);
                }else {
                    // Nothing is sent here; the request waits for ValidationActivity's result for
                    // the "CHEQUIER" action.
                    Intent intent = new Intent(DemandeChequierActivity.this, ValidationActivity.class);
                    intent.putExtra("action", "CHEQUIER");
                    startActivityForResult(intent, AUTHORIZATION_CODE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when _allFieldsEmpty says nothing was typed; otherwise
        // DialogAlert.confirmLeaveForm decides.
        if(_allFieldsEmpty()){
            super.onBackPressed();
        }else {
            DialogAlert.confirmLeaveForm(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == AUTHORIZATION_CODE){
            // Only result code 1001 together with a statusCode extra of "success" starts the
            // request. Any other result code, such as a cancelled validation, shows the
            // verification error.
            if(resultCode == 1001){
                if (data.getStringExtra("statusCode").equals("success")){
                    _doDemandeChequier();
                }else {
                    _promptUser(R.string.code_verification_unknown_error);
                }
            }else {
                _promptUser(R.string.code_verification_unknown_error);
            }
        }
    }

    /**
     * Counts the form as empty when the count is empty and either pickup is selected or the
     * address is empty. For example, an empty count with delivery checked and an address typed
     * returns false, so Back asks for confirmation. Any typed count also returns false.
     */
    private boolean _allFieldsEmpty() {
        if(nombreCheque.getText().toString().isEmpty()){
            if(!livrer.isChecked()) return true;
            if(adresse.getText().toString().isEmpty()) return true;
        }
        return false;
    }

    private void _doDemandeChequier(){
        new MyCustomAsyncTask(){
            @Override
            protected void onPreExecute() {
                _startWaitLoaderAnimation();
                httpResponse = null;
                String canal;
                String adresseExp;
                // Delivery sends the typed address, while pickup sends an empty adresseExp, so the
                // query always carries all three parameters.
                if(livrer.isChecked()){
                    canal = "Business_Libelle_ModeRestitution_Expedier";
                    adresseExp = adresse.getText().toString();
                }else {
                    canal = "Business_Libelle_ModeRestitution_Guichet";
                    adresseExp = "";
                }
                try {
                    // Each value is URL-encoded as UTF-8. A count of "25" with pickup gives
                    // ?checkNumber=25&canal=Business_Libelle_ModeRestitution_Guichet&adresseExp=
                    params = "?checkNumber="+ URLEncoder.encode(nombreCheque.getText().toString(), "UTF-8")
                            +"&canal="+ URLEncoder.encode(canal, "UTF-8")
                            +"&adresseExp="+ URLEncoder.encode(adresseExp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... p) {
                try{
                    // params was built in onPreExecute before this runs. isRequestOk becomes true
                    // whenever get returns, even if it returns null; only an IOException clears
                    // it.
                    httpResponse = CBHttpClient.get("demandeChequier"+params, 20000);
                    isRequestOk = true;
                }catch (IOException e){
                    e.printStackTrace();
                    httpResponse = null;
                    isRequestOk = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                _stopWaitLoaderAnimation();
                // Two null cases are told apart here. An IOException (isRequestOk false) shows the
                // generic error, while a null returned without an exception shows the timeout
                // message.
                if(httpResponse == null && !isRequestOk){
                    _promptUser(R.string.unknown_error);
                }else if(httpResponse == null ){
                    _promptUser(R.string.timeout_error_message);
                }else if(httpResponse.getContent() != null){
                    try {
                        JSONArray array = new JSONArray(httpResponse.getContent());
                        // The reply is a JSON array. A first element of "error" marks failure and
                        // the second element picks the message, so ["error","missing_arguments"]
                        // shows missing_argument. Any other first element counts as success, and
                        // an empty array throws JSONException and shows unknown_error.
                        if(array.get(0).toString().equals("error")){
                            if(array.get(1).toString().equals("failed")){
                                _promptUser(R.string.auth_failed);
                            }else if(array.get(1).toString().equals("missing_arguments")){
                                _promptUser(R.string.missing_argument);
                            }else if(array.get(1).toString().equals("operation_failed")){
                                _promptUser(R.string.operation_failed);
                            }else {
                                _promptUser(R.string.unknown_error);
                            }
                        }else {
                            _promptUser(R.string.demande_chequier_success);
                            // On success the screen closes after showing the message.
                            finish();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        _promptUser(R.string.unknown_error);
                    }
                }else {
                    _promptUser(R.string.unknown_error);
                }
            }
        }.execute((Void[]) null);
    }
}
