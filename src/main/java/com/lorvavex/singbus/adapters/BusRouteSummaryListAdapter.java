/*
 * Shows a bus route overview as rows: the start terminal at position 0, one region row per
 * BusRouteSummary, the end terminal at size - 2 and the operator logo at size - 1.
 * setRouteSummaryInfo must run before rows appear, since size is 0 until then and getItem reads
 * the summary list it sets. Tapping a terminal or region row asks BusGuideFragment to show the
 * route view scrolled to a stop, and tapping the logo opens the operator's web page. Any exception
 * in getView is sent to Analytics and the view built so far is returned.
 */
package com.lorvavex.singbus.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.adapters.holders.BusRouteSummaryListHolder;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.BusRouteSummary;
import com.lorvavex.singbus.domain.BusRouteSummaryInfo;
import com.lorvavex.singbus.domain.BusService;
import com.lorvavex.singbus.domain.BusStop;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.fragments.BusGuideFragment;
import com.lorvavex.singbus.util.Logger;

import java.util.List;

/**
 * Adapter for displaying summary/overview of a bus route to the user.
 */
public class BusRouteSummaryListAdapter extends BaseAdapter {
    private final BusGuideFragment fragment;
    private final SingBusActivity context;
    private List<BusRouteSummary> busRouteSummary;
    /**
     * Summary count plus 3 for the two terminal rows and the operator row; 0 before the first
     * setRouteSummaryInfo so the list is empty.
     */
    private int size;
    private BusService busService;
    private String direction;
    private BusRouteSummaryInfo busRouteSummaryInfo;

    public BusRouteSummaryListAdapter(BusGuideFragment fragment) {
        this.context = (SingBusActivity) fragment.getActivity();
        this.fragment = fragment;

        size = 0;
    }

    public void setRouteSummaryInfo(BusService busService, String direction, BusRouteSummaryInfo busRouteSummaryInfo) {
        this.busService = busService;
        this.direction = direction;
        this.busRouteSummaryInfo = busRouteSummaryInfo;

        this.busRouteSummary = busRouteSummaryInfo.getRouteSummary();
        // Example: 4 summaries give size 7, with position 0 the start, 1 to 4 the regions, 5 the
        // end terminal and 6 the operator.
        this.size = busRouteSummaryInfo.getRouteSummary().size() + 3;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return size;
    }

    public Object getItem(int position) {
        // Position 0 and the last two positions have no summary and return null; region rows are
        // shifted by one for the start row. getView uses a null summary to mean a non-region row.
        if (position == 0 || position > busRouteSummary.size()) {
            return null;
        } else {
            return busRouteSummary.get(position - 1);
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return 3;
    }

    public int getItemViewType(int position) {
        // Must match the layout choice in getView (0 terminal, 1 operator, 2 region) so a recycled
        // view always has the right layout and holder.
        return position == 0 || position == this.size - 2 ? 0 : position == this.size - 1 ? 1 : 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View convertViewResult = convertView;

        try {
            final BusRouteSummary summary = (BusRouteSummary) getItem(position);

            if (convertViewResult == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int layoutId = R.layout.list_route_overview_region;

                if (position == 0 || position == this.size - 2) {
                    layoutId = R.layout.list_route_overview_terminal;
                } else if (position == this.size - 1) {
                    layoutId = R.layout.list_route_overview_operator;
                }

                convertViewResult = vi.inflate(layoutId, parent, false);

                // Find the child views
                convertViewResult.setTag(position == this.size - 1 ? new BusRouteSummaryListHolder(convertViewResult) :
                        new BusRouteSummaryListHolder(convertViewResult, summary == null));
            }

            // Retrieve the view holder
            final BusRouteSummaryListHolder viewHolder = (BusRouteSummaryListHolder) convertViewResult.getTag();

            // Setup the holder
            if (summary == null) {
                // A failed schedule lookup leaves the schedule text blank instead of dropping the
                // whole row; only the start row shows the total distance.
                if (position == 0) {
                    viewHolder.terminal.setText(BusStop.expandRoadAbbreviation(busService.getStartBusStopName(context, direction)));
                    viewHolder.topPadding.setVisibility(View.INVISIBLE);
                    viewHolder.bottomPadding.setVisibility(View.VISIBLE);

                    try {
                        viewHolder.schedule.setText(DataMall.getBusServiceInfo(context, busService.getServiceNumber(), direction).getSummary(context));
                    } catch (Exception ex) {
                        viewHolder.schedule.setText("");
                    }

                    viewHolder.distance.setText(busRouteSummaryInfo.getTotalDistance() + " km");
                } else if (position == this.size - 2) {
                    viewHolder.terminal.setText(BusStop.expandRoadAbbreviation(busService.getEndBusStopName(context, direction)));
                    viewHolder.topPadding.setVisibility(View.VISIBLE);
                    viewHolder.bottomPadding.setVisibility(View.GONE);
                } else {
                    // An operator code outside these four leaves the logo as inflated.
                    switch (busService.getOperator()) {
                        case "GAS":
                            viewHolder.busOperator.setImageResource(R.mipmap.operator_gas);
                            break;
                        case "TTS":
                            viewHolder.busOperator.setImageResource(R.mipmap.operator_tts);
                            break;
                        case "SBST":
                            viewHolder.busOperator.setImageResource(R.mipmap.operator_sbst);
                            break;
                        case "SMRT":
                            viewHolder.busOperator.setImageResource(R.mipmap.operator_smrt);
                            break;
                    }
                }

                // An unknown operator gives an empty link; a failure to parse it or start the
                // browser is caught and logged so the tap does nothing.
                if (position == this.size - 1) {
                    viewHolder.busOperator.setOnClickListener(view -> {
                        String link;
                        switch (busService.getOperator()) {
                            case "GAS":
                                link = context.getString(R.string.link_gas);
                                break;
                            case "TTS":
                                link = context.getString(R.string.link_tts);
                                break;
                            case "SBST":
                                link = context.getString(R.string.link_sbst);
                                break;
                            case "SMRT":
                                link = context.getString(R.string.link_smrt);
                                break;
                            default:
                                link = "";
                                break;
                        }

                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            fragment.startActivity(browserIntent);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    });
                } else {
                    // The start row scrolls to the first stop of the current direction on its
                    // first visit. The end row scrolls to the last stop, using visit 2 when that
                    // stop is also the first stop, since the route then passes it twice; loop
                    // services always use direction 1 IDs.
                    viewHolder.terminal.setOnClickListener(view -> {
                        try {
                            if (position == 0) {
                                String busStopID = "1".equals(direction) ? busService.getDirection1FirstBusStopID() : busService.getDirection2FirstBusStopID();
                                fragment.displayRouteViewAndScrollToBusStop(busStopID, 1);
                            } else {
                                if (busService.getDirectionType() == BusService.LOOP) {
                                    String busStopID = busService.getDirection1LastBusStopID();
                                    int route = busService.getDirection1FirstBusStopID().equals(busStopID) ? 2 : 1;
                                    fragment.displayRouteViewAndScrollToBusStop(busStopID, route);
                                } else {
                                    if ("1".equals(direction)) {
                                        String busStopID = busService.getDirection1LastBusStopID();
                                        int route = busStopID.equals(busService.getDirection1FirstBusStopID()) ? 2 : 1;
                                        fragment.displayRouteViewAndScrollToBusStop(busStopID, route);
                                    } else {
                                        String busStopID = busService.getDirection2LastBusStopID();
                                        int route = busStopID.equals(busService.getDirection2FirstBusStopID()) ? 2 : 1;
                                        fragment.displayRouteViewAndScrollToBusStop(busStopID, route);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Analytics.trackException(e);
                        }
                    });
                }
            } else {
                viewHolder.region.setText(summary.getTitle());

                if (!summary.getDetails().isEmpty()) {
                    viewHolder.subregion.setText(summary.getDetailsAsString());
                    viewHolder.subregion.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.subregion.setVisibility(View.GONE);
                }

                // Only region rows after the first (position 1) get top padding.
                if (position > 1) {
                    viewHolder.topPadding.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.topPadding.setVisibility(View.GONE);
                }

                // The visit number lets the fragment pick the right sighting of a stop that the
                // route passes more than once.
                viewHolder.road.setOnClickListener(view -> {
                    try {
                        fragment.displayRouteViewAndScrollToBusStop(summary.getBusStop().getBusStopId(), summary.getVisit());
                    } catch (Exception e) {
                        Analytics.trackException(e);
                    }
                });
            }

            return convertViewResult;
        }
        catch (Exception e) {
            Analytics.trackException(e);
            return convertViewResult;
        }
    }
}
