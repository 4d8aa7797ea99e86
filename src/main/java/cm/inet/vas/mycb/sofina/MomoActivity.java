/*
 * Moves money between the user's saved bank account and a mobile-money wallet, after collecting a
 * phone number, an amount and a reference on one form and a choice of one of two operators. The
 * toBank button checks the form, shows the stepToBank summary, and valider1 then posts the
 * transfer. The fromBank button checks the form, looks up the wallet holder's name, shows the
 * stepFromBank summary, and valider2 then posts the reverse transfer. Each request runs as a task
 * whose onPreExecute copies the inputs into fields, whose doInBackground fills the shared
 * httpResponse, and whose onPostExecute reads it and prompts or navigates.
 */
package cm.inet.vas.mycb.sofina;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.dialogs.DialogAlert;
import cm.inet.vas.mycb.sofina.dialogs.DialogLoader;
import cm.inet.vas.mycb.sofina.models.AccountSingleton;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;
import cm.inet.vas.mycb.sofina.network.CBHttpClient;
import cm.inet.vas.mycb.sofina.network.HttpResponse;
import cm.inet.vas.mycb.sofina.utils.Locale;
import cm.inet.vas.mycb.sofina.utils.Misc;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the fields wait, animationFadeOut and animationFadeIn and the methods _promptUser and
 * _createAnimationStyles without declaring them, so they come from MYCBActivity.
 */
public class MomoActivity extends MYCBActivity {

    /**
     * Form inputs. Each task's onPreExecute copies their text into phone, amount and ref, and the
     * request bodies are built from those copies.
     */
    private EditText numero, montant, reference, pin;
    private Button cancel1, cancel2, valider1, valider2;
    /**
     * One slot shared by every task. doInBackground stores the reply, or null on an IOException or
     * JSONException, and onPostExecute of the same task reads it. A task started later overwrites
     * it, and the nested confirmation task also replaces the transfer's reply.
     */
    private HttpResponse httpResponse;

    /**
     * The three panels of the screen. Every handler that changes them sets all three, so exactly
     * one is visible afterwards: step1 is the form and the other two are the confirmation views.
     */
    private LinearLayout step1, stepToBank, stepFromBank;
    private TextView textFromBank, textToBank;

    /**
     * Starts true, so the first operator code is sent until the radio listener reports a change.
     */
    private boolean isMoMo = true;
    /**
     * Request code that onActivityResult matches. Results with any other request code are ignored.
     */
    private final int AUTHORIZATION_CODE = 101;

    /**
     * Snapshots of the inputs, set in onPreExecute. accountName is filled only by a successful
     * name lookup, and the from-bank summary is built right after it is set.
     */
    String phone, amount, codepin, ref, accountName;
    /**
     * Written by getUserNameFromOperator's background step and read in its onPostExecute for the
     * 561 message. The other tasks declare a local variable with the same name, which hides this
     * field.
     */
    private String operator;


    /**
     * Both radio buttons share this listener. isMoMo follows the MTN button only, which reports
     * every change of the choice, whichever of the two events comes last.
     */
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.momo) isMoMo = isChecked;
        }
    };

    /**
     * Returns from either confirmation panel to the form without clearing the inputs, so the user
     * can edit the values and try again. It is shared by cancel1 and cancel2.
     */
    private View.OnClickListener _cancel = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            step1.setVisibility(View.VISIBLE);
            stepToBank.setVisibility(View.GONE);
            stepFromBank.setVisibility(View.GONE);
        }
    };

    /**
     * Bound to valider2. It sends one transfer from the bank account to the wallet. On a 2xx reply
     * it shows success, opens MainActivity and closes this screen.
     */
    private View.OnClickListener _doTransferFromBankNEW = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            new MyCustomAsyncTask() {
                @Override
                protected void onPreExecute() {
                    // The wait dialog opens first. The inputs are then copied here, before
                    // doInBackground runs, so the request body uses these copies and not live view
                    // reads.
                    DialogLoader.openWait(MomoActivity.this);
                    phone = numero.getText().toString();
                    amount = montant.getText().toString();
                    ref = reference.getText().toString();
                }

                @Override
                protected Void doInBackground(final Void... params) {
                    // The sender is the account number with the RIB appended directly. For
                    // example, account 12345 and RIB 67 give the sender 1234567.
                    String accountNumber = AccountSingleton.getSavedAccount().getAccountno();
                    String rib = AccountSingleton.getSavedAccount().getRib();

                    String operator;
                    // The operator code is taken from isMoMo when this step runs, not when the
                    // button was pressed.
                    if (isMoMo)
                        operator = "mtn";
                    else
                        operator = "orange";

                    try {
                        // Amount and reference are sent as the typed strings, with no numeric
                        // parsing. The initiator comes from MemorySingleton.
                        JSONObject postData = new JSONObject();
                        postData.put("initiator", MemorySingleton.getNumber());
                        postData.put("sender", accountNumber + rib);
                        postData.put("senderOperator", "cb");
                        postData.put("recipient", phone);
                        postData.put("recipientOperator", operator);
                        postData.put("amount", amount);
                        postData.put("reference", ref);
                        // Any IOException or JSONException leaves httpResponse null, which
                        // onPostExecute reports as unknown_error.
                        httpResponse = CBHttpClient.postCBMoMo(postData.toString(), Locale.getLocale());
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        httpResponse = null;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // The dialog is dismissed before any prompt, on every path.
                    DialogLoader.dismiss();
                    if (httpResponse == null) {
                        _promptUser(R.string.unknown_error);
                    } else if (Arrays.asList(200, 201, 202, 203, 204).contains(httpResponse.getCode())) {
                        _promptUser(R.string.momo_operation_success);
                        // finish() after starting MainActivity means Back does not return to the
                        // filled form.
                        Intent intent = new Intent(MomoActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Only 404 has its own message here. Every other failure, whatever the
                        // body, shows unknown_error.
                        if (Arrays.asList(404).contains(httpResponse.getCode())) {
                            _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error_404));
                        } else if (("INTERNAL_ERROR").equals(httpResponse.getContent())) {
                            _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                        } else {
                            _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                        }
                    }
                }
            }.execute((Void[]) null);
        }
    };

    /**
     * A two-step from-bank variant. It posts the transfer and, on 2xx, immediately starts a second
     * task that posts the wallet confirmation lookup for the same phone number.
     */
    private View.OnClickListener _doTransferFromBank = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            new MyCustomAsyncTask() {
                @Override
                protected void onPreExecute() {
                    DialogLoader.openWait(MomoActivity.this);
                    phone = numero.getText().toString();
                    amount = montant.getText().toString();
                    ref = reference.getText().toString();
                }

                @Override
                protected Void doInBackground(final Void... params) {
                    String accountNumber = AccountSingleton.getSavedAccount().getAccountno();
                    String rib = AccountSingleton.getSavedAccount().getRib();

                    String operator;
                    if (isMoMo)
                        operator = "mtn";
                    else
                        operator = "orange";

                    try {
                        JSONObject postData = new JSONObject();
                        postData.put("initiator", MemorySingleton.getNumber());
                        postData.put("sender", accountNumber + rib);
                        postData.put("senderOperator", "cb");
                        postData.put("recipient", phone);
                        postData.put("recipientOperator", operator);
                        postData.put("amount", amount);
                        postData.put("reference", ref);
                        httpResponse = CBHttpClient.postCBMoMo(postData.toString(), Locale.getLocale());
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        httpResponse = null;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    DialogLoader.dismiss();
                    if (httpResponse == null) {
                        _promptUser(R.string.unknown_error);
                    } else if (Arrays.asList(200, 201, 202, 203, 204).contains(httpResponse.getCode())) {
                        // The nested task starts from inside onPostExecute. It copies the inputs
                        // again and stores its reply in the same httpResponse field, replacing the
                        // transfer reply.
                        new MyCustomAsyncTask() {
                            @Override
                            protected void onPreExecute() {
                                DialogLoader.openWait(MomoActivity.this);
                                phone = numero.getText().toString();
                                amount = montant.getText().toString();
                                ref = reference.getText().toString();
                            }

                            @Override
                            protected Void doInBackground(final Void... params) {
                                String operator;
                                if (isMoMo)
                                    operator = "mtn";
                                else
                                    operator = "orange";

                                try {
                                    JSONObject postData = new JSONObject();
                                    // In the confirmation body, accountNumber carries the phone
                                    // number. paymentType is fixed to PAY_IN.
                                    postData.put("accountNumber", phone);
                                    postData.put("operator", operator);
                                    postData.put("paymentType", "PAY_IN");
                                    httpResponse = CBHttpClient.postCBMoMoConfirmation(postData.toString(), Locale.getLocale());
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                    httpResponse = null;
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                DialogLoader.dismiss();
                                if (httpResponse == null) {
                                    _promptUser(R.string.unknown_error);
                                } else if (Arrays.asList(200, 201, 202, 203, 204).contains(httpResponse.getCode())) {
                                    // On 2xx the parsed body is only printed. The user gets no
                                    // prompt and the screen stays open.
                                    JSONObject response = null;
                                    try {
                                        response = new JSONObject(httpResponse.getContent());
                                        System.out.println(" Response JSON G " + response.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (Arrays.asList(404).contains(httpResponse.getCode())) {
                                        _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error_404));
                                    } else if (("INTERNAL_ERROR").equals(httpResponse.getContent())) {
                                        _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                                    } else if (Arrays.asList(503).contains(httpResponse.getCode())) {
                                        // A 503 body is read as JSON and its displayMessage is
                                        // shown after the text "503 + msg = ". If the body is not
                                        // JSON or lacks that key, the JSONException is caught and
                                        // no prompt appears.
                                        JSONObject response = null;
                                        try {
                                            response = new JSONObject(httpResponse.getContent());
                                            System.out.println(" Response JSON G " + response.toString());

                                            _promptUser("503 + msg = "+response.getString("displayMessage"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                                    }
                                }
                            }
                        }.execute((Void[]) null);


                    } else {
                        // The outer failure branch works the same way as in
                        // _doTransferFromBankNEW: 404 gets its own message and everything else
                        // shows unknown_error.
                        if (Arrays.asList(404).contains(httpResponse.getCode())) {
                            _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error_404));
                        } else if (("INTERNAL_ERROR").equals(httpResponse.getContent())) {
                            _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                        } else {
                            _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                        }
                    }
                }
            }.execute((Void[]) null);
        }
    };

    /**
     * Bound to valider1. It sends money from the wallet to the bank account by swapping the roles:
     * the phone number with its operator code is the sender, and the account number plus RIB with
     * "cb" is the recipient.
     */
    private View.OnClickListener _doTransferToBank = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            new MyCustomAsyncTask() {
                @Override
                protected void onPreExecute() {
                    DialogLoader.openWait(MomoActivity.this);
                    phone = numero.getText().toString();
                    amount = montant.getText().toString();
                    ref = reference.getText().toString();

                    // The panels go back to the form before the request is sent. On failure the
                    // user is therefore already back on step1 with the inputs kept.
                    step1.setVisibility(View.VISIBLE);
                    stepToBank.setVisibility(View.GONE);
                    stepFromBank.setVisibility(View.GONE);
                }

                @Override
                protected Void doInBackground(final Void... params) {
                    // The account number and RIB are read in the background step, just before they
                    // are joined into the recipient field.
                    String accountNumber = AccountSingleton.getSavedAccount().getAccountno();
                    String rib = AccountSingleton.getSavedAccount().getRib();

                    String operator;
                    if (isMoMo)
                        operator = "mtn";
                    else
                        operator = "orange";

                    try {
                        JSONObject postData = new JSONObject();
                        postData.put("initiator", MemorySingleton.getNumber());
                        postData.put("sender", phone);
                        postData.put("senderOperator", operator);
                        postData.put("recipient", accountNumber + rib);
                        postData.put("recipientOperator", "cb");
                        postData.put("amount", amount);
                        postData.put("reference", ref);
                        httpResponse = CBHttpClient.postCBMoMo(postData.toString(), Locale.getLocale());
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        httpResponse = null;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    DialogLoader.dismiss();
                    if (httpResponse == null) {
                        _promptUser(R.string.unknown_error);
                    } else if (Arrays.asList(200, 201, 202, 203, 204).contains(httpResponse.getCode())) {
                        _promptUser(R.string.momo_operation_success);
                        Intent intent = new Intent(MomoActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // This handler has no 404 branch. Every non-2xx reply, including 404,
                        // shows unknown_error.
                        if (("INTERNAL_ERROR").equals(httpResponse.getContent())) {
                            _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                        } else {
                            _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                        }
                    }
                }
            }.execute((Void[]) null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.activity_momo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.momo));
        setSupportActionBar(toolbar);
        // The up arrow is enabled only when a support action bar exists. Its clicks reach
        // onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The inherited animation setup runs first. The fade animations and the wait view are then
        // assigned to inherited fields.
        _createAnimationStyles(this);

        numero = findViewById(R.id.numero);

        montant = findViewById(R.id.montant);

        reference = findViewById(R.id.reference);

        pin = findViewById(R.id.pin);
        // Both radio buttons get the same listener. Only the momo button's events change isMoMo.
        RadioButton momo = findViewById(R.id.momo);
        momo.setOnCheckedChangeListener(onCheckedChangeListener);
        RadioButton om = findViewById(R.id.om);
        om.setOnCheckedChangeListener(onCheckedChangeListener);

        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);

        wait = findViewById(R.id.wait);

        step1 = findViewById(R.id.step1);
        stepToBank = findViewById(R.id.stepToBank);
        stepFromBank = findViewById(R.id.stepFromBank);

        textFromBank = findViewById(R.id.textFromBank);
        textToBank = findViewById(R.id.textToBank);

        // Checks run in order: empty fields first, then phone validity. Only when both pass does
        // the to-bank summary appear. No request is sent until valider1 is pressed.
        findViewById(R.id.toBank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_hasEmptyFields()) {
                    _promptUser(R.string.empty_required_field);
                } else if (!Misc.isValidPhonenumber(numero.getText().toString())) {
                    _promptUser(R.string.invalid_phone_number);
                } else {

                    step1.setVisibility(View.GONE);
                    stepToBank.setVisibility(View.VISIBLE);
                    stepFromBank.setVisibility(View.GONE);

                    setStringForNextView(true, numero.getText().toString(), montant.getText().toString(), textToBank);
                }
            }
        });

        // Uses the same checks as toBank, but does not switch panels at once. The name lookup
        // shows stepFromBank only when the operator replies with 2xx.
        findViewById(R.id.fromBank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_hasEmptyFields()) {
                    _promptUser(R.string.empty_required_field);
                } else if (!Misc.isValidPhonenumber(numero.getText().toString())) {
                    _promptUser(R.string.invalid_phone_number);
                } else {
                    getUserNameFromOperator();
                }
            }
        });

        // cancel1 and cancel2 share the same reset handler. valider1 runs the to-bank transfer and
        // valider2 runs the from-bank transfer.
        cancel1 = findViewById(R.id.cancel1);
        cancel1.setOnClickListener(_cancel);

        cancel2 = findViewById(R.id.cancel2);
        cancel2.setOnClickListener(_cancel);

        valider1 = findViewById(R.id.valider1);
        valider1.setOnClickListener(_doTransferToBank);

        valider2 = findViewById(R.id.valider2);
        valider2.setOnClickListener(_doTransferFromBankNEW);
    }

    /**
     * True if any one of the three inputs is empty. Whitespace counts as content, so a reference
     * of a single space passes.
     */
    private boolean _hasEmptyFields() {
        return numero.getText().toString().isEmpty() || montant.getText().toString().isEmpty() || reference.getText().toString().isEmpty();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so the same leave confirmation
        // applies.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The screen closes directly only when all three inputs are empty. Text in any one of them
        // shows the confirmation dialog instead. This is the opposite test to _hasEmptyFields.
        if (_allFieldsEmpty()) {
            super.onBackPressed();
        } else {
            DialogAlert.confirmLeaveForm(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A success needs request code 101, result code 1001 and a statusCode extra equal to
        // "success". When the result code is 1001, data must carry that extra, because it is read
        // without a null check.
        if (requestCode == AUTHORIZATION_CODE) {
            if (resultCode == 1001) {
                if (data.getStringExtra("statusCode").equals("success")) {
                    // The prompt text includes the chosen operator label and the true or false
                    // result of the phone check.
                    _promptUser("Soumission du formulaire.... " + (isMoMo ? "MoMo" : "OM") + " - " + Misc.isValidPhonenumber(numero.getText().toString()));
                } else {
                    _promptUser(R.string.code_verification_unknown_error);
                }
            } else {
                _promptUser(R.string.code_verification_unknown_error);
            }
        }
    }

    /**
     * Uses AND across the three inputs, so one filled field is enough to make it false.
     */
    private boolean _allFieldsEmpty() {
        return numero.getText().toString().isEmpty() && montant.getText().toString().isEmpty() && reference.getText().toString().isEmpty();
    }

    /**
     * Builds both sentences every time and returns one of them. Both start with virement_de, the
     * amount and currency. For example, toBank with montant 5000 gives virement_de, 5000,
     * currency, to_bank, a period and validate_on_phone. The from-bank text adds the saved account
     * number, the phone number and accountName.
     */
    private String prepareStringForNextView(boolean toBank, String phone, String montant) {
        String toBankString = getTranslatedStringFromId(R.string.virement_de) + " " + montant + " " + getTranslatedStringFromId(R.string.currency) + " " + getTranslatedStringFromId(R.string.to_bank) + ". " + getTranslatedStringFromId(R.string.validate_on_phone);
        String fromBankString = getTranslatedStringFromId(R.string.virement_de) + " " +  montant + " " +  getTranslatedStringFromId(R.string.currency) + " " +  getTranslatedStringFromId(R.string.from_bank) + " " +  AccountSingleton.getSavedAccount().getAccountno() + " " +  getTranslatedStringFromId(R.string.to) + " " + getTranslatedStringFromId(R.string.compte_mobile) + " " + getTranslatedStringFromId(R.string.numero) + " " + phone + " " + accountName;

        return toBank ? toBankString : fromBankString;
    }

    /**
     * Writes the chosen summary into the given panel's TextView. toBank picks which sentence is
     * used.
     */
    private void setStringForNextView(boolean toBank, String phone, String montant, TextView textView) {
        textView.setText(prepareStringForNextView(toBank, phone, montant));
    }

    /**
     * Resolves the id against the current resources, so the text follows the device language.
     */
    private String getTranslatedStringFromId(int id) {
        return getResources().getString(id);
    }

    /**
     * Posts the bank-to-wallet transfer and, on a 2xx reply, follows it with the name lookup. The
     * from-bank panel is then shown by getUserNameFromOperator.
     */
    private void makeTranfertMtnOrOrange() {
        new MyCustomAsyncTask() {
            @Override
            protected void onPreExecute() {
                DialogLoader.openWait(MomoActivity.this);
                phone = numero.getText().toString();
                amount = montant.getText().toString();
                ref = reference.getText().toString();
            }

            @Override
            protected Void doInBackground(final Void... params) {
                String accountNumber = AccountSingleton.getSavedAccount().getAccountno();
                String rib = AccountSingleton.getSavedAccount().getRib();

                String operator;
                if (isMoMo)
                    operator = "mtn";
                else
                    operator = "orange";

                try {
                    JSONObject postData = new JSONObject();
                    postData.put("initiator", MemorySingleton.getNumber());
                    postData.put("sender", accountNumber + rib);
                    postData.put("senderOperator", "cb");
                    postData.put("recipient", phone);
                    postData.put("recipientOperator", operator);
                    postData.put("amount", amount);
                    postData.put("reference", ref);
                    // As in the other transfer tasks, a caught exception leaves httpResponse null.
                    httpResponse = CBHttpClient.postCBMoMo(postData.toString(), Locale.getLocale());
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    httpResponse = null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                DialogLoader.dismiss();
                if (httpResponse == null) {
                    _promptUser(R.string.unknown_error);
                } else if (Arrays.asList(200, 201, 202, 203, 204).contains(httpResponse.getCode())) {
                    // On success the flow continues with another request instead of a prompt. That
                    // lookup opens its own wait dialog.
                    getUserNameFromOperator();

                } else {
                    // On failure, 404 gets its own message and all other replies show
                    // unknown_error.
                    if (Arrays.asList(404).contains(httpResponse.getCode())) {
                        _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error_404));
                    } else if (("INTERNAL_ERROR").equals(httpResponse.getContent())) {
                        _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                    } else {
                        _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                    }
                }
            }
        }.execute((Void[]) null);
    }

    /**
     * Asks the operator backend, through postCBMoMoConfirmation with paymentType PAY_IN, for the
     * holder of the typed phone number. On 2xx it shows stepFromBank with a summary ending in the
     * returned name.
     */
    private void getUserNameFromOperator() {
        new MyCustomAsyncTask() {
            @Override
            protected void onPreExecute() {
                DialogLoader.openWait(MomoActivity.this);
                phone = numero.getText().toString();
                amount = montant.getText().toString();
                ref = reference.getText().toString();
            }

            @Override
            protected Void doInBackground(final Void... params) {
                // Assigns the field, not a local, so the 561 message in onPostExecute can name the
                // operator code used.
                operator = isMoMo ? "mtn" : "orange";

                try {
                    JSONObject postData = new JSONObject();
                    postData.put("accountNumber", phone);
                    postData.put("operator", operator);
                    postData.put("paymentType", "PAY_IN");
                    httpResponse = CBHttpClient.postCBMoMoConfirmation(postData.toString(), Locale.getLocale());
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    httpResponse = null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                DialogLoader.dismiss();

                if (httpResponse == null) {
                    _promptUser(R.string.unknown_error);
                } else if (Arrays.asList(200, 201, 202, 203, 204).contains(httpResponse.getCode())) {

                    // The panel switches before the body is parsed. If parsing fails, stepFromBank
                    // still shows, but textFromBank keeps its earlier text.
                    step1.setVisibility(View.GONE);
                    stepToBank.setVisibility(View.GONE);
                    stepFromBank.setVisibility(View.VISIBLE);

                    JSONObject response = null;
                    try {
                        response = new JSONObject(httpResponse.getContent());
                        System.out.println(" Response JSON G " + response.toString());

                        // A reply without accountName gives an empty string. The summary then ends
                        // with a space rather than the word null.
                        accountName = response.has("accountName") ? response.getString("accountName") : "";

                        // The summary is built only after accountName is set, because
                        // prepareStringForNextView appends it.
                        setStringForNextView(false, numero.getText().toString(), montant.getText().toString(), textFromBank);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (Arrays.asList(561).contains(httpResponse.getCode())) {
                    // For status 561 the prompt joins le_numero, the phone number, est_incorrect
                    // and the operator code, with spaces between them.
                    _promptUser(MomoActivity.this.getResources().getString(R.string.le_numero) + " " + phone + " " + MomoActivity.this.getResources().getString(R.string.est_incorrect) + " " + operator);
                } else if (Arrays.asList(404).contains(httpResponse.getCode())) {
                    // 404 is tested before the body text. A 404 reply whose body is INTERNAL_ERROR
                    // therefore shows the 404 message.
                    _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error_404));
                } else if (("INTERNAL_ERROR").equals(httpResponse.getContent())) {
                    _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                } else {
                    if (Arrays.asList(503).contains(httpResponse.getCode())) {
                        // Only a 503 reply reaches service_occupe. Every other code left over
                        // shows unknown_error.
                        _promptUser(MomoActivity.this.getResources().getString(R.string.service_occupe));
                    } else {
                        _promptUser(MomoActivity.this.getResources().getString(R.string.unknown_error));
                    }
                }
            }
        }.execute((Void[]) null);
    }

    /**
     * Only delegates to the parent. No state is refreshed when the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
