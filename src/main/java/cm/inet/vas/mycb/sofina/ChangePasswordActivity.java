/*
 * Lets the user change their password. The form is checked locally first, then the change is
 * posted to the server, and on success the password held in MemorySingleton is updated and the
 * screen closes. The submit click runs its checks in a fixed order, and only a form that passes
 * all of them reaches _doChangePassword. That task copies both passwords into fields before the
 * request, posts them, and maps the JSON reply to a message. Leaving the screen, including through
 * the up arrow, asks for confirmation whenever any field has text.
 */
package cm.inet.vas.mycb.sofina;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.dialogs.DialogAlert;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;
import cm.inet.vas.mycb.sofina.network.CBHttpClient;
import cm.inet.vas.mycb.sofina.network.HttpResponse;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class ChangePasswordActivity extends MYCBActivity {

    private EditText oldpassword;
    private EditText newpassword;
    private EditText confirmpassword;
    /**
     * Copies of the form taken in onPreExecute, so the background step reads plain strings rather
     * than the views. st_newpassword is also the value stored in MemorySingleton on success.
     */
    private String st_oldpassword, st_newpassword;

    private HttpResponse httpResponse;
    private boolean isRequestOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_change_password));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _createAnimationStyles(this);

        oldpassword = findViewById(R.id.old_password);
        newpassword = findViewById(R.id.new_password);
        confirmpassword = findViewById(R.id.confirm_password);

        // animationFadeOut, animationFadeIn, wait and submit are not declared in this class. They
        // are fields of the parent activity, filled in here.
        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        wait = findViewById(R.id.wait);
        submit = findViewById(R.id.valider);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order: any empty field, then the new password differing
                // from its confirmation, then the old password not matching the one kept in
                // MemorySingleton. The first failing check shows its message and no request is
                // sent.
                if (oldpassword.getText().toString().isEmpty()
                        || newpassword.getText().toString().isEmpty()
                        || confirmpassword.getText().toString().isEmpty()) {
                    _promptUser(R.string.empty_required_field);
                } else if (!newpassword.getText().toString()
                        .equals(confirmpassword.getText().toString())) {
                    _promptUser(R.string.password_mismatch);
                } else if (!oldpassword.getText().toString().equals(MemorySingleton.getPassword())) {
                    _promptUser(R.string.old_password_mismatch);
                } else {
                    _doChangePassword();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This goes through the overridden onBackPressed, so the up arrow also triggers the
            // leave confirmation.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With every field empty there is nothing to lose, so the screen closes at once. Otherwise
        // DialogAlert.confirmLeaveForm takes over the decision.
        if (_allFieldsEmpty()) {
            super.onBackPressed();
        } else {
            DialogAlert.confirmLeaveForm(ChangePasswordActivity.this);
        }
    }

    private boolean _allFieldsEmpty() {
        return  oldpassword.getText().toString().isEmpty() &&
                newpassword.getText().toString().isEmpty() &&
                confirmpassword.getText().toString().isEmpty();
    }

    private void _doChangePassword() {
        MyCustomAsyncTask task = new MyCustomAsyncTask() {

            @Override
            protected void onPreExecute() {
                _startWaitLoaderAnimation();
                st_oldpassword = oldpassword.getText().toString();
                st_newpassword = newpassword.getText().toString();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Both values are URL-encoded as UTF-8, so characters such as & or = inside a
                    // password cannot break the form body.
                    String parameters = "newPassword=" + URLEncoder.encode(st_newpassword, "UTF-8") +
                            "&oldPassword=" + URLEncoder.encode(st_oldpassword, "UTF-8");
                    httpResponse = CBHttpClient.post("updatePassword", parameters);
                    isRequestOk = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    httpResponse = null;
                    isRequestOk = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                _stopWaitLoaderAnimation();
                if (httpResponse == null && !isRequestOk) {
                    _promptUser(R.string.unknown_error);
                } else if (httpResponse == null) {
                    _promptUser(R.string.timeout_error_message);
                } else if (httpResponse.getContent().isEmpty()) {
                    _promptUser(R.string.unknown_error);
                } else {
                    try {
                        JSONArray s = new JSONArray(httpResponse.getContent());
                        // On "ok" the stored password is replaced before finishing, so later local
                        // checks of the old password compare against the new one.
                        if (s.get(0).toString().equals("ok")) {
                            MemorySingleton.setPassword(st_newpassword);
                            _promptUser(R.string.change_password_success);
                            finish();
                        } else if (s.get(1).toString().equals("failed")) {
                            _promptUser(R.string.auth_failed);
                        } else if (s.get(1).toString().equals("missing_arguments")) {
                            _promptUser(R.string.missing_argument);
                        } else if (s.get(1).toString().equals("operation_failed")) {
                            _promptUser(R.string.operation_failed);
                        } else {
                            _promptUser(R.string.unknown_error);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        _promptUser(R.string.unknown_error);
                    }
                }

            }
        };
        task.execute((Void[]) null);
    }
}
