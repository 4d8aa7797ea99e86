/*
 * Shows an account statement once the user has entered a number of lines and passed a validation
 * screen. The submit button only launches ValidationActivity. On a 1001 result with "success",
 * onActivityResult starts _getHistory and swaps the line-count panel for the results panel. The
 * async task disables the button, sends a GET with the encoded line count, and turns the JSON
 * array of rows into Historique items for a HistoryAdapter, or shows a placeholder when there are
 * none. httpResponse, params and isRequestOk pass data between the task's phases.
 */
package cm.inet.vas.mycb.sofina;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cm.inet.vas.mycb.sofina.activity.MYCBActivity;
import cm.inet.vas.mycb.sofina.adapters.HistoryAdapter;
import cm.inet.vas.mycb.sofina.models.Historique;
import cm.inet.vas.mycb.sofina.network.CBHttpClient;
import cm.inet.vas.mycb.sofina.network.HttpResponse;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryActivity extends MYCBActivity {

    private EditText lines;
    private LinearLayout selectNbLines;
    private RelativeLayout displayHistories;
    /**
     * Written and read across the request task's phases, the same way as in the other request
     * screens.
     */
    private HttpResponse httpResponse;
    private boolean isRequestOk;
    private String params;
    private ListView listView;
    private TextView placeHolder;
    private LinearLayout status;
    private Button submit;
    /**
     * Request code that matches ValidationActivity's result in onActivityResult.
     */
    private final int AUTHORIZATION_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_history));
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        lines = findViewById(R.id.lines);
        selectNbLines = findViewById(R.id.selectNbLines);
        displayHistories = findViewById(R.id.displayHistories);
        status = findViewById(R.id.status);
        // The throwaway ProgressBar exists only to supply its indeterminate drawable. mutate()
        // keeps the colorPrimary tint from changing drawable state shared with other progress
        // bars, and the tinted copy is then set on the progress view.
        ProgressBar progressBar = new ProgressBar(this);
        Drawable mDrawable = progressBar.getIndeterminateDrawable().mutate();
        mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        ((ProgressBar)findViewById(R.id.progress)).setIndeterminateDrawable(mDrawable);

        submit = findViewById(R.id.valider);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The line count is not checked here; an empty field is sent as nblines= once
                // validation succeeds.
                Intent intent = new Intent(HistoryActivity.this, ValidationActivity.class);
                intent.putExtra("action", "HISTORIQUE");
                startActivityForResult(intent, AUTHORIZATION_CODE);
            }
        });

        listView = findViewById(R.id.histories);
        placeHolder = findViewById(R.id.placeholder);
        listView.setVerticalScrollBarEnabled(false);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == AUTHORIZATION_CODE){
            if(resultCode == 1001){
                if (data.getStringExtra("statusCode").equals("success")){
                    _getHistory();
                    // The panels are swapped right after the task starts, without waiting for its
                    // reply.
                    selectNbLines.setVisibility(View.GONE);
                    displayHistories.setVisibility(View.VISIBLE);
                }else {
                    _promptUser(R.string.code_verification_unknown_error);
                }
            }else {
                _promptUser(R.string.code_verification_unknown_error);
            }
        }
    }

    private void _getHistory(){
        new MyCustomAsyncTask(){
            @Override
            protected void onPreExecute() {
                // Disabling the button blocks a second request while this one runs, and
                // onPostExecute re-enables it in every outcome.
                submit.setEnabled(false);
                submit.setText(getResources().getString(R.string.wait_text));
                status.setVisibility(View.VISIBLE);
                httpResponse = null;
                try {
                    // An entered value of 10 gives ?nblines=10, which is appended to "statement".
                    params = "?nblines="+ URLEncoder.encode(lines.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... p) {
                try{
                    // isRequestOk becomes true whenever get returns, even with null; only an
                    // IOException clears it.
                    httpResponse = CBHttpClient.get("statement"+params);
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
                submit.setEnabled(true);
                submit.setText(getResources().getString(R.string.validate));
                status.setVisibility(View.GONE);
                ArrayList<Historique> histories = new ArrayList<>(0);
                // The history container becomes visible before the outcome is checked, so it shows
                // even when an error is prompted.
                findViewById(R.id.history).setVisibility(View.VISIBLE);
                // A null response after an IOException shows the generic error, and a null
                // returned without an exception shows the timeout message.
                if(httpResponse == null && !isRequestOk){
                    _promptUser(R.string.unknown_error);
                }else if(httpResponse == null ){
                    _promptUser(R.string.timeout_error_message);
                }else if(httpResponse.getContent() != null){
                    try {
                        JSONArray historiques = new JSONArray(httpResponse.getContent());
                        // An empty array hides the list and shows the placeholder instead of
                        // setting an empty adapter.
                        if(historiques.length() == 0){
                            listView.setVisibility(View.GONE);
                            placeHolder.setVisibility(View.VISIBLE);
                        }else {
                            // Each row is itself a JSON array, and its elements 2, 4, 0 and 3 go
                            // to Historique in that order. Element 4 is parsed as a float and cast
                            // to int, which drops the fraction toward zero: "1500.75" becomes 1500
                            // and "-12.9" becomes -12. A row that is too short throws
                            // JSONException and shows unknown_error.
                            for(int i=0; i< historiques.length(); i++){
                                JSONArray historique = historiques.getJSONArray(i);
                                histories.add(new Historique(HistoryActivity.this, historique.get(2).toString(),
                                        (int)Float.parseFloat(historique.get(4).toString()), historique.get(0).toString(),
                                        historique.get(3).toString()));
                            }
                            HistoryAdapter adapter = new HistoryAdapter(HistoryActivity.this, histories);
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            placeHolder.setVisibility(View.GONE);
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
