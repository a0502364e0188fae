/*
 * Lists favourite bus stops as expandable cards, each showing arrival timings for the services
 * chosen for that stop. reload reads the ordered favourites, rebuilds each stop's list and two
 * lookup maps, and settles which cards are expanded. It then calls refreshAll, which requests live
 * arrivals for every stop at once and merges each reply into those same entries through
 * updateBusArrivalInfo. getView gives every card a nested adapter over its stop's list, so merged
 * data shows once notifyDataSetChanged redraws. The card's menu leads to rename, service
 * selection, add-to-journey and remove, and each of these ends in reload or a fragment refresh.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.holders.FavoriteListHolder;
import com.lorvavex.singbus.dialogs.AddBusStopToJourneyDialog;
import com.lorvavex.singbus.dialogs.AddJourneyDialog;
import com.lorvavex.singbus.dialogs.RenameFavoriteDialog;
import com.lorvavex.singbus.dialogs.SelectBusServicesDialog;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.BusStopArrivalInfo;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.domain.Favorite;
import com.lorvavex.singbus.domain.Journey;
import com.lorvavex.singbus.domain.arrival.BusArrivalHelper;
import com.lorvavex.singbus.domain.arrival.BusServiceArrivalInfo;
import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.fragments.FavoritesFragment;
import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one card per favourite bus stop with the arrival timings of its chosen services. The three
 * maps are keyed by bus stop code and hold the same BusServiceArrivalInfo objects, as in
 * JourneyListAdapter. Which cards are expanded is kept by bus stop code.
 */
public class FavoriteListAdapter extends BaseAdapter {

    private final FavoritesFragment fragment;
    private final SingBusActivity context;
    private final ListView listView;
    /**
     * true expands every card whatever the auto-expand preference says.
     */
    private final boolean expandAll;
    /**
     * Replaced as a whole by reload and never edited in place; it starts empty, so getCount is 0
     * and refreshAll only notifies until the first reload.
     */
    private List<BusStop> favorites;
    /**
     * Per stop code, the list that getView hands to the card's nested adapter; reload sorts it by
     * normalized service number.
     */
    private final Map<String, List<BusServiceArrivalInfo>> busStopArrivalInfoLists;
    /**
     * Per stop code, service number to its first entry in the stop's list.
     */
    private final Map<String, Map<String, BusServiceArrivalInfo>> busStopArrivalInfoMaps;
    /**
     * Per stop code, two keys for each entry. Service 10 in direction 1 on visit 2 is stored under
     * "10#1@2" and "10#1"; for the shorter key a later entry of the same service and direction
     * overwrites an earlier one.
     */
    private final Map<String, Map<String, BusServiceArrivalInfo>> busStopArrivalInfoDirectionalMaps;
    /**
     * Entries are kept across reloads and never removed; a missing code reads as collapsed in
     * isExpanded.
     */
    private final Map<String, Boolean> expanded;
    /**
     * Shared by every card, so a click on any card is ignored within 1000 ms of the last recorded
     * one.
     */
    private long lastClickTime;

    public FavoriteListAdapter(FavoritesFragment fragment, ListView listView, boolean expandAll) {
        this.fragment = fragment;
        // The fragment must be attached, as it is in onCreateView.
        this.context = (SingBusActivity) fragment.getActivity();
        this.listView = listView;
        this.expandAll = expandAll;
        favorites = new ArrayList<>();
        busStopArrivalInfoLists = new HashMap<>();
        busStopArrivalInfoMaps = new HashMap<>();
        busStopArrivalInfoDirectionalMaps = new HashMap<>();
        expanded = new HashMap<>();
        // Starting at 0 lets the first guarded click through, since elapsed time since boot is far
        // past 1000 ms by then.
        lastClickTime = 0;
    }

    /**
     * Reads the favourites again in the preferred order. Cards keep their expansion while the
     * fragment preserves its view; otherwise, and for new cards, the auto-expand preference
     * decides.
     */
    public void reload() {
        favorites = Preferences.getOrderedFavoriteBusStops(context, false);
        // Read once before the loop, so every card in this pass follows the same rule.
        boolean preserveView = fragment.preserveView();
        String autoExpand = Preferences.getAutoExpandFavorites(context);
        // Found before the loop and compared by reference at the expansion step, so only that
        // exact BusStop object counts as nearest.
        BusStop nearest = findNearestFavorite();

        for (int i = 0; i < favorites.size(); i++) {
            BusStop busStop = favorites.get(i);
            String busStopCode = busStop.getBusStopId();
            // Only the services chosen for this favourite are shown.
            List<BusServiceArrivalInfo> busService = BusArrivalHelper.getBusServicesAsArrivalInfo(context, busStopCode, Preferences.getFavoriteBusStopServiceNumbers(context, busStopCode));

            Map<String, BusServiceArrivalInfo> dict = new HashMap<>(busService.size());
            Map<String, BusServiceArrivalInfo> directionalDict = new HashMap<>(busService.size());
            // Replaces the previous list and maps for this stop, so any arrivals merged before
            // this reload are dropped until refreshAll merges new replies.
            busStopArrivalInfoLists.put(busStopCode, busService);
            busStopArrivalInfoMaps.put(busStopCode, dict);
            busStopArrivalInfoDirectionalMaps.put(busStopCode, directionalDict);
            //create maps
            for (BusServiceArrivalInfo busServiceArrivalInfo : busService) {
                BusService bs = busServiceArrivalInfo.getBusService();
                // Each entry starts as SOURCE_DATABASE, because it comes from BusArrivalHelper's
                // lookup and not from a live reply.
                busServiceArrivalInfo.setSource(BusServiceArrivalInfo.SOURCE_DATABASE);
                // The first entry of a service wins this lookup, and the directional keys are
                // built as in JourneyListAdapter.
                if (!dict.containsKey(bs.getServiceNumber())) {
                    dict.put(bs.getServiceNumber(), busServiceArrivalInfo);
                }
                // Only the first of these two keys tells apart repeated visits of a service to the
                // same stop.
                directionalDict.put(String.format("%s#%s@%d", bs.getServiceNumber(), busServiceArrivalInfo.getDirection(), bs.getVisit()), busServiceArrivalInfo);
                directionalDict.put(String.format("%s#%s", bs.getServiceNumber(), busServiceArrivalInfo.getDirection()), busServiceArrivalInfo);
            }

            //Sort
            ListHelper.sort(busService, (o1, o2) -> o1.getNormalizedServiceNumber().compareTo(o2.getNormalizedServiceNumber()), "FavoriteListAdapterA");

            // With preserveView true, a stop already in the map keeps its state and only new stops
            // take the auto-expand result. With preserveView false, every card is reset from the
            // preference.
            if (!preserveView || !expanded.containsKey(busStopCode)) {
                expanded.put(busStopCode, isAutoExpanded(autoExpand, i, busStop == nearest));
            }
        }
        Logger.debug("#: favorites loaded: %d bus stop(s)", favorites.size());

        // Notifying first shows the cards from database entries at once; the live timings follow
        // when refreshAll's replies arrive.
        notifyDataSetChanged();
        refreshAll();
    }

    public void refreshAll() {
        refreshAll(null);
    }

    /**
     * Fetches the arrivals of every favourite. The list is redrawn and runnable is run once the
     * last reply is in, or at once when there are no favourites.
     */
    public void refreshAll(final Runnable runnable) {
        // With no favourites no callback would ever fire, so the runnable has to be run here or it
        // would never run.
        if (favorites.isEmpty()) {
            notifyDataSetChanged();
            if (null != runnable)
                runnable.run();
            return;
        }

        // Filled completely before any request starts, so a reply that arrives quickly cannot
        // empty the list early. A duplicated stop code is also safe, since each callback removes
        // one occurrence.
        final List<String> processingList = new ArrayList<>();
        for (BusStop busStop : favorites) {
            processingList.add(busStop.getBusStopId());
        }
        for (BusStop busStop : favorites) {
            final String busStopCode = busStop.getBusStopId();
            // Requests run in parallel and their replies may come back in any order. Redrawing and
            // the runnable wait for the last reply.
            DataMall.asyncGetBusArrivalInfo(context, busStopCode, null, busStopArrivalInfo ->
            {
                updateBusArrivalInfo(busStopCode, busStopArrivalInfo);

                processingList.remove(busStopCode);
                if (processingList.isEmpty()) {
                    notifyDataSetChanged();
                    if (null != runnable)
                        runnable.run();
                }
            });
        }
    }

    /**
     * "Expand first favourite only" is offered unless the first card alone is expanded. With a
     * single favourite it would equal "expand all", so it is not offered.
     */
    public boolean isFirstExpandedOnlyApplicable() {
        // With three cards where only the first is expanded, no index differs, so the result is
        // false. If the second card is also expanded, the result is true.
        if (favorites.size() < 2)
            return false;

        for (int i = 0; i < favorites.size(); i++) {
            if (isExpanded(favorites.get(i).getBusStopId()) != (i == 0))
                return true;
        }
        return false;
    }

    /**
     * True if any card is collapsed; false for an empty list.
     */
    public boolean isAllExpandedApplicable() {
        for (BusStop busStop : favorites) {
            if (!isExpanded(busStop.getBusStopId()))
                return true;
        }
        return false;
    }

    /**
     * True if any card is expanded; false for an empty list.
     */
    public boolean isAllCollapsedApplicable() {
        for (BusStop busStop : favorites) {
            if (isExpanded(busStop.getBusStopId()))
                return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return favorites.size();
    }

    @Override
    public Object getItem(int pos) {
        return favorites.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A holder is made only for a freshly inflated card; recycled cards reuse the holder
        // stored in their tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_favorite_bus_stop, parent, false);
            v.setTag(new FavoriteListHolder(v));
        }

        //Load data
        final BusStop busStop = favorites.get(position);
        final String busStopCode = busStop.getBusStopId();
        final FavoriteListHolder holder = (FavoriteListHolder) v.getTag();
        holder.title.setText(busStop.getTitle());
        holder.busStopId.setText(busStopCode);

        //Load arrival info
        List<BusServiceArrivalInfo> busService;
        // A stop code absent here gets an empty list, which also brings up the select-services
        // panel below.
        if (busStopArrivalInfoLists.containsKey(busStopCode)) {
            busService = busStopArrivalInfoLists.get(busStopCode);
        } else {
            busService = new ArrayList<>();
        }
        // A new adapter is made on every bind because the card may have been recycled from
        // another stop.
        holder.arrivalTimings.setAdapter(new FavoriteBusArrivalListAdapter(context, busStop, busService));

        //Expand or collapse
        boolean isExpanded = isExpanded(busStopCode);
        holder.arrivalPanel.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        holder.toggleButton.setBackgroundResource(isExpanded ? R.drawable.button_collapse : R.drawable.button_expand);
        holder.toggleButton.setOnClickListener(view -> {
            // Toggles the state read at click time rather than the bound isExpanded value, which
            // can be stale after other toggles or a reload.
            expanded.put(busStopCode, !isExpanded(busStopCode));
            // The user's own choice restarts the preserve window, so it outlives the next reload.
            fragment.updatePreserveView();
            notifyDataSetChanged();
            listView.invalidate();
        });

        //Click bus stop to show its arrival info
        holder.titlePanel.setOnClickListener(view -> {
            try {
                // The stop is handed over before the fragment switch, and any failure in either
                // step is reported instead of crashing the list.
                context.getBusArrivalFragment().showBusStopOnResume(busStop);
                context.displayFragment(SingBusActivity.FRAGMENT_BUS_ARRIVAL, true);
            } catch (Exception ex) {
                Analytics.trackException(ex);
            }
        });

        //Show spacer for last item
        holder.spacer.setVisibility(position == favorites.size() - 1 ? View.VISIBLE : View.GONE);

        //Click more button = show menu
        holder.moreButton.setOnClickListener(view -> {
            // A new popup and item list are built on every tap, so the menu always reflects the
            // stop's current service count.
            ListPopupWindow popup = new ListPopupWindow(context);
            List<PopupMenuAdapter.PopupMenuItem> items = new ArrayList<>();
            items.add(new PopupMenuAdapter.PopupMenuItem(context.getString(R.string.menu_rename_favorite), () -> {
                try {
                    // The guard is shared with every card, so a tap within 1 s of any accepted
                    // guarded click is ignored and the popup stays open.
                    if (isDuplicatedClick())
                        return;

                    new RenameFavoriteDialog(context, busStop, newTitle -> {
                        // Only title and stop code are set; reload then re-reads the favourites so
                        // the card shows the new title.
                        Favorite favorite = new Favorite();
                        favorite.setTitle(newTitle);
                        favorite.setBusStopID(busStopCode);
                        Preferences.updateFavorite(context, favorite);
                        Analytics.trackEditFavoriteEvent(newTitle);
                        reload();
                    }).show();
                    popup.dismiss();
                } catch (Exception ex) {
                    Analytics.trackException(ex);
                }
            }));
            // Service selection is offered only when the stop has more than one service, since
            // with a single service there is nothing to choose.
            if (DataMall.getBusServices(context, busStopCode).size() > 1) {
                items.add(new PopupMenuAdapter.PopupMenuItem(context.getString(R.string.menu_select_bus_services), () -> {
                    try {
                        if (isDuplicatedClick())
                            return;

                        selectBusServices(busStopCode);
                        popup.dismiss();
                    } catch (Exception ex) {
                        Analytics.trackException(ex);
                    }
                }));
            }
            items.add(new PopupMenuAdapter.PopupMenuItem(context.getString(R.string.action_add_to_journey), () -> {
                try {
                    if (isDuplicatedClick())
                        return;

                    addToJourney(busStopCode);
                    popup.dismiss();
                } catch (Exception ex) {
                    Analytics.trackException(ex);
                }
            }));
            items.add(new PopupMenuAdapter.PopupMenuItem(context.getString(R.string.menu_remove_favorite), () -> {
                try {
                    if (isDuplicatedClick())
                        return;

                    // The popup closes as soon as the prompt is shown. Removal happens only on the
                    // positive button, and the negative button does nothing.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.menu_remove_favorite))
                            .setMessage(context.getString(R.string.msg_remove_favorite_prompt))
                            .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                                Preferences.removeFavorite(context, busStopCode);
                                Analytics.trackRemoveFavoriteEvent();
                                // The list may become empty, which swaps the fragment's controls.
                                fragment.refresh();
                            })
                            .setNegativeButton(android.R.string.no, (dialog, whichButton) -> {
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    popup.dismiss();
                } catch (Exception ex) {
                    Analytics.trackException(ex);
                }
            }));
            popup.setAdapter(new PopupMenuAdapter(context, items));
            popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
            popup.setDropDownGravity(Gravity.END);
            popup.setAnchorView(holder.moreButton);
            // The width is 250 dip in pixels, e.g. 500 px at density 2.
            popup.setWidth(MetricHelper.dipToPixel(context, 250));
            popup.show();
        });

        //Show select services message when no service is chosen and allow user to choose them
        if (busService.isEmpty()) {
            holder.selectServicesPanel.setVisibility(View.VISIBLE);
            holder.selectServicesPanel.setOnClickListener(view -> {
                try {
                    if (isDuplicatedClick())
                        return;

                    selectBusServices(busStopCode);
                } catch (Exception ex) {
                    Analytics.trackException(ex);
                }
            });
        } else {
            holder.selectServicesPanel.setVisibility(View.GONE);
        }

        return v;
    }

    private boolean isExpanded(String busStopCode) {
        Boolean value = expanded.get(busStopCode);
        return value != null && value;
    }

    /**
     * Modes are those of Preferences.getAutoExpandFavorites; an unknown one counts as "nearest".
     */
    private boolean isAutoExpanded(String autoExpand, int position, boolean isNearest) {
        // Checked before the preference, so a non-null autoExpand is still required by the switch
        // only when expandAll is false.
        if (expandAll)
            return true;

        switch (autoExpand) {
            case Preferences.PREF_AUTO_EXPAND_FAVORITES_VALUE_ALL:
                return true;
            case Preferences.PREF_AUTO_EXPAND_FAVORITES_VALUE_NONE:
                return false;
            case Preferences.PREF_AUTO_EXPAND_FAVORITES_VALUE_FIRST:
                return position == 0;
            case Preferences.PREF_AUTO_EXPAND_FAVORITES_VALUE_NEAREST:
            default:
                return isNearest;
        }
    }

    /**
     * The favourite with the smallest known distance; without any distance, the first one.
     */
    private BusStop findNearestFavorite() {
        BusStop nearest = null;
        for (BusStop busStop : favorites) {
            // A distance of -1 means unknown and is skipped. With distances -1, 300 and 120 the
            // third stop wins; with a tie the strict < keeps the earlier one.
            if (busStop.getDistance() != -1 && (nearest == null || busStop.getDistance() < nearest.getDistance())) {
                nearest = busStop;
            }
        }
        // Falling back to the first favourite keeps "nearest" mode from expanding nothing when no
        // distances are known.
        if (nearest == null && !favorites.isEmpty()) {
            nearest = favorites.get(0);
        }
        return nearest;
    }

    private void selectBusServices(String busStopCode) {
        // The dialog opens with the stop's current choice; on confirm the new numbers are stored
        // and reload rebuilds this stop's list and maps and fetches again.
        new SelectBusServicesDialog(context, busStopCode, Preferences.getFavoriteBusStopServiceNumbers(context, busStopCode), busServices -> {
            Preferences.setFavoriteBusStopServiceNumbers(context, busStopCode, busServices);
            reload();
        }).show();
    }

    /**
     * As in the bus arrival screen: the user picks one of the journeys that lack this stop, or,
     * when every journey has it, creates a new journey holding it. Both open that journey.
     */
    private void addToJourney(String busStopCode) {
        // Picking an existing journey is offered only if at least one journey lacks this stop;
        // otherwise a new journey is made first.
        if (!Journey.getJourneysNotContainingBusStop(context, busStopCode).isEmpty()) {
            new AddBusStopToJourneyDialog(context, busStopCode, externalId -> {
                // The changed journeys are synced before the journeys screen reloads and opens on
                // the affected journey.
                context.getPreferenceSynchronizer().syncToGoogleDrive();
                context.getJourneysFragment().reload(externalId);
                context.displayFragment(SingBusActivity.FRAGMENT_JOURNEYS, SingBusActivity.VIEW_CURRENT, true);
            }).show();
        } else {
            new AddJourneyDialog(context, externalId -> {
                // The new journey is read back by the id the dialog returns, the stop is added,
                // and the journey is saved.
                Journey journey = Journey.getJourney(context, externalId);
                journey.addBusStop(busStopCode);
                Journey.updateJourney(context, journey);
                context.getPreferenceSynchronizer().syncToGoogleDrive();
                context.getJourneysFragment().reload(externalId);
                context.displayFragment(SingBusActivity.FRAGMENT_JOURNEYS, SingBusActivity.VIEW_CURRENT, true);
            }).show();
        }
    }

    private boolean isDuplicatedClick() {
        // With the last accepted click at 5000 ms, a click at 5600 ms is ignored and does not move
        // lastClickTime, while a click at 6000 ms is accepted. A burst of taps is therefore
        // measured from its first accepted click.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
            return true;
        lastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    private void updateBusArrivalInfo(String busStopCode, BusStopArrivalInfo busStopArrivalInfo) {
        // A reply for a stop that no reload has set up is dropped.
        if (busStopArrivalInfoLists.containsKey(busStopCode)) {
            List<BusServiceArrivalInfo> busService = busStopArrivalInfoLists.get(busStopCode);
            Map<String, BusServiceArrivalInfo> dict = busStopArrivalInfoMaps.get(busStopCode);
            Map<String, BusServiceArrivalInfo> directionalDict = busStopArrivalInfoDirectionalMaps.get(busStopCode);
            // An error reply passes null instead of its arrival info, which leaves the handling of
            // a failed fetch to BusArrivalHelper with the same list and maps.
            BusArrivalHelper.updateBusArrivalInfo(context, busStopArrivalInfo.hasError() ? null : busStopArrivalInfo.getArrivalInfo(), busService, dict, directionalDict);
        }
    }
}
