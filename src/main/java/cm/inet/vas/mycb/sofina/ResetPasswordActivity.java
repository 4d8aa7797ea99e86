/*
 * Changes the user's password and handles the inactivity logout for this screen. onCreate checks
 * the three fields on the UI thread, then starts resetPassword on a worker thread. resetPassword
 * posts the old and new password to the ChangePassword endpoint and sends each outcome back to the
 * UI thread as a prompt. A JSON array reply starting with "ok" stores the new password in
 * MemorySingleton and returns to LoginActivity. The class is also LogOutTimerUtil's listener:
 * onStart and every user interaction call startLogoutTimer, and doLogout calls the Logout endpoint
 * before clearing the task and ending the process.
 */
package cm.inet.vas.mycb.sofina;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import android.support.v7.widget.Toolbar;

import cm.inet.vas.mycb.sofina.Helpers.LogOutTimerUtil;
import cm.inet.vas.mycb.sofina.Helpers.TrustAllCertificates;
import cm.inet.vas.mycb.sofina.Helpers.Utilitaire;
import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.config.ApiConfig;
import cm.inet.vas.mycb.sofina.dialogs.DialogAlert;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends MYCBActivity implements LogOutTimerUtil.LogOutListener {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private Toolbar toolbar;
    private EditText oldpassword;
    private EditText newpassword;
    private EditText confirmpassword;
    /**
     * One client, built by TrustAllCertificates.getOkHttpClientWithCookie from the application
     * context, is shared by resetPassword and logOut.
     */
    private OkHttpClient client;
    private Gson gson;
    /**
     * Set true as soon as the ChangePassword call returns, whatever its HTTP status, and false
     * when it throws; only resetPassword reads it.
     */
    private boolean isRequestOk;
    /**
     * Set true in logOut once a Logout reply body has been read.
     */
    private boolean mustLogout;

    /**
     * Endpoint names are appended with no separator, for example base + "ChangePassword", so any
     * trailing slash has to come from the base URL itself.
     */
    private String apiUrl = ApiConfig.getBaseUrl();
    String TAG = "GKFC";
    /**
     * The click handler fills these and resetPassword fills them again; st_newpassword is the
     * value saved into MemorySingleton on success.
     */
    private String st_oldpassword;
    private String st_newpassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // The client must exist before the submit listener can start resetPassword.
        client = TrustAllCertificates.getOkHttpClientWithCookie(getApplicationContext());
        gson = new Gson();

        // toolbar, submit and the edit texts stay null until initFields runs, so it has to come
        // before the title, the action bar and the click listener are set up.
        initFields();

        toolbar.setTitle(getResources().getString(R.string.title_activity_change_password));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        _createAnimationStyles(this);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is reported first; only when all three are filled are new and
                // confirm compared, so "abc" against "abd" gives password_mismatch. The old
                // password is never compared with the new one.
                if (oldpassword.getText().toString().isEmpty() || newpassword.getText().toString().isEmpty() || confirmpassword.getText().toString().isEmpty()) {
                    _promptUser(R.string.empty_required_field);
                } else {
                    if (!newpassword.getText().toString().equals(confirmpassword.getText().toString())) {
                        _promptUser(R.string.password_mismatch);
                    } else {
                        st_oldpassword = oldpassword.getText().toString();
                        st_newpassword = newpassword.getText().toString();
                        // OkHttp's execute blocks, and Android forbids network calls on the main
                        // thread, so the request runs on a new thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                resetPassword();
                            }
                        }).start();
                    }
                }
            }
        });

    }


    /**
     * Looks up the views and loads the fade animations; it also assigns wait and submit, which the
     * loader animation and the click handler use.
     */
    private void initFields() {
        //toolbar
        toolbar = findViewById(R.id.toolbar);

        //edit-text
        oldpassword = findViewById(R.id.old_password);
        newpassword = findViewById(R.id.new_password);
        confirmpassword = findViewById(R.id.confirm_password);

        // animations
        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        wait = findViewById(R.id.wait);
        submit = findViewById(R.id.valider);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it gets the same unsaved-form
        // check as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The screen is left at once only when all three fields are empty; one typed character in
        // any field brings up DialogAlert.confirmLeaveForm instead.
        if (_allFieldsEmpty()) {
            super.onBackPressed();
        } else {
            DialogAlert.confirmLeaveForm(this);
        }
    }

    private boolean _allFieldsEmpty() {
        return oldpassword.getText().toString().isEmpty() && newpassword.getText().toString().isEmpty() &&
                confirmpassword.getText().toString().isEmpty();
    }


    /**
     * Runs on the worker thread started by the submit listener and blocks until the server replies
     * or the call fails; every UI change is posted with runOnUiThread.
     */
    public void resetPassword() {
        // Reads the fields again on this thread, replacing the values the click handler stored.
        st_oldpassword = oldpassword.getText().toString();
        st_newpassword = newpassword.getText().toString();
        // passwords are sent in the encoded form body, out of the URL and the log
        final FormBody resetPasswordBody = new FormBody.Builder()
                .add("oldPassword", st_oldpassword)
                .add("newPassword", st_newpassword)
                .build();
        System.out.println("resetPasswordUrl => " + apiUrl + "ChangePassword");
        // The loader starts before the request is built and is stopped as soon as execute returns,
        // before the body is parsed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _startWaitLoaderAnimation();
            }
        });
        final Request resetPasswordRequest = new Request.Builder()
                .url(apiUrl + "ChangePassword")
                .post(resetPasswordBody)
                .header("User-Agent", "From Mobile")
                .header("App-Version", "1.7.0")
                .build();

        try {
            Response response = client.newCall(resetPasswordRequest)
                    .execute();
            // OkHttp does not throw on HTTP error statuses, so a 500 reply also sets this to true
            // and goes on to body parsing.
            isRequestOk = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _stopWaitLoaderAnimation();
                }
            });

            // string() reads the whole body into memory and closes it.
            final String data = response.body()
                    .string();
            System.out.println(" resetPassword  Response"+ data);

            JSONArray jsonArray = null;
            // Only a body that parses as a JSON array is used; a JSON object or plain text leaves
            // jsonArray null.
            if (Utilitaire.isJsonArray(data)) {
                jsonArray = new JSONArray(data);

            }
            if (jsonArray == null && !isRequestOk) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _promptUser(R.string.unknown_error);
                    }
                });

            }else if (jsonArray == null) {
                // A body that is not a JSON array ends up here and shows timeout_error_message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _promptUser(R.string.timeout_error_message);
                    }
                });

            } else {
                // An empty array "[]" matches no branch below, so no prompt is shown and the
                // loader has already been stopped.
                if (jsonArray != null && jsonArray.length() > 0) {
                    isRequestOk = true;

                    System.out.println("Response JSONArray : " + jsonArray.toString());

                    // Element 0 is the status and element 1 the reason; for example
                    // ["error","missing_arguments"] shows missing_argument. A one-element
                    // ["error"] makes get(1) throw JSONException, which the catch below turns into
                    // unknown_error.
                    if (jsonArray.get(0).toString().equals("error")) {
                        if (jsonArray.get(1).toString().equals("failed")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _promptUser(R.string.auth_failed);
                                }
                            });

                        }
                        else if(jsonArray.get(1).toString().equals("missing_arguments")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _promptUser(R.string.missing_argument);
                                }
                            });

                        }
                        else if(jsonArray.get(1).toString().equals("operation_failed")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _promptUser(R.string.operation_failed);
                                }
                            });

                        }else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _promptUser(R.string.unknown_error);
                                }
                            });

                        }
                    }
                    else if (jsonArray.get(0).toString().equals("ok")) {
                        // Only the first element needs to be "ok". The new password is stored
                        // before LoginActivity opens, and finish removes this screen from the back
                        // stack.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MemorySingleton.setPassword(st_newpassword);
                                _promptUser(R.string.change_password_success);
                                Intent authenticatedUserHome = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                                startActivity(authenticatedUserHome);
                                finish();
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _promptUser(R.string.unknown_error);
                            }
                        });
                    }
                }
            }

        }catch (IOException | JSONException e) {
            // Network failures and malformed JSON both end with the unknown_error prompt.
            e.printStackTrace();
            isRequestOk = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _promptUser(R.string.unknown_error);
                }
            });
            isRequestOk = false;
        }
    }


    /**
     * Sends a blocking request to the Logout endpoint on the calling thread; with no body set,
     * OkHttp sends it as a GET. A JSON object is tried before an array, and a body that is neither
     * leaves both null.
     */
    private void logOut() {
        final String logOutUrl = apiUrl + "Logout";
        final Request logOutRequest = new Request.Builder()
                .url(logOutUrl)
                .header("User-Agent", "From Mobile")
                .header("App-Version", "1.7.0")
                .build();

        try {

            Response response = client.newCall(logOutRequest)
                    .execute();
            final String data = response.body()
                    .string();

            mustLogout = true;

            JSONObject jsonObject = null;
            JSONArray jsonArray = null;

            if (Utilitaire.isJsonObject(data))
                jsonObject = new JSONObject(data);

            else if (Utilitaire.isJsonArray(data))
                jsonArray = new JSONArray(data);

            if (!mustLogout && jsonArray == null && jsonObject == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _promptUser(getResources().getString(R.string.no_internet_connection));
                    }
                });
            } else {
                // Only array replies are checked. A JSON object reply, an empty array or a
                // non-JSON body falls to the else branch and shows the literal French message.
                if (jsonArray != null && jsonArray.length() > 0) {
                    System.out.println("Response JSONArray : " + jsonArray.toString());

                    // The reason in element 1 picks the prompt; for example
                    // ["error","login_failed"] shows incorrect_credentials, and any reason not
                    // listed shows unknown_error.
                    if (jsonArray.get(0).toString().equals("error")) {
                        if (jsonArray.get(1).toString().equals("user_already_connect")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _promptUser(getResources().getString(R.string.already_connect));

                                }
                            });
                        } else if (jsonArray.get(1).toString().equals("login_failed")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _promptUser(getResources().getString(R.string.incorrect_credentials));

                                }
                            });
                        } else if (jsonArray.get(1).toString().equals("missing_parameter")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _promptUser(getResources().getString(R.string.missing_argument));


                                }
                            });
                        } else if (jsonArray.get(1).toString().equals("failed")) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _promptUser(getResources().getString(R.string.auth_failed));

                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _promptUser(getResources().getString(R.string.unknown_error));

                                }
                            });
                        }
                    } else if (jsonArray.get(0).toString().equals("ok") &&
                            jsonArray.get(1).toString().equals("logout_success")) {
                        // Success needs both ["ok","logout_success"]; this opens LoginActivity and
                        // finishes directly on the thread that called logOut.
                        Intent logOutActivity = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                        startActivity(logOutActivity);
                        finish();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _promptUser(getResources().getString(R.string.unknown_error));

                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _promptUser("Erreur survenue lors du traitement..");

                        }
                    });
                }
            }

        } catch (IOException | JSONException e) {
            // An IOException or JSONException during the call or the parsing shows unknown_error.
            e.printStackTrace();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _promptUser(R.string.unknown_error);
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void doLogout() {
        logOut();
        Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        moveTaskToBack(true);
        finishAffinity();
        System.exit(0);
    }

    /**
     * Each start passes this activity to startLogoutTimer as both context and listener, so
     * doLogout is the callback.
     */
    protected void onStart() {
        super.onStart();
        LogOutTimerUtil.startLogoutTimer(this, this);
    }

    /**
     * Android calls onUserInteraction for touch, key and trackball events sent to the activity,
     * and each one calls startLogoutTimer again.
     */
    public void onUserInteraction() {
        super.onUserInteraction();
        LogOutTimerUtil.startLogoutTimer(this, this);
    }

    protected void onRestart() {
        super.onRestart();
    }



}
