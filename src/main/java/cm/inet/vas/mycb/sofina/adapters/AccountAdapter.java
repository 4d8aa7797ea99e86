/*
 * Lists the user's accounts and, on a tap, makes the chosen one active. getView binds each
 * Compte's number and title and attaches a listener that calls _setActiveAccount. With exactly one
 * account that call only goes back; otherwise a background GET to "setAccount" asks the server to
 * switch. On an "ok" reply the account is stored in AccountSingleton and the screen either goes
 * back or opens MainActivity. The context must be an Activity whose layout holds the status panel
 * and the progress bar that the constructor looks up.
 */
package cm.inet.vas.mycb.sofina.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cm.inet.vas.mycb.sofina.MainActivity;
import cm.inet.vas.mycb.sofina.R;
import cm.inet.vas.mycb.sofina.models.AccountSingleton;
import cm.inet.vas.mycb.sofina.models.Compte;
import cm.inet.vas.mycb.sofina.network.CBHttpClient;
import cm.inet.vas.mycb.sofina.network.HttpResponse;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Compte> comptes;

    private LayoutInflater layoutInflater;

    /**
     * Panel in the host activity, shown while a setAccount request runs and hidden when it ends.
     */
    private LinearLayout status;

    /**
     * Shared by doInBackground and onPostExecute of the current request and reset to null before
     * each request.
     */
    private HttpResponse httpResponse;

    public AccountAdapter(Context context, ArrayList<Compte> comptes) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.comptes = comptes;

        // The cast needs an Activity context, because the adapter reaches into that activity's
        // layout for status and progress.
        Activity activity = (Activity) context;
        status = activity.findViewById(R.id.status);

        // The spinner drawable is mutated before tinting so the colorPrimary filter changes this
        // copy and not the drawable shared by other ProgressBars.
        Drawable drawable = new ProgressBar(context).getIndeterminateDrawable().mutate();
        drawable.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        ((ProgressBar) activity.findViewById(R.id.progress)).setIndeterminateDrawable(drawable);
    }

    @Override
    public int getCount() {
        return comptes.size();
    }

    @Override
    public Object getItem(int position) {
        return comptes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not account identifiers, so they change if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        AccountViewHolder holder;

        // Rows are inflated once and reused, with the holder stored as the view tag; the child
        // views are still looked up on every bind.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.account_item_layout, null);
            holder = new AccountViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (AccountViewHolder) convertView.getTag();
        }

        holder.intitule = comptes.get(position).getIntitule();

        holder.tv_accountno = convertView.findViewById(R.id.account);
        holder.tv_accountno.setText(comptes.get(position).getAccountno());

        holder.tv_intitule = convertView.findViewById(R.id.intitule);
        holder.tv_intitule.setText(comptes.get(position).getIntitule());

        holder.accountElement = convertView.findViewById(R.id.button);
        // The listener is replaced on every bind, so a recycled row always acts on the account at
        // its current position.
        holder.accountElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                _setActiveAccount(comptes.get(position));
            }
        });

        return convertView;
    }

    private void _setActiveAccount(final Compte account){

        // With one account there is nothing to switch to, so no request is made and the activity
        // simply goes back.
        if(comptes.size() == 1){

            // un seul compte
            ((Activity)context).onBackPressed();
        }
        else{
            new MyCustomAsyncTask(){
                @Override
                protected void onPreExecute() {

                    status.setVisibility(View.VISIBLE);
                    httpResponse = null;
                }

                @Override
                protected Void doInBackground(Void... params) {

                    try {
                        // The account number is URL-encoded into the query string before the GET.
                        String query = "?accountNumber="+ URLEncoder.encode(account.getAccountno(), "UTF-8");
                        httpResponse = CBHttpClient.get("setAccount"+query);
                    } catch (IOException e) {
                        e.printStackTrace();
                        httpResponse = null;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    status.setVisibility(View.GONE);


                    // A null response, from an IOException or from a null return, is reported with
                    // the timeout message.
                    if(httpResponse == null){
                        // Request failed
                        _promptUser(context.getResources().getString(R.string.timeout_error_message));
                    }
                    else if( ! httpResponse.getContent().isEmpty()) {

                        try {
                            JSONArray res = new JSONArray(httpResponse.getContent());

                            // Only "ok" as the first element counts as success; "error" gets its
                            // own message and any other value gets the unknown error.
                            if (res.get(0).equals("ok")) {
                                AccountSingleton.setSavedAccount(account);

                                Activity activity = (Activity)context;
                                // A true "state" extra on the launching intent sends the user
                                // back; otherwise MainActivity is started and this activity
                                // finished so it does not stay in the back stack.
                                if(activity.getIntent().hasExtra("state") && activity.getIntent().getBooleanExtra("state", true )){
                                    activity.onBackPressed();
                                }
                                else {
                                    Intent intent = new Intent(context, MainActivity.class);
                                    context.startActivity(intent);
                                    activity.finish();
                                }
                            } else if (res.get(0).equals("error")) {
                                // Server refused to set the account
                                _promptUser(context.getResources().getString(R.string.set_account_failed));
                            } else {
                                // Unrecognized response
                                _promptUser(context.getResources().getString(R.string.unknown_error));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unrecognized response
                            _promptUser(context.getResources().getString(R.string.unknown_error));
                        }
                    }
                    else{
                        // Unknown error
                        _promptUser(context.getResources().getString(R.string.unknown_error));
                    }
                }
            }.execute((Void[]) null);
        }
    }

    private static class AccountViewHolder {
        TextView tv_accountno;
        TextView tv_intitule;
        LinearLayout accountElement;
        String intitule;
    }

    private void _promptUser(String text){
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
