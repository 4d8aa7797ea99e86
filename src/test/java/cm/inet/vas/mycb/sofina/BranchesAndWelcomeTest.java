/*
 * Checks two screens under Robolectric. After a login, the branches-and-ATMs screen must show two
 * tabs whose pages each list the three agencies the stub server returns. The welcome page must
 * show a logo and the app name.
 */
package cm.inet.vas.mycb.sofina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BranchesAndWelcomeTest extends AppTest {

    @Test
    public void eachTabListsTheAgenciesOfTheServer() {
        submitLogin("677000001", "1234");
        BranchesAndAtmsActivity screen = Robolectric.buildActivity(BranchesAndAtmsActivity.class).setup().get();
        // idle runs the pending work before anything is read, so the pages already hold their
        // lists.
        idle();
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.activity_main_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(screen.getString(R.string.branches), tabs.getTabAt(0).getText().toString());
        assertEquals(screen.getString(R.string.atms), tabs.getTabAt(1).getText().toString());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.activity_main_viewpager);
        assertEquals(2, pager.getChildCount());
        for (int page = 0; page < 2; page++) {
            ListView list = (ListView) pager.getChildAt(page).findViewById(R.id.locations);
            assertEquals(3, list.getAdapter().getCount());
            // Row 1 is the second agency, and both pages must show the same name and address at
            // that position.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("Agence Akwa", ((TextView) row.findViewById(R.id.agence_name)).getText().toString());
            assertEquals("Boulevard de la Liberte, Douala",
                    ((TextView) row.findViewById(R.id.position)).getText().toString());
        }
    }

    @Test
    public void theWelcomePageShowsTheNameAndLogo() {
        WelcomePageFakeActivity screen = Robolectric.buildActivity(WelcomePageFakeActivity.class).setup().get();
        // The layout's root is the first child of the content frame; its first child must be the
        // logo image and its second the app name text.
        ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((ImageView) page.getChildAt(0)).getDrawable());
        assertEquals(screen.getString(R.string.app_name), ((TextView) page.getChildAt(1)).getText().toString());
    }
}
