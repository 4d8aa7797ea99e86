/*
 * Lets a user look up electricity bills for a customer identifier under the provider code "ENEO",
 * choose one, and ask the server to pay it from the saved account. Click handlers check the input
 * on the UI thread, then start a new thread that runs findEneoBills or makeEneoBillPayment. Those
 * methods send blocking OkHttp POSTs to paths under ApiConfig's base URL, parse the JSON reply,
 * and post every dialog and view change back through runOnUiThread. Three layouts (search form,
 * single bill details, bill list) are shown or hidden to mark the step. A search fills bills and
 * currentBill, which the payment step then reads, so a successful search must come before a
 * payment.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import cm.inet.vas.mycb.sofina.Helpers.LogOutTimerUtil;
import cm.inet.vas.mycb.sofina.Helpers.TrustAllCertificates;
import cm.inet.vas.mycb.sofina.Helpers.Utilitaire;
import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.adapters.BillAdapter;
import cm.inet.vas.mycb.sofina.config.ApiConfig;
import cm.inet.vas.mycb.sofina.dialogs.DialogLoader;
import cm.inet.vas.mycb.sofina.models.AccountSingleton;
import cm.inet.vas.mycb.sofina.models.Bill;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;
import cm.inet.vas.mycb.sofina.util.AmountFormatter;
import cm.inet.vas.mycb.sofina.util.RecyclerItemClickListener;
import cm.inet.vas.mycb.sofina.util.RecyclerItemTouchListener;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EneoBillPaymentActivity extends MYCBActivity implements LogOutTimerUtil.LogOutListener {

    /**
     * Shared by the search, payment and logout calls. It is created in onCreate, before any
     * listener that starts those calls is attached.
     */
    private OkHttpClient httpClient;
    /**
     * Turns each bill JSON object from the search reply into a Bill in findEneoBills.
     */
    private Gson gson;
    private Toolbar toolbar;
    /**
     * searchLayout holds the customer id form, billFoundLayout the details of one bill with the
     * payment button, and manyBillFoundLayout the list shown when a search returns several bills.
     * Each step sets which of the three is visible.
     */
    private LinearLayout searchLayout;
    private LinearLayout billFoundLayout;
    private LinearLayout manyBillFoundLayout;
    private Button foundBillButton;
    private Button makePaymentButton;
    private ImageView searchImage;
    private TextView customerNameView;
    private TextView billGenerationDateView;
    private TextView billNumberView;
    private TextView customerIdView;
    private TextView billAmountView;
    private TextView taxView;
    private TextView feesView;
    private TextView totalView;
    private EditText customerIdInput;
    private EditText emailInput;

    /**
     * Set to true by logout as soon as the server's reply body has been read.
     */
    private boolean loggedOut;
    /**
     * Read once per instance. Endpoint names such as "bill-search" and "Logout" are appended to it
     * directly, with no separator added.
     */
    private String baseUrl = ApiConfig.getBaseUrl();
    /**
     * Bill whose amount makeEneoBillPayment sends. It stays null until a search returns at least
     * one bill.
     */
    private Bill currentBill;
    /**
     * Results of the latest search. The list tap handler indexes into it by adapter position, so
     * it must be the same list given to billAdapter.
     */
    private List<Bill> bills;
    private JSONArray responseArray = null;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private RecyclerView manyBillRecyclerView;
    private BillAdapter billAdapter;
    /**
     * Kept in a field so the next multi-bill search can detach it before attaching a new one.
     */
    private RecyclerItemTouchListener billTouchListener;

    /**
     * Returns false, puts an error on the field and focuses it when the id is empty. Callers pass
     * trimmed text, so an id of only spaces also fails, although findEneoBills later sends the
     * untrimmed text.
     */
    private boolean validateCustomerId(String customerId){
        if(customerId.isEmpty()){
            customerIdInput.setError("Identifiant Client obligatoire");
            customerIdInput.requestFocus();
            return false;
        }
        return true;
    }
    /**
     * Only emptiness is checked. Callers trim first, so "  " is rejected, but no address format is
     * checked.
     */
    private boolean validateEmail(String email){
        if(email.isEmpty()){
            emailInput.setError("Adresse email obligatoire");
            emailInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Runs on a worker thread started by the search button or image. The OkHttp call blocks, and
     * Android does not allow network calls on the main thread, so every UI step inside is posted
     * with runOnUiThread.
     */
    private void findEneoBills(){
        String billSearchUrl = baseUrl+"bill-search";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogLoader.openWait(EneoBillPaymentActivity.this);

            }
        });
        // The request carries the saved account number, the password held in MemorySingleton under
        // "key", the provider code, and the raw customer id text.
        try{
            FormBody formBody = new FormBody.Builder()
                    .add("account", AccountSingleton.getSavedAccount().getAccountno())
                    .add("key", MemorySingleton.getPassword())
                    .add("billProviderCode", "ENEO")
                    .add("billCustomerId", customerIdInput.getText().toString())
                    .build();

            Request request = new Request.Builder()
                    .header("ContentType", "application/x-www-form-urlencoded")
                    .url(billSearchUrl)
                    .post(formBody)
                    .header("User-Agent", "From Mobile")
                    .build();
            // execute() blocks until the reply arrives, and string() reads the whole body. A body
            // that is not a JSON object makes the constructor throw JSONException, which the catch
            // turns into the unknown error dialog.
            String res = httpClient.newCall(request).execute().body().string();
            System.out.println(" findEneoBills "+res);
            JSONObject jsonResponse = new JSONObject(res);
            // The wait dialog is dismissed only after the reply has parsed. If parsing fails, the
            // catch block dismisses it instead.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogLoader.dismiss();

                }
            });
            // The status is compared case-insensitively. A missing "statusCode" key throws
            // JSONException and goes to the catch. Any status other than "ok" or "error" shows
            // nothing and leaves the search form as it is.
            if (jsonResponse.getString("statusCode").equalsIgnoreCase("ok")){
                JSONArray bilArray = jsonResponse.getJSONObject("data").getJSONArray("bills");
                // An empty bill array returns with no message. The wait dialog is already gone and
                // the search form stays visible.
                if(bilArray.length() == 0){
                    return;
                }
                // A new list replaces the one from any earlier search. currentBill ends up holding
                // the last bill parsed, until a tap in the list picks another.
                bills = new ArrayList<>();
                for(int k = 0 ; k < bilArray.length() ; k++){
                    currentBill = gson.fromJson(bilArray.getJSONObject(k).toString(), Bill.class);
                    bills.add(currentBill);
                }
                // Exactly one bill goes straight to the details layout. Two or more show the list
                // first, and the details are filled only when the user taps a row.
                Runnable runnable = bilArray.length() == 1 ? new Runnable() {
                    @Override
                    public void run() {
                        customerNameView.setText(bills.get(0).getCustomerName());
                        billGenerationDateView.setText(bills.get(0).getBillGenerationDate());
                        billNumberView.setText(bills.get(0).getBillNumber());
                        customerIdView.setText(bills.get(0).getCustomerId());
                        // The total is the sum of the three parts. For example, an amount of
                        // 10000, fees of 200 and tax of 50 give 10250.0, which is passed to
                        // AmountFormatter both as the text "10250.0" and as the number, and then
                        // gets " Fcfa" appended.
                        double totalD = bills.get(0).getBillAmount() + bills.get(0).getFees() + bills.get(0).getTax();
                        String total = AmountFormatter.formatAmount(String.valueOf(totalD), totalD) + " Fcfa";
                        System.out.println("total  "+total);
                        String billAmount = AmountFormatter.formatAmount(String.valueOf(bills.get(0).getBillAmount()), bills.get(0).getBillAmount()) + " Fcfa";
                        String fees = AmountFormatter.formatAmount(String.valueOf(bills.get(0).getFees()), bills.get(0).getFees()) + " Fcfa";
                        String tax = AmountFormatter.formatAmount(String.valueOf(bills.get(0).getTax()), bills.get(0).getTax()) + " Fcfa";
                        billAmountView.setText(billAmount);
                        feesView.setText(fees);
                        taxView.setText(tax);
                        totalView.setText(total);
                        billFoundLayout.setVisibility(View.VISIBLE);
                        manyBillFoundLayout.setVisibility(View.GONE);
                        searchLayout.setVisibility(View.GONE);
                    }
                } :  new Runnable() {
                    @Override
                    public void run() {
                        manyBillFoundLayout.setVisibility(View.VISIBLE);
                        searchLayout.setVisibility(View.GONE);
                        // A new adapter is built on every search, so the list always shows the
                        // current bills.
                        billAdapter = new BillAdapter(getApplicationContext(), bills);
                        manyBillRecyclerView.setAdapter(billAdapter);
                        // The listener of an earlier search is replaced, so a tap runs the handler once.
                        manyBillRecyclerView.removeOnItemTouchListener(billTouchListener);
                        billTouchListener = new RecyclerItemTouchListener(EneoBillPaymentActivity.this, manyBillRecyclerView
                                , new RecyclerItemClickListener() {
                            @Override
                            public void onLongItemClick(View view, int position) {

                            }

                            @Override
                            public void onItemClick(View view, int position) {
                                // The tapped bill becomes currentBill, which is the bill
                                // makeEneoBillPayment pays. The details shown are computed the
                                // same way as for a single-bill result.
                                currentBill = bills.get(position);
                                customerNameView.setText(bills.get(position).getCustomerName());
                                billGenerationDateView.setText(bills.get(position).getBillGenerationDate());
                                billNumberView.setText(bills.get(position).getBillNumber());
                                customerIdView.setText(bills.get(position).getCustomerId());
                                double totalD = bills.get(position).getBillAmount() + bills.get(position).getFees() + bills.get(position).getTax();
                                String total = AmountFormatter.formatAmount(String.valueOf(totalD), totalD) + " Fcfa";
                                System.out.println("total  "+total);
                                String billAmount = AmountFormatter.formatAmount(String.valueOf(bills.get(position).getBillAmount()), bills.get(position).getBillAmount()) + " Fcfa";
                                String fees = AmountFormatter.formatAmount(String.valueOf(bills.get(position).getFees()), bills.get(position).getFees()) + " Fcfa";
                                String tax = AmountFormatter.formatAmount(String.valueOf(bills.get(position).getTax()), bills.get(position).getTax()) + " Fcfa";
                                billAmountView.setText(billAmount);
                                feesView.setText(fees);
                                taxView.setText(tax);
                                totalView.setText(total);
                                billFoundLayout.setVisibility(View.VISIBLE);
                                manyBillFoundLayout.setVisibility(View.GONE);
                                searchLayout.setVisibility(View.GONE);
                            }
                        });
                        manyBillRecyclerView.addOnItemTouchListener(billTouchListener);
                    }
                };
                runOnUiThread(runnable);
            }else if (jsonResponse.getString("statusCode").equalsIgnoreCase("error")) {
                String errorMessage = jsonResponse.getString("message");
                Runnable errorRun = null;
                switch (errorMessage) {
                    case "prestataire_introuvable":
                        errorRun = new Runnable() {
                            @Override
                            public void run() {
                                showWarningDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.prestataire_introuvable));
                            }
                        };
                        break;
                    case "no_bill_found":
                        errorRun = new Runnable() {
                            @Override
                            public void run() {
                                showWarningDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.no_bill_found));
                            }
                        };
                        break;
                    case "missing_parameter":
                        errorRun = new Runnable() {
                            @Override
                            public void run() {
                                showWarningDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.missing_argument));
                            }
                        };
                        break;
                    case "login_failed":
                        errorRun = new Runnable() {
                            @Override
                            public void run() {
                                showWarningDialog(EneoBillPaymentActivity.this, errorMessage);
                            }
                        };
                        break;
                    default:
                        errorRun = new Runnable() {
                            @Override
                            public void run() {
                                showWarningDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.unknown_error));
                            }
                        };
                        break;
                }
                // errorRun is never null here, because the switch has a default case.
                runOnUiThread(errorRun);
            }

        }catch (IOException | JSONException e){
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogLoader.dismiss();
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.unknown_error));
                    }
                });
        }


    }
    /**
     * Must run after setContentView, since every lookup searches the inflated layout. Only the
     * search layout is made visible here; the other two keep whatever visibility the layout file
     * gives them.
     */
    private void initViews(){
        customerIdInput = findViewById(R.id.edt_customerId);
        emailInput = findViewById(R.id.email);
        customerNameView = findViewById(R.id.edtCustomerName);
        billGenerationDateView = findViewById(R.id.edtBillGenerationDate);
        billNumberView = findViewById(R.id.edtBillNumber);
        customerIdView = findViewById(R.id.edtCustomerId);
        billAmountView = findViewById(R.id.edtBillAmount);
        taxView = findViewById(R.id.edtTax);
        feesView = findViewById(R.id.edtFees);
        totalView = findViewById(R.id.edtTotal);
        toolbar = findViewById(R.id.toolbar);
        searchLayout = findViewById(R.id.search_bill_by_customer_id_lay);
        manyBillFoundLayout = findViewById(R.id.manyBillFoundLay);
        billFoundLayout = findViewById(R.id.BillFoundLay);
        foundBillButton = findViewById(R.id.foundBillBtn);
        makePaymentButton = findViewById(R.id.makePaiement);
        searchImage = findViewById(R.id.search);


        searchLayout.setVisibility(View.VISIBLE);
        manyBillRecyclerView = findViewById(R.id.manyBillRecyclerView);
        manyBillRecyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager lays the bill list out as a simple column.
        // setHasFixedSize just above means adapter changes do not resize the RecyclerView.
        manyBillRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));


    }
    /**
     * Runs synchronously on the calling thread, which is the thread that calls doLogout. Only
     * a JSON array reply is interpreted: element 0 is the status and element 1 is the code.
     */
    private void logout() {
        // With no body set, OkHttp sends a GET to this URL.
        String logoutUrl = baseUrl + "Logout";
        Request request = new Request.Builder()
                .url(logoutUrl)
                .header("User-Agent", "From Mobile")
                .build();
        try {
            String result = httpClient.newCall(request).execute().body().string();
            loggedOut = true;
            JSONArray jsonArray = null;
            JSONObject jsonObject = null;
            // Utilitaire decides how to parse the reply. A reply that is a JSON object, or neither
            // an object nor an array, ends in the final else branch with the generic processing
            // error prompt.
            if (Utilitaire.isJsonObject(result)) {
                jsonObject = new JSONObject(result);
            } else if (Utilitaire.isJsonArray(result)) {
                jsonArray = new JSONArray(result);
            }

            Runnable runnable = null;
            if (!loggedOut && jsonArray == null && jsonObject == null) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        _promptUser(getResources().getString(R.string.no_internet_connection));
                    }
                };
            } else if (jsonArray != null && jsonArray.length() > 0) {
                System.out.println("Response JSONArray : " + jsonArray.toString());
                // An array whose first element is "error" uses its second element to pick the
                // message. A one-element array makes get(1) throw JSONException, which the catch
                // turns into the unknown error prompt.
                if (jsonArray.get(0).toString().equals("error")) {
                    if (jsonArray.get(1).toString().equals("user_already_connect")) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                _promptUser(getResources().getString(R.string.already_connect));
                            }
                        };
                    } else if (jsonArray.get(1).toString().equals("login_failed")) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                _promptUser(getResources().getString(R.string.incorrect_credentials));
                            }
                        };
                    } else if (jsonArray.get(1).toString().equals("missing_parameter")) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                _promptUser(getResources().getString(R.string.missing_argument));
                            }
                        };
                    } else if (jsonArray.get(1).toString().equals("failed")) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                _promptUser(getResources().getString(R.string.auth_failed));
                            }
                        };
                    } else {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                _promptUser(getResources().getString(R.string.unknown_error));
                            }
                        };
                    }
                } else if (jsonArray.get(0).toString().equals("ok")
                        && jsonArray.get(1).toString().equals("logout_success")) {
                    Intent intent = new Intent(EneoBillPaymentActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            _promptUser(getResources().getString(R.string.unknown_error));
                        }
                    };
                }
            } else {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        _promptUser("Erreur survenue lors du traitement.." );

                    }
                };
            }

            // Every path that reaches this line has set runnable.
            runOnUiThread(runnable);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _promptUser(R.string.unknown_error);
                }
            });
        }


    }
    /**
     * Runs on a worker thread. The request is built from the bill last displayed: its amount as a
     * number, and the text currently in the detail views.
     */
    private void makeEneoBillPayment(){
        // Runs on the worker thread started by the payment button. The wait dialog is posted first
        // so it shows while the request blocks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogLoader.openWait(EneoBillPaymentActivity.this);
            }
        });
        try{
            // String.valueOf on the amount writes the double form, for example 10000 becomes
            // "10000.0". The bill number and customer id come from the detail TextViews, and the
            // email is sent untrimmed.
            FormBody formBody = new FormBody.Builder()
                    .add("account", AccountSingleton.getSavedAccount().getAccountno())
                    .add("key", MemorySingleton.getPassword())
                    .add("montant", String.valueOf(currentBill.getBillAmount()))
                    .add("billNumber", billNumberView.getText().toString())
                    .add("billProviderCode", "ENEO")
                    .add("billCustomerId", customerIdView.getText().toString())
                    .add("email", emailInput.getText().toString())
                    .build();
            String makePaymentUrl = baseUrl + "billPaymentRequest";
            System.out.println("makeEneoBillPaymentUrl => "+makePaymentUrl);
            System.out.println("makeEneoBillPaymentUrl => "+makePaymentUrl);
            Request request = new Request.Builder()
                    .header("ContentType", "application/x-www-form-urlencoded")
                    .url(makePaymentUrl)
                    .post(formBody)
                    .header("User-Agent", "From Mobile")
                    .build();
            // Blocks until the server replies. A non-JSON body throws JSONException and reaches
            // the catch block.
            String res = httpClient.newCall(request).execute().body().string();
            System.out.println(" makeEneoBillPaymentRequest response  "+res);
            JSONObject jsonObject = new JSONObject(res);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogLoader.dismiss();
                }
            });
            Runnable runnable = null;
            // On success the dialog shows the entered email. Both inputs are then cleared and the
            // screen returns to the search form, so a new search is needed before the next
            // payment.
            if(jsonObject.getString("statusCode").equalsIgnoreCase("ok")){
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        showSuccessDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.bill_payment_successfully)+" "+emailInput.getText().toString());
                        customerIdInput.setText("");
                        emailInput.setText("");
                        searchLayout.setVisibility(View.VISIBLE);
                        manyBillFoundLayout.setVisibility(View.GONE);
                        billFoundLayout.setVisibility(View.GONE);
                    }
                };
            }else if (jsonObject.getString("statusCode").equalsIgnoreCase("error")) {
                // The wait dialog was already dismissed above, so this second dismiss is posted
                // after the first one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogLoader.dismiss();
                    }
                });
                String errorMessage = jsonObject.getString("message");
                switch (errorMessage) {
                    case "missing_parameter":
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                showWarningDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.missing_argument));
                            }
                        };
                        break;

                    // A blocked account is reported with the bad_otp_message text in an error
                    // dialog, not a warning.
                    case "account_blocked":
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.bad_otp_message));
                            }
                        };
                        break;
                    // An already-paid bill also sends the user back to the search form, because
                    // the bill on screen can no longer be paid.
                    case "bill_already_paid":
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                showWarningDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.bill_already_paid));
                                searchLayout.setVisibility(View.VISIBLE);
                                manyBillFoundLayout.setVisibility(View.GONE);
                                billFoundLayout.setVisibility(View.GONE);
                            }
                        };
                        break;
                    case "login_failed":
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Shows the raw "login_failed" code, not a resource string.
                                showErrorDialog(EneoBillPaymentActivity.this, errorMessage);
                            }
                        };
                        break;
                    case "insufficient_funds":
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                showWarningDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.insufficient_funds));
                            }
                        };
                        break;
                    default:
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.unknown_error));
                            }
                        };
                        break;

                }
            } else {
                return;
            }

            runOnUiThread(runnable);
        }catch (IOException | JSONException e){
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogLoader.dismiss();
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(EneoBillPaymentActivity.this, getResources().getString(R.string.unknown_error));
                }
            });
        }
    }

    /**
     * The dialog is themed with AppCompatAlertDialogStyle and cannot be cancelled, so only the OK
     * button closes it. Every caller runs it inside a runOnUiThread runnable, because a dialog
     * must be shown from the UI thread.
     */
    private void showErrorDialog(Context context, String message) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context,
                R.style.AppCompatAlertDialogStyle);
        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setTitle(R.string.error);
        alert.setCancelable(false);
        alert.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Same construction as showErrorDialog, with the success title. It is used only after a
     * payment reply with status "ok".
     */
    private void showSuccessDialog(Context context, String message) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context,
                R.style.AppCompatAlertDialogStyle);
        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setTitle(R.string.success);
        alert.setCancelable(false);
        alert.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Same construction as showErrorDialog, with the warning title. It is used for server codes
     * the user can act on, such as no bill found or insufficient funds.
     */
    private void showWarningDialog(Context context, String message) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context,
                R.style.AppCompatAlertDialogStyle);
        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setTitle(R.string.warning);
        alert.setCancelable(false);
        alert.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Android calls this for each key, touch or trackball event sent to the activity. Each call
     * passes this activity to LogOutTimerUtil.startLogoutTimer as both the context and the
     * LogOutListener.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LogOutTimerUtil.startLogoutTimer(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also called when the activity becomes visible, so the timer runs before the user's first
        // touch.
        LogOutTimerUtil.startLogoutTimer(this, this);

    }

    /**
     * Listener callback that calls logout first and waits for it to finish. It then opens the
     * login screen as a new, cleared task, moves the task back, finishes every activity of this
     * affinity and ends the process with System.exit(0), so prompts posted by logout may never
     * appear.
     */
    @Override
    public void doLogout() {
        logout();
        Intent intent = new Intent(EneoBillPaymentActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        moveTaskToBack(true);
        finishAffinity();
        System.exit(0);
    }
    /**
     * Order matters here. The layout is set before initViews looks up views, the HTTP client and
     * Gson exist before any listener can start a request thread, and the toolbar is found before
     * it becomes the action bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eneo_bill_payment);
        httpClient = TrustAllCertificates.getOkHttpClientWithCookie(getApplicationContext());
        gson = new Gson();
        initViews();
        toolbar.setTitle(getResources().getString(R.string.bill_payment));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        // The search button and the search image run the same check and then start a new thread
        // for findEneoBills. Each tap starts its own thread.
        foundBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!validateCustomerId(customerIdInput.getText().toString().trim())){
                    return;
                }else{
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            findEneoBills();
                        }
                    }).start();
                }

            }
        });

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!validateCustomerId(customerIdInput.getText().toString().trim())){
                    return;
                }else{
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            findEneoBills();
                        }
                    }).start();
                }
            }
        });

        // The email is validated on the UI thread. The details layout is kept on screen before the
        // payment thread starts, so the result dialogs and layout changes begin from that screen.
        makePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!validateEmail(emailInput.getText().toString().trim())){
                    return;
                }else{
                    billFoundLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            makeEneoBillPayment();
                        }
                    }).start();
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow has the id android.R.id.home and acts like the back button. Other
        // items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
