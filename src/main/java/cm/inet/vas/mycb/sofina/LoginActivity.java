/*
 * Signs a user in with a phone-style username and password, then stores the returned profile and
 * accounts in MemorySingleton and AccountSingleton before moving on. The _connexion listener
 * normalises and checks the username, and loginUser runs an async task that POSTs URL-encoded
 * credentials and parses the reply. A JSON object reply means success. It routes to MainActivity
 * when there is exactly one account and to CompteActivity otherwise. A reply that does not parse
 * as that object is read as an error array, and choosing a language restarts the activity after
 * Locale.setLocale.
 */
package cm.inet.vas.mycb.sofina;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.models.AccountSingleton;
import cm.inet.vas.mycb.sofina.models.Compte;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;
import cm.inet.vas.mycb.sofina.network.CBHttpClient;
import cm.inet.vas.mycb.sofina.network.HttpResponse;
import cm.inet.vas.mycb.sofina.utils.Locale;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MYCBActivity {

    /**
     * Read from the inputs on each click and then used by the background task, so the values sent
     * are those at click time, with the username possibly prefixed.
     */
    private String username = null;
    private String password = null;
    private HttpResponse httpResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale.getSystemLocale(this);
        setContentView(R.layout.activity_login);

        ProgressBar progressBar = new ProgressBar(this);
        Drawable mDrawable = progressBar.getIndeterminateDrawable().mutate();
        mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);

        _createAnimationStyles(this);

        findViewById(R.id.changeLang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity restarts itself after Locale.setLocale so its views are built
                // again, and finish() keeps the old instance off the back stack.
                Locale.setLocale(LoginActivity.this);
                Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        wait = findViewById(R.id.wait);
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(_connexion);

        findViewById(R.id.inputs).setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The menu item does the same restart as the changeLang button.
        if (id == R.id.lang) {
            Locale.setLocale(LoginActivity.this);
            startActivity(new Intent(LoginActivity.this, LoginActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public View.OnClickListener _connexion2 = new View.OnClickListener() {
        public void onClick(View view) {
            MemorySingleton.setPassword("4516");
            MemorySingleton.setFirstName("Demo");
            MemorySingleton.setLastName("TESTER");
            AccountSingleton.setSavedAccount(new Compte("2536536965848", "My Test Account", "56"));
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }
    };

    public View.OnClickListener _connexion = new View.OnClickListener() {
        public void onClick(View view) {
            username = ((EditText) findViewById(R.id.username)).getText().toString();
            password = ((EditText) findViewById(R.id.password)).getText().toString();
            // Both fields must be non-empty before any username rule is checked.
            if (!password.isEmpty() && !username.isEmpty()) {
                // A value starting with "00" but not "007" is refused with not_your_bank, and a
                // value starting with "007" is sent as typed. Any other value must be exactly 9
                // characters and gets "007" prepended, so "123456789" becomes "007123456789" while
                // "12345678" is rejected.
                if(!username.startsWith("00") || username.startsWith("007")){
                    if(!username.startsWith("007")){
                        if(username.length() == 9){
                            username = "007"+ username;
                            loginUser();
                        }else {
                            _promptUser(getResources().getString(R.string.entrez_un_numero_de_telephone_valide));
                        }
                    }else {
                        loginUser();
                    }
                }else {
                    _promptUser(getResources().getString(R.string.not_your_bank));
                }
            } else {
                _promptUser(getResources().getString(R.string.login_empty_field));
            }
        }
    };

    private void loginUser() {
        new MyCustomAsyncTask() {
            @Override
            protected void onPreExecute() {
                _startWaitLoaderAnimation();
            }

            @Override
            protected Void doInBackground(Void... p) {
                try {
                    // Both values are URL-encoded as UTF-8 into a form body for the "signin" POST;
                    // the encoding happens inside the background task.
                    String params = "login="+ URLEncoder.encode(username, "UTF-8")+
                            "&password="+ URLEncoder.encode(password, "UTF-8");
                    httpResponse = CBHttpClient.post("signin", params);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A null response here is later reported with the timeout message.
                    httpResponse = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                _stopWaitLoaderAnimation();
                // A null response and a response with no content both fall through to the timeout
                // message at the end.
                if(httpResponse != null && httpResponse.getContent() != null){
                    try {
                        ArrayList<Compte> comptes = new ArrayList<>(0);
                        JSONObject data = new JSONObject(httpResponse.getContent());

                        System.out.println("GKFC JSON ACC"+data.toString());

                        // firstName and lastName are optional and default to empty strings. A
                        // missing telephone or accounts key throws JSONException, which sends
                        // control to the error-array parsing below.
                        MemorySingleton.setFirstName(data.has("firstName") ? data.getString("firstName") : "");
                        MemorySingleton.setLastName(data.has("lastName") ? data.getString("lastName") : "");
                        MemorySingleton.setNumber(data.getString("telephone"));

                        JSONArray array = data.getJSONArray("accounts");

                        // Each account is a JSON array whose first three elements, converted to
                        // strings, build a Compte.
                        for (int i = 0; i < array.length(); i++) {
                            JSONArray c = array.getJSONArray(i);
                            comptes.add(new Compte(c.get(0).toString(), c.get(1).toString(),
                                    c.get(2).toString()));
                        }
                        AccountSingleton.setComptes(comptes);
                        // The password and the possibly prefixed username are stored only after
                        // the whole reply has parsed.
                        MemorySingleton.setPassword(password);
                        MemorySingleton.setUsername(username);
                        Intent intent;
                        // With exactly one account it is preselected and the account chooser is
                        // skipped; zero or several accounts go to CompteActivity.
                        if(comptes.size() == 1){
                            AccountSingleton.setSavedAccount(comptes.get(0));
                            System.out.println("GKFC COMPTES"+comptes.get(0).getFirstName());
                            intent = new Intent(LoginActivity.this, MainActivity.class);
                        }else {
                            intent = new Intent(LoginActivity.this, CompteActivity.class);
                        }
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so Back from the
                        // next screen does not return here.
                        finish();

                    } catch (JSONException e) {
                        // Error replies are expected as an array whose first element is itself an
                        // array like ["error","login_failed"], which maps to
                        // incorrect_credentials. An inner first element other than "error" gives a
                        // fixed message, and a reply that does not fit this shape shows
                        // unknown_error2.
                        try {
                            JSONArray responseArray = new JSONArray(httpResponse.getContent());
                            JSONArray jsonArray = responseArray.getJSONArray(0);
                            if (jsonArray.get(0).toString().equals("error")) {
                                if (jsonArray.get(1).toString().equals("user_already_connect")) {
                                    _promptUser(getResources().getString(R.string.already_connect));
                                }else if(jsonArray.get(1).toString().equals("login_failed")){
                                    _promptUser(getResources().getString(R.string.incorrect_credentials));
                                }else if(jsonArray.get(1).toString().equals("missing_parameter")){
                                    _promptUser(getResources().getString(R.string.missing_argument));
                                }else if(jsonArray.get(1).toString().equals("failed")){
                                    _promptUser(getResources().getString(R.string.auth_failed));
                                }else {
                                    _promptUser(getResources().getString(R.string.unknown_error));
                                }
                            }else {
                                _promptUser("Erreur survenue lors du traitement..");
                            }
                        }catch (JSONException e2){
                            _promptUser(getResources().getString(R.string.unknown_error2));
                            e2.printStackTrace();
                        }
                    }
                }else {
                    // Reached for both an IOException and an empty reply, and both are shown as a
                    // timeout.
                    Log.d("login activity", "timeout exception");
                    _promptUser(getResources().getString(R.string.timeout_error_message));
                }
            }
        }.execute((Void[]) null);
    }
}
