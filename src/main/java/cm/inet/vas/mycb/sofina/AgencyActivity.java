/*
 * Shows the agencies fetched from the server in a ListView, or a placeholder when the server
 * returns none. onCreate sets up the toolbar, tints the spinner and starts _loadAgencies. That
 * task's background step stores httpResponse and isRequestOk, and onPostExecute reads them, so
 * these two fields carry the result between the steps. Errors are reported through _promptUser,
 * with the message chosen by which of the two fields is set.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.adapters.AgencyAdapter;
import cm.inet.vas.mycb.sofina.models.Agence;
import cm.inet.vas.mycb.sofina.network.CBHttpClient;
import cm.inet.vas.mycb.sofina.network.HttpResponse;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AgencyActivity extends MYCBActivity {

    private ListView listView;
    private TextView placeHolder;
    private LinearLayout status;
    /**
     * Result of the last GetAgencies request. It is cleared before each request and is null when
     * the call threw or returned nothing.
     */
    private HttpResponse httpResponse;
    /**
     * False only when the request threw an IOException, which lets onPostExecute tell a failed
     * call from a null response.
     */
    private boolean isRequestOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_agency));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        status= findViewById(R.id.status);

        // A throwaway ProgressBar supplies the default indeterminate drawable. mutate() gives this
        // copy its own state, so the colour filter does not tint other spinners that share the
        // same drawable.
        Drawable drawable = new ProgressBar(this).getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        ((ProgressBar)findViewById(R.id.progress)).setIndeterminateDrawable(drawable);

        listView = findViewById(R.id.agencies);
        placeHolder = findViewById(R.id.placeholder);

        _loadAgencies();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void _loadAgencies() {
        MyCustomAsyncTask tast = new MyCustomAsyncTask() {

            @Override
            protected void onPreExecute() {
                status.setVisibility(View.VISIBLE);
                httpResponse = null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    httpResponse = CBHttpClient.get("GetAgencies");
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

                ArrayList<Agence> agences = new ArrayList<>(0);
                // A null response after an exception gets the unknown error. A null response from
                // a call that did not throw gets the timeout message instead.
                if (httpResponse == null && !isRequestOk) {
                    _promptUser(R.string.unknown_error);
                } else if (httpResponse == null) {
                    _promptUser(R.string.timeout_error_message);
                } else if (httpResponse.getContent() != null) {
                    try {
                        JSONArray s = new JSONArray(httpResponse.getContent());
                        // An empty array hides the list and shows the placeholder, and no adapter
                        // is set.
                        if (s.length() == 0) {
                            listView.setVisibility(View.GONE);
                            placeHolder.setVisibility(View.VISIBLE);
                        } else {
                            JSONArray temp_c;
                            for (int i=0; i < s.length(); i++) {
                                temp_c = s.getJSONArray(i);
                                // Each row must be an array of at least three values, passed to
                                // Agence in the order 1, 0, 2, so the row ["a","b","c"] builds
                                // Agence("b","a","c"). A row that is not an array or is shorter
                                // throws JSONException, which drops the whole list and shows the
                                // unknown error.
                                agences.add(new Agence(temp_c.get(1).toString(), temp_c.get(0).toString(),
                                        temp_c.get(2).toString()));
                            }
                            // The adapter is set only after every row has parsed, so the list is
                            // never shown half-filled.
                            AgencyAdapter adapter = new AgencyAdapter(AgencyActivity.this, agences);
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            placeHolder.setVisibility(View.GONE);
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
