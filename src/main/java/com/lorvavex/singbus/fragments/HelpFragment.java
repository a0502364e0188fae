/*
 * Shows a help screen with three tabs: a paged quick-start walkthrough and two lists, one of image
 * legends and one of FAQ links. onCreateView inflates the layout and builds both item lists into
 * one HelpListAdapter. It also wires the tab, menu, arrow and get-started clicks, then calls
 * displayView to show the quick-start tab. displayView switches tabs: it restyles the three tab
 * backgrounds, shows either the list or the pager container, tells the adapter which tab is
 * selected and can record a screen view. The viewType field, reset to VIEW_NONE in onCreate,
 * remembers the current tab so a repeated selection of the same tab is ignored.
 */
package com.lorvavex.singbus.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.HelpListAdapter;
import com.lorvavex.singbus.adapters.QuickStartPagerAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.help.HelpHeader;
import com.lorvavex.singbus.domain.help.HelpItem;
import com.lorvavex.singbus.domain.help.ImageHelpItem;
import com.lorvavex.singbus.domain.help.LinkHelpItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends AppFragment {
    /**
     * Tab identifiers passed to displayView; VIEW_NONE means no tab has been shown yet, and
     * VIEW_CURRENT asks displayView to redraw whichever tab is stored in viewType without changing
     * it.
     */
    public static final int VIEW_NONE = -1;
    public static final int VIEW_CURRENT = 0;
    public static final int VIEW_QUICKSTART = 1;
    public static final int VIEW_LEGENDS = 2;
    public static final int VIEW_FAQS = 3;

    /**
     * Last tab applied by displayView; it is never set to VIEW_CURRENT, because that value is
     * resolved to the stored tab instead of being saved.
     */
    private int viewType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting from VIEW_NONE lets the first displayView call in onCreateView pass the
        // same-tab check, so the quick-start tab is actually drawn.
        viewType = VIEW_NONE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_help, container, false);
        // The cast assumes the host activity is a SingBusActivity; the menu and get-started click
        // handlers below call its openNavigationMenu and displayFragment.
        final SingBusActivity activity = (SingBusActivity) getActivity();

        // One adapter receives both the legend list and the FAQ list; displayView later reads it
        // back from this list view and calls selectView on it, so the list view keeps this single
        // adapter across tab switches.
        ListView lv = (ListView) view.findViewById(R.id.help_list);
        // Create the adapter to convert the array to views
        HelpListAdapter adapter = new HelpListAdapter(this, createWhatHelp(), createHowHelp());
        // Attach the adapter to a ListView

        lv.setAdapter(adapter);

        ImageButton menuBtn = (ImageButton) view.findViewById(R.id.menu_button);

        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openNavigationMenu();
            }
        });

        // Tabs

        View tabQuickStart = view.findViewById(R.id.tab_quickstart);
        View tabLegends = view.findViewById(R.id.tab_legends);
        View tabFaqs = view.findViewById(R.id.tab_faqs);
        // Each tab handler passes the root view captured here and trackPage true, so user taps are
        // recorded as screen views while the initial call below is not.
        final HelpFragment fragment = this;
        tabQuickStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.displayView(VIEW_QUICKSTART, view, true);
            }
        });
        tabLegends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.displayView(VIEW_LEGENDS, view, true);
            }
        });
        tabFaqs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.displayView(VIEW_FAQS, view, true);
            }
        });

        // Runs after the tab listeners are set and before the pager is built; trackPage is false,
        // so opening the fragment records no screen view from here.
        displayView(VIEW_QUICKSTART, view, false);

        // Indicators
        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // The image and string arrays are handed to the pager adapter together, and each holds
        // eleven entries in the same numbered order, so adding a page means extending both.
        final int[] images = new int[] { R.mipmap.quickstart_01, R.mipmap.quickstart_02, R.mipmap.quickstart_03, R.mipmap.quickstart_04,
                                         R.mipmap.quickstart_05, R.mipmap.quickstart_06, R.mipmap.quickstart_07, R.mipmap.quickstart_08,
                                         R.mipmap.quickstart_09, R.mipmap.quickstart_10, R.mipmap.quickstart_11 };
        final int[] quickstarts = new int[] { R.string.quickstart_01, R.string.quickstart_02, R.string.quickstart_03,
                                              R.string.quickstart_04, R.string.quickstart_05, R.string.quickstart_06,
                                              R.string.quickstart_07, R.string.quickstart_08, R.string.quickstart_09,
                                              R.string.quickstart_10, R.string.quickstart_11 };
        final QuickStartPagerAdapter pagerAdapter = new QuickStartPagerAdapter(getContext(), images, quickstarts);
        pager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.pagination_indicator);
        // Passing true lets the indicator rebuild its dots when the pager's adapter data changes.
        tabLayout.setupWithViewPager(pager, true);

        // navigation - select left
        view.findViewById(R.id.left_nav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // arrowScroll first tries to move focus within the page and otherwise pages left;
                // on the first page there is nothing further to the left.
                pager.arrowScroll(View.FOCUS_LEFT);
            }
        });
        // navigation - select right
        view.findViewById(R.id.right_nav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.arrowScroll(View.FOCUS_RIGHT);
            }
        });
        // get started link
        view.findViewById(R.id.get_started_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the activity captured when the view was created, not a fresh getActivity()
                // lookup at click time.
                activity.displayFragment(SingBusActivity.FRAGMENT_BUS_ARRIVAL, true);
            }
        });

        return view;
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    @Override
    protected void onHidden() {
        super.onHidden();
    }

    /**
     * Switches the visible tab. A null view falls back to getView(), and if that is also null (no
     * view yet, or already destroyed) nothing happens. A request for the tab already stored
     * returns early, VIEW_CURRENT redraws the stored tab without saving anything, and any other
     * value is saved. For example, with viewType at VIEW_LEGENDS, displayView(VIEW_CURRENT, null,
     * false) resolves to VIEW_LEGENDS and restyles the legends tab, while
     * displayView(VIEW_LEGENDS, null, true) returns at once.
     */
    public void displayView(int viewType, View view, boolean trackPage) {
        if (view == null) {
            view = getView();
        }

        if (view == null) {
            return;
        } else if (this.viewType == viewType) {
            return;
        } else if (viewType == VIEW_CURRENT) {
            viewType = this.viewType;
        } else {
            this.viewType = viewType;
        }

        View tabQuickStart = view.findViewById(R.id.tab_quickstart);
        View tabLegends = view.findViewById(R.id.tab_legends);
        View tabFaqs = view.findViewById(R.id.tab_faqs);
        final ListView lv = (ListView) view.findViewById(R.id.help_list);
        View quickStart = view.findViewById(R.id.pager_container);

        // Requires the list view to still hold the HelpListAdapter set in onCreateView; the cast
        // fails otherwise.
        final HelpListAdapter adapter = (HelpListAdapter) lv.getAdapter();

        // Each branch gives exactly one tab the selected background and shows either the list or
        // the quick-start pager container, never both.
        if (viewType == VIEW_FAQS) {
            tabQuickStart.setBackgroundResource(R.drawable.background_tab);
            tabLegends.setBackgroundResource(R.drawable.background_tab);
            tabFaqs.setBackgroundResource(R.drawable.background_tab_selected);

            // The adapter already holds both lists from onCreateView, so switching tabs only
            // passes it the newly selected type.
            adapter.selectView(VIEW_FAQS);

            lv.setVisibility(View.VISIBLE);
            quickStart.setVisibility(View.GONE);

            // The selection reset is posted so it runs after the list has been redrawn with its
            // newly visible content. It moves the list back to the first item after any header,
            // and any exception is sent to Analytics instead of escaping on the UI thread.
            lv.invalidate();
            lv.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        lv.setSelectionAfterHeaderView();
                    } catch (Exception e) {
                        Analytics.trackException(e);
                    }
                }
            });

            if (trackPage) {
                Analytics.trackScreenView(getActivity(), "Help/FAQs");
            }
        } else if (viewType == VIEW_LEGENDS) {
            // Same steps as the FAQs branch, with the legends tab selected instead.
            tabQuickStart.setBackgroundResource(R.drawable.background_tab);
            tabLegends.setBackgroundResource(R.drawable.background_tab_selected);
            tabFaqs.setBackgroundResource(R.drawable.background_tab);

            adapter.selectView(VIEW_LEGENDS);

            lv.setVisibility(View.VISIBLE);
            quickStart.setVisibility(View.GONE);

            lv.invalidate();
            lv.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        lv.setSelectionAfterHeaderView();
                    } catch (Exception e) {
                        Analytics.trackException(e);
                    }
                }
            });

            if (trackPage) {
                Analytics.trackScreenView(getActivity(), "Help/Legends");
            }
        } else {
            // Reached for VIEW_QUICKSTART and for any other value, including VIEW_NONE when
            // VIEW_CURRENT is requested before any tab was saved. The adapter is left untouched
            // here because the list is hidden.
            tabQuickStart.setBackgroundResource(R.drawable.background_tab_selected);
            tabLegends.setBackgroundResource(R.drawable.background_tab);
            tabFaqs.setBackgroundResource(R.drawable.background_tab);

            lv.setVisibility(View.GONE);
            quickStart.setVisibility(View.VISIBLE);

            if (trackPage) {
                Analytics.trackScreenView(getActivity(), "Help/Quick Start");
            }
        }
    }

    //region Private Helper Methods

    private List<HelpItem> createWhatHelp() {
        // Builds the legend list in display order: a HelpHeader starts each group, and the
        // ImageHelpItems after it each pair a string with an icon resource.
        List<HelpItem> items = new ArrayList<>();

        // Uses the activity as Context, so this must run while the fragment is attached, as it
        // does from onCreateView; a null from getActivity() would make the getString calls throw.
        Context context = getActivity();

        // Bus Arrival Indicator legend
        items.add(new HelpHeader(context, context.getString(R.string.help_bus_arrival_indicator)));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_bus_arr_within_half_min), R.mipmap.arr_italic));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_bus_arr_within_a_min), R.mipmap.arr_normal));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_seats_available), R.mipmap.color_indicator_green));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_standing_available), R.mipmap.color_indicator_orange));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_limited_standing), R.mipmap.color_indicator_red));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_single_deck), R.mipmap.veh_type_single_deck));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_double_deck), R.mipmap.veh_type_double_deck));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_bendy), R.mipmap.veh_type_bendy));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_non_wab), R.mipmap.no_wheelchair_white));
        // The scheduled-timing legend appears only when the feature_scheduled_timing boolean
        // resource is true, so the list length depends on the resource configuration.
        if (context.getResources().getBoolean(R.bool.feature_scheduled_timing)) {
            items.add(new ImageHelpItem(context, context.getString(R.string.help_scheduled_timing), R.mipmap.clock_gray));
        }

        // Map Indicator legend
        items.add(new HelpHeader(context, context.getString(R.string.help_map_indicator)));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_bus_stop), R.mipmap.bus_stop_shadow));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_next_bus_or_bus_on_ride), R.mipmap.bus_shadow));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_your_location), R.mipmap.people_shadow));

        // Icons legend
        items.add(new HelpHeader(context, context.getString(R.string.help_icons)));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_navigation_menu), R.drawable.menu));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_exit), R.drawable.button_close));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_preferences), R.drawable.icon_settings));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_help), R.drawable.icon_help));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_about), R.drawable.icon_about));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_exit_app), R.drawable.icon_exit));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_bus_arrival_info), R.mipmap.icon_arrival));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_bus_location_info), R.mipmap.icon_location));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_bus_schedule_info), R.mipmap.icon_schedule));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_bus_route_info), R.mipmap.icon_route));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_alarm), R.mipmap.icon_alarm));

        // Buttons legend
        items.add(new HelpHeader(context, context.getString(R.string.help_buttons)));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_favorite_bus_stop_service_selected), R.drawable.favorite));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_favorite_bus_stop_service_unselected), R.drawable.no_favorite));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_locate_button), R.drawable.button_locate));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_track_nearest_bus_stop_enabled), R.mipmap.autolocate_enabled));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_track_nearest_bus_stop_disabled), R.mipmap.autolocate_disabled));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_refresh_bus_arrival_timings), R.drawable.button_refresh));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_more_options), R.drawable.button_more));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_view_arr_list), R.drawable.button_view_list));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_view_arr_queue), R.drawable.button_view_queue));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_show_selected_services), R.drawable.button_hide));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_show_all_services), R.drawable.button_show));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_road_index), R.drawable.button_road_index));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_select_services), R.drawable.button_select));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_street_view), R.drawable.button_streetview));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_navigate_to_bus_stop), R.drawable.button_get_direction));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_bus_arrival_screen), R.drawable.button_arrival));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_expand), R.drawable.button_expand));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_collapse), R.drawable.button_collapse));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_add), R.drawable.button_add));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_edit), R.drawable.button_edit));
        items.add(new ImageHelpItem(context, context.getString(R.string.help_sort), R.drawable.button_sort));

        return items;
    }

    private List<HelpItem> createHowHelp() {
        // Builds the FAQ list: each LinkHelpItem pairs a question string with a link string,
        // grouped under HelpHeaders.
        List<HelpItem> items = new ArrayList<>();

        Context context = getActivity();

        // bus arrival
        items.add(new HelpHeader(context, context.getString(R.string.help_bus_arrival)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_select_bus_stop), context.getString(R.string.faq_link_select_bus_stop)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_add_favorite), context.getString(R.string.faq_link_add_favorite)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_filter_bus_services), context.getString(R.string.faq_link_filter_bus_services)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_arr_info), context.getString(R.string.faq_link_arr_info)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_queue_view), context.getString(R.string.faq_link_queue_view)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_nearest_stop_accuracy), context.getString(R.string.faq_link_nearest_stop_accuracy)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_road_index), context.getString(R.string.faq_link_road_index)));

        // alerts
        items.add(new HelpHeader(context, context.getString(R.string.help_alerts)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_board_alert), context.getString(R.string.faq_link_board_alert)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_alight_alert), context.getString(R.string.faq_link_alight_alert)));

        // An extra item is added only when Build.MANUFACTURER matches the literal, compared
        // without regard to case. Calling equalsIgnoreCase on the literal means a null
        // manufacturer gives false rather than an exception.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            items.add(new LinkHelpItem(context, context.getString(R.string.faq_turn_off_auto_manage_app_launch), context.getString(R.string.faq_link_turn_off_auto_manage_app_launch)));
        }

        // journeys
        items.add(new HelpHeader(context, context.getString(R.string.help_journeys)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_journeys), context.getString(R.string.faq_link_journeys)));

        // bus guide
        items.add(new HelpHeader(context, context.getString(R.string.help_bus_guide)));
        items.add(new LinkHelpItem(context, context.getString(R.string.faq_use_bus_guide), context.getString(R.string.faq_link_use_bus_guide)));

        return items;
    }

    //endregion
}
