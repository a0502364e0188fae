/*
 * Shows a help screen with three tab-like choices: a quick start image pager, and legends and FAQs
 * lists. Both lists come from one HelpListAdapter built from two item lists. onCreate builds the
 * lists, wires the tab views to displayView and opens on quick start without recording analytics.
 * displayView keeps the chosen tab in viewType, swaps the tab backgrounds and switches between the
 * list and the pager. The toolbar up button, the get started link and back navigation all close
 * the screen with the same slide-out-left exit animation.
 */
package com.lorvavex.singbus.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.HelpListAdapter;
import com.lorvavex.singbus.adapters.QuickStartPagerAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.help.HelpHeader;
import com.lorvavex.singbus.domain.help.HelpItem;
import com.lorvavex.singbus.domain.help.ImageHelpItem;
import com.lorvavex.singbus.domain.help.LinkHelpItem;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends AppCompatActivity {

	/**
	 * VIEW_NONE is the starting value of viewType and matches no real tab, so the first
	 * displayView call always draws something.
	 */
	public static final int VIEW_NONE = -1;

	/**
	 * VIEW_CURRENT is not a tab of its own: it asks displayView to redraw whichever tab is stored
	 * in viewType.
	 */
	public static final int VIEW_CURRENT = 0;

	public static final int VIEW_QUICKSTART = 1;

	public static final int VIEW_LEGENDS = 2;

	public static final int VIEW_FAQS = 3;

	/**
	 * Selected tab.
	 */
	private int viewType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The default night mode is static and process-wide, so turning it off here before
		// super.onCreate makes this screen inflate in light mode. It also applies to AppCompat
		// activities created later in the same process.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		// Passing null instead of savedInstanceState means no saved view state is restored, so the
		// screen is rebuilt from scratch and opens on quick start every time.
		super.onCreate(null);
		setContentView(R.layout.activity_help);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        // The action bar is non-null here only because the toolbar was installed on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Starting from VIEW_NONE lets the displayView(VIEW_QUICKSTART, false) call below get past
		// its equality check.
		this.viewType = VIEW_NONE;

		ListView listView = (ListView) findViewById(R.id.help_list);
		List<HelpItem> helpWhat = createWhatHelp();
		List<HelpItem> helpHow = createHowHelp();
		// The adapter holds both lists; displayView later calls selectView with VIEW_LEGENDS or
		// VIEW_FAQS to choose which list it shows.
		HelpListAdapter adapter = new HelpListAdapter(this, helpWhat, helpHow);
		listView.setAdapter(adapter);

		View quickstartTab = findViewById(R.id.tab_quickstart);
		View legendsTab = findViewById(R.id.tab_legends);
		View faqsTab = findViewById(R.id.tab_faqs);
		quickstartTab.setOnClickListener((view) -> {
			displayView(VIEW_QUICKSTART, true);
		});
		legendsTab.setOnClickListener((view) -> {
			displayView(VIEW_LEGENDS, true);
		});
		faqsTab.setOnClickListener((view) -> {
			displayView(VIEW_FAQS, true);
		});
		
		// The initial tab passes false, so screen views are recorded only when the user taps a
		// tab.
		displayView(VIEW_QUICKSTART, false);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// The two arrays are parallel, eleven entries each: page i shows the i-th mipmap image
		// with the i-th caption string, so adding a page means adding to both arrays at the same
		// index.
		QuickStartPagerAdapter pagerAdapter = new QuickStartPagerAdapter(this, new int[] { 
				R.mipmap.quickstart_01, R.mipmap.quickstart_02, R.mipmap.quickstart_03,
				R.mipmap.quickstart_04, R.mipmap.quickstart_05, R.mipmap.quickstart_06,
				R.mipmap.quickstart_07, R.mipmap.quickstart_08, R.mipmap.quickstart_09,
				R.mipmap.quickstart_10, R.mipmap.quickstart_11 }, new int[] {
						R.string.quickstart_01, R.string.quickstart_02, R.string.quickstart_03,
						R.string.quickstart_04, R.string.quickstart_05, R.string.quickstart_06,
						R.string.quickstart_07, R.string.quickstart_08, R.string.quickstart_09,
						R.string.quickstart_10, R.string.quickstart_11 });
		pager.setAdapter(pagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.pagination_indicator);
		// One indicator tab is created per pager page, and the true argument keeps the indicator
		// in step if the adapter's data changes.
		tabLayout.setupWithViewPager(pager, true);

		View leftNav = findViewById(R.id.left_nav);
		leftNav.setOnClickListener((view) -> {
			// Each arrow tap moves the pager one page in that direction from the current page.
			pager.arrowScroll(View.FOCUS_LEFT);
		});

		View rightNav = findViewById(R.id.right_nav);
		rightNav.setOnClickListener((view) -> {
			pager.arrowScroll(View.FOCUS_RIGHT);
		});

		findViewById(R.id.get_started_link).setOnClickListener((view) -> {
			// The transition is overridden right after finish: 0 means the activity underneath
			// gets no enter animation, while this one slides out to the left.
			finish();
			overridePendingTransition(0, R.anim.slide_out_left);
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// The toolbar up arrow closes the screen the same way as the get started link.
		if (itemId == android.R.id.home) {
			finish();
			overridePendingTransition(0, R.anim.slide_out_left);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity, and the override that follows replaces the
		// default exit animation.
		overridePendingTransition(0, R.anim.slide_out_left);
	}

	/**
	 * Displays the next "tab" in the help page.
	 * 
	 * @param next
	 *            The next "tab" to display.
	 * @param trackAnalytics
	 *            <code>true</code> to track this change in view.
	 */
	public void displayView(int next, boolean trackAnalytics) {
		// Returns early when the requested tab is already showing, so a repeated tap neither
		// redraws nor records another screen view.
		int prev = this.viewType;

		if (prev == next)
			return;

		// VIEW_CURRENT leaves viewType unchanged and reuses it: with viewType 2, next becomes 2
		// and the legends branch runs again. If viewType is still VIEW_NONE, next becomes -1, the
		// default branch draws quick start, and viewType stays VIEW_NONE.
		if (next == VIEW_CURRENT) {
			next = prev;
		} else {
			this.viewType = next;
		}

		/* now display the view accordingly */
		View quickstart = findViewById(R.id.tab_quickstart);
		View legends = findViewById(R.id.tab_legends);
		View faqs = findViewById(R.id.tab_faqs);
		ListView helpListView = (ListView) findViewById(R.id.help_list);
		View pagerContainer = findViewById(R.id.pager_container);

		// This cast relies on the HelpListAdapter that onCreate set on help_list.
		final HelpListAdapter adapter = (HelpListAdapter) helpListView.getAdapter();

		switch (next) {
		case VIEW_FAQS:
			quickstart.setBackgroundResource(R.drawable.background_tab);
			legends.setBackgroundResource(R.drawable.background_tab);
			faqs.setBackgroundResource(R.drawable.background_tab_selected);

			// The adapter switches to the FAQ items before the list is made visible.
			adapter.selectView(VIEW_FAQS);
			helpListView.setVisibility(View.VISIBLE);
			pagerContainer.setVisibility(View.GONE);
			helpListView.invalidate();
			// Scrolling back to the top is posted so it runs after the list has handled the new
			// contents. Any exception is reported to analytics and does not crash the screen.
			helpListView.post(() -> {
				try {
					helpListView.setSelectionAfterHeaderView();
				} catch (Exception e) {
					Analytics.trackException(e);
				}
			});

			if (trackAnalytics)
				Analytics.trackScreenView(this, "Help/FAQs");
			break;
		case VIEW_LEGENDS:
			quickstart.setBackgroundResource(R.drawable.background_tab);
			legends.setBackgroundResource(R.drawable.background_tab_selected);
			faqs.setBackgroundResource(R.drawable.background_tab);

			// Same steps as the FAQs branch, but with the legend items and the legends tab
			// highlighted.
			adapter.selectView(VIEW_LEGENDS);
			helpListView.setVisibility(View.VISIBLE);
			pagerContainer.setVisibility(View.GONE);
			helpListView.invalidate();
			helpListView.post(() -> {
				try {
					helpListView.setSelectionAfterHeaderView();
				} catch (Exception e) {
					Analytics.trackException(e);
				}
			});

			if (trackAnalytics)
				Analytics.trackScreenView(this, "Help/Legends");
			break;
		case VIEW_QUICKSTART:
		// Any value other than FAQs or legends, including -1 reached through VIEW_CURRENT, shows
		// the pager. The adapter's selection is left as it was, because the list is hidden.
		default:
			quickstart.setBackgroundResource(R.drawable.background_tab_selected);
			legends.setBackgroundResource(R.drawable.background_tab);
			faqs.setBackgroundResource(R.drawable.background_tab);

			helpListView.setVisibility(View.GONE);
			pagerContainer.setVisibility(View.VISIBLE);

			if (trackAnalytics)
				Analytics.trackScreenView(this, "Help/Quick Start");
			break;
		}
	}

	/**
	 * Builds the legend list in display order. Each HelpHeader starts a section, and each
	 * ImageHelpItem pairs a caption string with an icon resource.
	 */
	private List<HelpItem> createWhatHelp() {
		List<HelpItem> items = new ArrayList<>();
		items.add(new HelpHeader(this, getString(R.string.help_bus_arrival_indicator)));
		items.add(new ImageHelpItem(this, getString(R.string.help_bus_arr_within_half_min), R.mipmap.arr_italic));
		items.add(new ImageHelpItem(this, getString(R.string.help_bus_arr_within_a_min), R.mipmap.arr_normal));
		items.add(
				new ImageHelpItem(this, getString(R.string.help_seats_available), R.mipmap.color_indicator_green));
		items.add(new ImageHelpItem(this, getString(R.string.help_standing_available),
				R.mipmap.color_indicator_orange));
		items.add(new ImageHelpItem(this, getString(R.string.help_limited_standing), R.mipmap.color_indicator_red));
		items.add(
				new ImageHelpItem(this, getString(R.string.help_single_deck), R.mipmap.veh_type_single_deck));
		items.add(
				new ImageHelpItem(this, getString(R.string.help_double_deck), R.mipmap.veh_type_double_deck));
		items.add(new ImageHelpItem(this, getString(R.string.help_bendy), R.mipmap.veh_type_bendy));
		items.add(new ImageHelpItem(this, getString(R.string.help_non_wab), R.mipmap.no_wheelchair_white));
		
		// The scheduled-timing legend is included only if the preference is on when onCreate
		// builds the list, and the list is built just once.
		if (Preferences.isDenoteScheduledTimings(this))
			items.add(new ImageHelpItem(this, getString(R.string.legend_scheduled), R.mipmap.clock_white));

		items.add(new HelpHeader(this, getString(R.string.help_map_indicator)));
		items.add(new ImageHelpItem(this, getString(R.string.help_bus_stop), R.mipmap.bus_stop_shadow));
		items.add(new ImageHelpItem(this, getString(R.string.help_next_bus_or_bus_on_ride),
				R.mipmap.bus_shadow));
		items.add(new ImageHelpItem(this, getString(R.string.help_your_location), R.mipmap.people_shadow));
		items.add(new HelpHeader(this, getString(R.string.help_icons)));
		items.add(new ImageHelpItem(this, getString(R.string.help_navigation_menu), R.drawable.menu));
		items.add(new ImageHelpItem(this, getString(R.string.help_exit), R.drawable.button_close));
		items.add(new ImageHelpItem(this, getString(R.string.help_preferences), R.drawable.icon_settings));
		items.add(new ImageHelpItem(this, getString(R.string.help_help), R.drawable.icon_help));
		items.add(new ImageHelpItem(this, getString(R.string.help_about), R.drawable.icon_about));
		items.add(
				new ImageHelpItem(this, getString(R.string.help_bus_arrival_info), R.mipmap.icon_arrival));
		items.add(new ImageHelpItem(this, getString(R.string.help_bus_location_info),
				R.mipmap.icon_location));
		items.add(new ImageHelpItem(this, getString(R.string.help_bus_schedule_info),
				R.mipmap.icon_schedule));
		items.add(new ImageHelpItem(this, getString(R.string.help_bus_route_info), R.mipmap.icon_route));
		items.add(new ImageHelpItem(this, getString(R.string.help_alarm), R.mipmap.icon_alarm));
		items.add(new HelpHeader(this, getString(R.string.help_buttons)));
		items.add(new ImageHelpItem(this,
				getString(R.string.help_favorite_bus_stop_service_selected), R.drawable.favorite));
		items.add(new ImageHelpItem(this,
				getString(R.string.help_favorite_bus_stop_service_unselected), R.drawable.no_favorite));
		items.add(new ImageHelpItem(this, getString(R.string.help_locate_button), R.drawable.button_locate));
		items.add(new ImageHelpItem(this, getString(R.string.help_track_nearest_bus_stop_enabled),
				R.mipmap.autolocate_enabled));
		items.add(new ImageHelpItem(this, getString(R.string.help_track_nearest_bus_stop_disabled),
				R.mipmap.autolocate_disabled));
		items.add(new ImageHelpItem(this, getString(R.string.help_refresh_bus_arrival_timings),
				R.drawable.button_refresh));
		items.add(new ImageHelpItem(this, getString(R.string.help_more_options), R.drawable.button_more));
		items.add(new ImageHelpItem(this, getString(R.string.help_view_arr_list), R.drawable.button_view_list));
		items.add(new ImageHelpItem(this, getString(R.string.help_view_arr_queue),
				R.drawable.button_view_queue));
		items.add(new ImageHelpItem(this, getString(R.string.help_show_selected_services),
				R.drawable.button_hide));
		items.add(new ImageHelpItem(this, getString(R.string.help_show_all_services),
				R.drawable.button_show));
		items.add(
				new ImageHelpItem(this, getString(R.string.help_road_index), R.drawable.button_road_index));
		items.add(new ImageHelpItem(this, getString(R.string.help_bus_arrival_screen),
				R.drawable.button_arrival));
		items.add(new ImageHelpItem(this, getString(R.string.help_expand), R.drawable.button_expand));
		items.add(new ImageHelpItem(this, getString(R.string.help_collapse), R.drawable.button_collapse));
		items.add(new ImageHelpItem(this, getString(R.string.help_add), R.drawable.button_add));
		items.add(new ImageHelpItem(this, getString(R.string.help_edit), R.drawable.button_edit));
		return items;
	}

	/**
	 * Builds the FAQ list in display order: each HelpHeader groups LinkHelpItem rows, and each row
	 * pairs a question string with its link string.
	 */
	private List<HelpItem> createHowHelp() {
		List<HelpItem> items = new ArrayList<>();
		items.add(new HelpHeader(this, getString(R.string.help_bus_arrival)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_select_bus_stop),
				getString(R.string.faq_link_select_bus_stop)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_add_favorite),
				getString(R.string.faq_link_add_favorite)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_filter_bus_services),
				getString(R.string.faq_link_filter_bus_services)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_arr_info),
				getString(R.string.faq_link_arr_info)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_queue_view),
				getString(R.string.faq_link_queue_view)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_nearest_stop_accuracy),
				getString(R.string.faq_link_nearest_stop_accuracy)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_road_index),
				getString(R.string.faq_link_road_index)));
		items.add(new HelpHeader(this, getString(R.string.help_alerts)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_board_alert),
				getString(R.string.faq_link_board_alert)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_alight_alert),
				getString(R.string.faq_link_alight_alert)));

		// This extra entry is added only on devices from one manufacturer, matched without regard
		// to case. Calling equalsIgnoreCase on the literal also gives false rather than failing if
		// MANUFACTURER were null.
		if ("huawei".equalsIgnoreCase(Build.MANUFACTURER))
			items.add(new LinkHelpItem(this,
					getString(R.string.faq_turn_off_auto_manage_app_launch),
					getString(R.string.faq_link_turn_off_auto_manage_app_launch)));

		items.add(new HelpHeader(this, getString(R.string.help_journeys)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_journeys),
				getString(R.string.faq_link_journeys)));
		items.add(new HelpHeader(this, getString(R.string.help_bus_guide)));
		items.add(new LinkHelpItem(this, getString(R.string.faq_use_bus_guide),
				getString(R.string.faq_link_use_bus_guide)));
		return items;
	}
}
