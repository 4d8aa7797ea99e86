/*
 * Shows a view pager of fragments from BranchesPagerAdapter, with a tab strip bound to it.
 * onCreate inflates the layout, builds an HTTP client from the application context, then looks up
 * the views and wires the pager. The activity is its own logout listener: the logout timer is
 * started in onStart and again on each user interaction, and doLogout ends the process.
 */
package cm.inet.vas.mycb.sofina;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import cm.inet.vas.mycb.sofina.adapters.BranchesPagerAdapter;
import cm.inet.vas.mycb.sofina.config.ApiConfig;
import cm.inet.vas.mycb.sofina.Helpers.LogOutTimerUtil;
import cm.inet.vas.mycb.sofina.Helpers.TrustAllCertificates;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONArray;

/**
 * Screen with a tabbed pager of branches and ATMs. It implements doLogout from
 * LogOutTimerUtil.LogOutListener.
 */
public class BranchesAndAtmsActivity extends AppCompatActivity implements LogOutTimerUtil.LogOutListener {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private LinearLayout statusLayout;
    private Toolbar toolbar;

    private OkHttpClient apiClient;
    private String clientId = ApiConfig.getClientId();
    private String baseUrl = ApiConfig.getBaseUrl();

    private JSONArray branches = null;

    private void initViews() {
        this.toolbar    = findViewById(R.id.toolbar_map);
        this.statusLayout = this.findViewById(R.id.status);
    }

    private void initViewPager() {
        final ViewPager viewPager = findViewById(R.id.activity_main_viewpager);
        final BranchesPagerAdapter adapter = new BranchesPagerAdapter(this.getSupportFragmentManager(), getApplicationContext());
        viewPager.setAdapter(adapter);
        final TabLayout tabs = findViewById(R.id.activity_main_tabs);
        // setupWithViewPager builds the tabs from the adapter's page titles and keeps tab taps and
        // page swipes in step, so it has to run after setAdapter.
        tabs.setupWithViewPager(viewPager);
        // Fixed mode shows every tab at once with shared width, not as a scrolling strip.
        tabs.setTabMode(TabLayout.MODE_FIXED);
    }

    // Restarts MainActivity as a new task, then closes every activity and ends the process.
    @Override
    public void doLogout() {
        Intent intent = new Intent(BranchesAndAtmsActivity.this, MainActivity.class);
        // CLEAR_TOP drops any activities stacked above an existing MainActivity, and NEW_TASK lets
        // it start outside this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        moveTaskToBack(true);
        BranchesAndAtmsActivity.this.finishAffinity();
        System.exit(0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews and initViewPager, or their findViewById calls
        // return null.
        setContentView(R.layout.activity_branches_and_atms);

        this.apiClient = TrustAllCertificates.getOkHttpClientWithCookie(getApplicationContext());

        this.initViews();
        this.initViewPager();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
        LogOutTimerUtil.startLogoutTimer(this, this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Android calls this for each touch, key or trackball event dispatched to the activity, so
        // every interaction calls startLogoutTimer again.
        LogOutTimerUtil.startLogoutTimer(BranchesAndAtmsActivity.this, this);
    }

}
