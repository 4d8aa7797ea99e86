/*
 * Asks the server to send a one-time code to the current user and collects that code. onCreate
 * starts sendOtpForValidation on a worker thread. It posts the login, emfCode and applicationName
 * as JSON to the payment API's otpRequest endpoint and shows the code input when the status is 200
 * to 204. Status 403 or 470 shows a dialog that leads to MainActivity. On submit, validateOtp
 * makes no server call: it returns the typed code to the calling activity through setResult and
 * finishes. The DialogLoader wait dialog is opened before the request and dismissed on each of its
 * outcomes.
 */
package cm.inet.vas.mycb.sofina;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import android.support.v7.widget.Toolbar;

import cm.inet.vas.mycb.sofina.Helpers.TrustAllCertificates;
import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.config.ApiConfig;
import cm.inet.vas.mycb.sofina.dialogs.DialogAlert;
import cm.inet.vas.mycb.sofina.dialogs.DialogLoader;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationByOtpActivity extends MYCBActivity {
    private Toolbar toolbar;
    Intent intent;
    Intent resultIntent;

    /**
     * Taken from the launching intent's "recipient" extra.
     */
    private String recipient;
    private EditText otp_edt;

    private String otp = null;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient client;

    /**
     * True only for status exactly 200; statuses 201 to 204 still show the input layout but leave
     * this false.
     */
    private boolean isOTPSend;
    private boolean verificationOk;
    private Gson gson;

    private JSONObject sendOtpValidationJsonValue;
    private JSONObject otpVerificationJsonValue;

    private String apiUrl = ApiConfig.getBaseUrl();
    private String apiUrlPayment = ApiConfig.getPaymentUrl();

    /**
     * These two constants go into every OTP request body.
     */
    private String applicationName = "sofina";
    private String emfCode = "007";

    /**
     * Made visible only after the OTP request gets a status from 200 to 204.
     */
    private LinearLayout validationByOtpLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation_by_otp);


        client = TrustAllCertificates.getOkHttpClientWithCookie(getApplicationContext());
        gson = new Gson();

        initFields();


        intent = getIntent();
        recipient = intent.getStringExtra("recipient");


        toolbar.setTitle(getResources().getString(R.string.title_activity_validation_otp_code));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // An empty code only shows a toast; otherwise validateOtp runs on a new thread.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (otp_edt.getText().toString().isEmpty()) {
                    Toast.makeText(ValidationByOtpActivity.this, R.string.empty_password, Toast.LENGTH_LONG).show();

                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            validateOtp();
                        }
                    }).start();

                }
            }
        });
        // The OTP request goes out as soon as the activity is created, not on a tap, so each run
        // of onCreate, such as after recreation, asks for another code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendOtpForValidation();
            }
        }).start();
    }


    private void initFields() {
        //toolbar
        toolbar = findViewById(R.id.toolbar_otp);

        //layout
        validationByOtpLayout = findViewById(R.id.validationByOtpLayout);

        //edit-text
        otp_edt = findViewById(R.id.otp);

        //button
        submit = findViewById(R.id.valider);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Leaves at once when no code has been typed; otherwise DialogAlert.confirmLeaveForm asks
        // first.
        if (otp_edt.getText().toString().isEmpty()) {
            super.onBackPressed();
        } else {
            DialogAlert.confirmLeaveForm(this);
        }
    }

    /**
     * Runs on a worker thread. It builds the JSON body, makes a blocking POST, and acts only on
     * the status code; the response body is never read.
     */
    private void sendOtpForValidation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogLoader.openWait(ValidationByOtpActivity.this);
            }
        });
        otp = otp_edt.getText()
                .toString();
        final String sendOtpUrl = apiUrlPayment + "otpRequest";
        System.out.println("sendOtpUrl => " + sendOtpUrl);

        try {
            sendOtpValidationJsonValue = new JSONObject();
            // A username longer than 10 characters is replaced by MemorySingleton.getNumber(). An
            // 8-character username is sent as it is, while a 12-character one sends the number
            // instead.
            sendOtpValidationJsonValue.put("login", (MemorySingleton.getUsername()
                    .length() > 10) ? MemorySingleton.getNumber() : MemorySingleton.getUsername());
            sendOtpValidationJsonValue.put("emfCode", emfCode);
            sendOtpValidationJsonValue.put("applicationName", applicationName);

            RequestBody body = RequestBody.create(JSON,
                    sendOtpValidationJsonValue.toString());
            System.out.println("paramsBenUserNameFromOperatorJsonValue => " + sendOtpValidationJsonValue.toString());
            Request sendOtpRequest = new Request.Builder().url(sendOtpUrl)
                    .post(body)
                    .header("User-Agent", "From Mobile")
                    .header("App-Version", "1.7.0")
                    .build();
            // try-with-resources closes the response once the status has been handled.
            try (Response response = client.newCall(sendOtpRequest)
                        .execute()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogLoader.dismiss();
                    }
                });
                System.out.println(" sendOtpResponse response " + response.code());
                // Only these five statuses count as sent; for example 206 falls through to the
                // service_occupe prompt.
                if (Arrays.asList(200, 201, 202, 203, 204)
                        .contains(response.code())) {
                    System.out.println(" sendOtpResponse response " + response.code());
                    isOTPSend = response.code() == 200;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            validationByOtpLayout.setVisibility(View.VISIBLE);

                        }
                    });
                } else if (Arrays.asList(403)
                        .contains(response.code())) {

                    // 403 and 470 are handled the same way, with the non-cancelable dialog that
                    // returns to MainActivity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialogMessage(ValidationByOtpActivity.this);
                        }
                    });
                } else if (Arrays.asList(470)
                        .contains(response.code())) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialogMessage(ValidationByOtpActivity.this);
                        }
                    });
                } else {
                    // Any other status, for example 500, shows service_occupe.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            System.out.println(" GKFC ERROR MOMO aaa sendOtpRefactoring");
                            _promptUser(getResources().getString(R.string.service_occupe));
                        }
                    });
                }

            } catch (IOException e) {
                // Connection failures and timeouts from execute dismiss the loader and show
                // unknown_error.
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogLoader.dismiss();

                        _promptUser(R.string.unknown_error);
                    }
                });

            }

        } catch (JSONException e) {
            // A JSONException from building the body only dismisses the loader; no message is
            // shown and no request is sent.
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogLoader.dismiss();

                }
            });

        }

    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out; OK opens MainActivity and
     * finishes this screen.
     */
    private void showDialogMessage(final Context context) {
        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.AppCompatAlertDialogStyle);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contextWrapper);

        alertDialogBuilder.setTitle(R.string.info);

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.bad_otp_message);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent authenticatedUserHome = new Intent(ValidationByOtpActivity.this, MainActivity.class);
                startActivity(authenticatedUserHome);
                finish();

            }
        });

        alertDialogBuilder.show();
    }


    /**
     * Checks only that the code is non-empty. A non-empty code gives result code 1005 with
     * statusCode "success" and the code under "otpVerificationJsonValue"; an empty one gives 1006
     * with statusCode "failed". In both cases finish hands the result back to the activity that
     * started this one.
     */
    private void validateOtp() {

        String otp = otp_edt.getText()
                .toString();
        verificationOk = !otp.isEmpty();

        System.out.println(" otp " + otp);
        if (verificationOk) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("statusCode", "success");
            resultIntent.putExtra("otpVerificationJsonValue", otp);
            setResult(1005, resultIntent);
            finish();
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("statusCode", "failed");

            setResult(1006, resultIntent);
            finish();
        }


    }


    /**
     * Non-cancelable dialog with the warning title and the given message; OK only closes it.
     */
    private void showCustomerWarningMessage(final Context context, final String message) {
        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.AppCompatAlertDialogStyle);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contextWrapper);

        alertDialogBuilder.setTitle(R.string.warning);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();


            }
        });

        alertDialogBuilder.show();

    }

    /**
     * Same as the warning dialog but with the error title; OK only closes it.
     */
    private void showCustomerErrorMessage(final Context context, final String message) {
        final ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.AppCompatAlertDialogStyle);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contextWrapper);

        alertDialogBuilder.setTitle(R.string.error);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.show();
    }


}
