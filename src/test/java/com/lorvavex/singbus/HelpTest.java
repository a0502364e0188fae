/*
 * Robolectric tests that reach the help screen the way a user does and check its three tabs.
 * openHelp() launches the main activity, clicks the help entry in the drawer menu's last row, and
 * starts HelpActivity with the intent the main activity recorded. The quick-start test walks an
 * 11-page pager with its indicator, arrows and closing link. The other tests switch to the legends
 * or FAQ tab and read the list rows through rows(), which builds each row from the adapter. One
 * test clicks a FAQ row and checks the view intent it starts; another turns off scheduled-timing
 * denotation and checks that its legend row is gone.
 */
package com.lorvavex.singbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorvavex.singbus.activities.HelpActivity;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.domain.preference.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 10 of issue 9: the help screen, opened from the drawer footer of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Rule
    public final Harness.NewInstall newInstall = new Harness.NewInstall();
    private final Context app = Harness.app();

    @Before
    public void setUp() {
        // Runs before each test, so every launch finds the same stored previous major version.
        Preferences.setPreviousInstalledMajorVersion(app, 65);
    }

    @Test
    public void quickStartPagesWithIndicatorArrowsAndGetStartedLink() {
        HelpActivity help = openHelp();
        ViewPager pager = help.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, help.findViewById(R.id.pager_container).getVisibility());
        // The pager and the indicator are checked separately; the indicator needs one tab per
        // page, so both counts must be 11.
        assertEquals(11, pager.getAdapter().getCount());
        assertEquals(11, ((TabLayout) help.findViewById(R.id.pagination_indicator)).getTabCount());
        assertTrue(Harness.texts(pager).contains(app.getString(R.string.quickstart_01)));

        // The right arrow moves from page 0 to 1, and the indicator's selected tab must follow.
        // The left arrow then returns to page 0.
        help.findViewById(R.id.right_nav).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, ((TabLayout) help.findViewById(R.id.pagination_indicator)).getSelectedTabPosition());
        help.findViewById(R.id.left_nav).performClick();
        assertEquals(0, pager.getCurrentItem());

        // The link closes the help screen, which shows as isFinishing() right after the click.
        help.findViewById(R.id.get_started_link).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void legendsAndFaqsListsWhoseRowOpensItsLink() {
        HelpActivity help = openHelp();
        help.findViewById(R.id.tab_legends).performClick();
        // The legends tab hides the whole pager container; rows() also checks that the list has
        // become visible in its place.
        assertEquals(View.GONE, help.findViewById(R.id.pager_container).getVisibility());
        assertTrue(rows(help).contains(app.getString(R.string.legend_scheduled)));

        help.findViewById(R.id.tab_faqs).performClick();
        List<String> faqs = rows(help);
        assertEquals(app.getString(R.string.help_bus_arrival), faqs.get(0));
        assertEquals(app.getString(R.string.faq_select_bus_stop), faqs.get(1));
        ListView list = help.findViewById(R.id.help_list);
        // The adapter builds a fresh view for position 1, the select-bus-stop FAQ, and its panel
        // is clicked. The link shows up as the next started activity rather than being resolved.
        list.getAdapter().getView(1, null, list).findViewById(R.id.panel).performClick();
        Intent link = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.faq_link_select_bus_stop), link.getDataString());
    }

    @Test
    public void scheduledTimingLegendOnlyWhileDenoted() {
        // Set before help opens, so the legends list is built with the preference already off.
        Preferences.setDenoteScheduledTimings(app, false);
        HelpActivity help = openHelp();
        help.findViewById(R.id.tab_legends).performClick();
        assertFalse(rows(help).contains(app.getString(R.string.legend_scheduled)));
    }

    /** Launches the app and opens help through the drawer footer, as the user does. */
    private HelpActivity openHelp() {
        SingBusActivity main = Harness.launch(Harness.intent(null)).get();
        ListView menu = main.findViewById(R.id.navigation_menu);
        // The help button sits in the drawer menu's last row, which is built through getView(count
        // - 1) instead of being looked up among the visible children.
        menu.getAdapter().getView(menu.getAdapter().getCount() - 1, null, menu).findViewById(R.id.help).performClick();
        // Under Robolectric the main activity only records the intent it starts; Harness.start
        // launches HelpActivity with that same intent.
        return Harness.start(HelpActivity.class, shadowOf(main).getNextStartedActivity()).get();
    }

    /** The descriptions of the rows the help list shows. */
    private static List<String> rows(HelpActivity help) {
        ListView list = help.findViewById(R.id.help_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Each row comes from adapter.getView rather than from the list's children, so rows
        // scrolled out of view are read too, in adapter order.
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.description)).getText().toString());
        }
        return rows;
    }
}
