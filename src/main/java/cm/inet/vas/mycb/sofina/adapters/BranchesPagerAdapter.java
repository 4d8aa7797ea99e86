/*
 * Serves a two-page pager whose pages are both LocationsFragment; the position only picks the
 * title. Each fragment, once its view is created, fetches GetAgencies in the background through
 * CBHttpClient, keeps the result in its own fields, and on the UI thread turns the JSON rows into
 * a name and position list, showing a placeholder when it is empty and a toast when the call or
 * parsing fails.
 */
package cm.inet.vas.mycb.sofina.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cm.inet.vas.mycb.sofina.R;
import cm.inet.vas.mycb.sofina.models.Agence;
import cm.inet.vas.mycb.sofina.network.CBHttpClient;
import cm.inet.vas.mycb.sofina.network.HttpResponse;
import cm.inet.vas.mycb.sofina.utils.MyCustomAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Two pages, branches then ATMs, each listing the agencies the server knows (GetAgencies).
 */
public class BranchesPagerAdapter extends FragmentPagerAdapter {

    private Context context;

    public BranchesPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // No arguments are passed, so both pages load and show the same GetAgencies list.
        return new LocationsFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(position == 0 ? R.string.branches : R.string.atms);
    }

    public static class LocationsFragment extends Fragment {

        /**
         * Written by doInBackground and read by onPostExecute, which AsyncTask runs after it, so
         * no locking is needed.
         */
        private HttpResponse httpResponse;
        private boolean isRequestOk;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_locations, container, false);
            _loadLocations(view.findViewById(R.id.locations),
                    view.findViewById(R.id.placeholder), view.findViewById(R.id.status));
            return view;
        }

        private void _loadLocations(final ListView listView, final TextView placeHolder, final View status) {
            new MyCustomAsyncTask() {
                @Override
                protected void onPreExecute() {
                    status.setVisibility(View.VISIBLE);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // CBHttpClient.get returns null when the server does not answer in time,
                        // so isRequestOk true with a null response means a timeout; an IOException
                        // leaves it false.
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
                    // The fragment may have been detached while the call ran; without an activity
                    // there is nothing to show or toast on.
                    if (getActivity() == null) {
                        return;
                    }
                    status.setVisibility(View.GONE);
                    List<Map<String, String>> rows = new ArrayList<>();
                    try {
                        // Returning here skips setAdapter, so the list and placeholder keep
                        // whatever they showed before.
                        if (httpResponse == null) {
                            _promptUser(isRequestOk ? R.string.timeout_error_message : R.string.unknown_error);
                            return;
                        }
                        JSONArray agencies = new JSONArray(httpResponse.getContent());
                        for (int i = 0; i < agencies.length(); i++) {
                            // Each agency is an array of code, name, position in that order, which
                            // Agence takes as name, code, position: a row ["X","Y","Z"] gives name
                            // Y at position Z.
                            JSONArray row = agencies.getJSONArray(i);
                            Agence agence = new Agence(row.get(1).toString(), row.get(0).toString(),
                                    row.get(2).toString());
                            Map<String, String> item = new HashMap<>();
                            item.put("name", agence.getName());
                            item.put("position", agence.getPosition());
                            rows.add(item);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        _promptUser(R.string.unknown_error);
                    }
                    // The key order matches the view ids: name fills agence_name and position
                    // fills position.
                    listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.agency_item_layout,
                            new String[]{"name", "position"}, new int[]{R.id.agence_name, R.id.position}));
                    placeHolder.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }.execute((Void[]) null);
        }

        private void _promptUser(int textResourceId) {
            Toast.makeText(getActivity(), getResources().getString(textResourceId), Toast.LENGTH_LONG).show();
        }
    }
}
