/*
 * Fetches the user's balance once when the screen opens and shows it as a whole number followed by
 * the currency string. It uses the same pattern as the agency screen: the task's background step
 * stores httpResponse and isRequestOk, and onPostExecute turns them into either the coloured
 * balance text or a message from _promptUser.
 */
package cm.inet.vas.mycb.sofina;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.network.CBHttpClient;
import cm.inet.vas.mycb.sofina.network.HttpResponse;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class BalanceActivity extends MYCBActivity {

    private LinearLayout status;
    /**
     * Cleared in onPreExecute and set by the Balance request, so onPostExecute only sees the
     * response of the current run.
     */
    private HttpResponse httpResponse;
    private boolean isRequestOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_balance));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        status= findViewById(R.id.status);

        // mutate() keeps the colour filter on this copy of the default spinner drawable instead of
        // the shared one.
        Drawable drawable = new ProgressBar(this).getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        ((ProgressBar)findViewById(R.id.progress)).setIndeterminateDrawable(drawable);

        _getBalance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void _getBalance() {
        MyCustomAsyncTask tast = new MyCustomAsyncTask() {

            @Override
            protected void onPreExecute() {
                status.setVisibility(View.VISIBLE);
                httpResponse = null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    httpResponse = CBHttpClient.get("Balance");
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
                status.setVisibility(View.GONE);
                // The balance layout is made visible before the response is checked, so it appears
                // even when an error message follows.
                findViewById(R.id.balance_layout).setVisibility(View.VISIBLE);
                // A null response after an IOException gets the unknown error. A null response
                // from a call that did not throw gets the timeout message.
                if (httpResponse == null && !isRequestOk) {
                    _promptUser(R.string.unknown_error);
                } else if (httpResponse == null) {
                    _promptUser(R.string.timeout_error_message);
                } else if (httpResponse.getContent() != null) {
                    try {
                        JSONArray s = new JSONArray(httpResponse.getContent());
                        // The reply is read as a JSON array whose first element is the string "ok"
                        // and whose second is the amount. Any other first element is reported as a
                        // failed balance lookup.
                        if (s.get(0).equals("ok")) {
                            // Parsing as a float and then casting drops the fraction toward zero,
                            // so "1500.75" becomes 1500 and "-20.5" becomes -20.
                            int balance = (int) Float.parseFloat(s.get(1).toString());
                            String b = balance + " " + getResources().getString(R.string.currency);
                            TextView balance_view = findViewById(R.id.balance);
                            balance_view.setText(b);
                            // Only a strictly positive balance is shown in green. Zero and
                            // negative balances use the primary colour.
                            if (balance > 0)
                                balance_view.setTextColor(getResources().getColor(R.color.green));
                            else
                                balance_view.setTextColor(getResources().getColor(R.color.colorPrimary));
                        } else {
                            _promptUser(R.string.get_balance_failed);
                        }
                    } catch (JSONException ex1) {
                        ex1.printStackTrace();
                        _promptUser(R.string.unknown_error);
                    }
                } else {
                    _promptUser(R.string.unknown_error);
                }
            }
        };
        tast.execute((Void[]) null);
    }
}
