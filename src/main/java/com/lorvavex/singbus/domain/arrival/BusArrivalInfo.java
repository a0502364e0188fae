/*
 * Holds one predicted arrival of a bus at a stop and turns it into text, colours and icons. Values
 * come from one arrival object of a JSON response, stamped with a reference time the caller
 * supplies, or are copied from another instance; clear resets them to an empty state with visit 1.
 * Every minute and second figure runs from the arrival time to the stored reference time and is
 * clamped at zero. setListDisplay and setQueueDisplay draw the same data into two row layouts.
 * List rows hide icons with INVISIBLE, keeping their space, while queue rows mostly use GONE,
 * which frees it.
 */
package com.lorvavex.singbus.domain.arrival;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BusArrivalInfo {
    /**
     * XXX expects the EstimatedArrival value to end in an offset written with a colon, such as
     * +08:00.
     */
    private static final SimpleDateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    /**
     * Renders the arrival as 24-hour hours and minutes in the default time zone, e.g. 14:05.
     */
    private static final SimpleDateFormat ABSOLUTE_TIME_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * When this feature code is present, both displays hide the no-wheelchair icon.
     */
    public static final String FEATURE_WAB = "WAB";

    /**
     * Each load code maps to a text colour in getLoadAsColor and a ball icon in setQueueDisplay;
     * any other value counts as unknown.
     */
    public static final String LOAD_SEATS_AVAILABLE = "SEA";
    public static final String LOAD_STANDING_AVAILABLE = "SDA";
    public static final String LOAD_LIMITED_STANDING = "LSD";

    /**
     * Each vehicle type code selects a vehicle icon; any other value hides it.
     */
    public static final String VEHICLE_TYPE_SINGLE_DECK = "SD";
    public static final String VEHICLE_TYPE_BENDY = "BD";
    public static final String VEHICLE_TYPE_DOUBLE_DECK = "DD";

    //#region Private Variables
    private Date arrivalTime;
    /**
     * Every time difference subtracts this value, so it must be non-null whenever the arrival time
     * is set and a minute or second getter runs. isArrivalTimeOverNow is the exception, since it
     * falls back to the current time.
     */
    private Date referenceTime;
    private String load;
    private String feature;
    private String vehicleType;
    /**
     * True only when the feed's Monitored value is 0, not when it is any other number or absent.
     */
    private boolean scheduled;
    private Location location;
    /**
     * Defaults to 1 when the feed omits it and after clear.
     */
    private int visit;
    //#endregion

    //#region Properties
    public Date getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Date arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public Date getReferenceTime() {
        return referenceTime;
    }

    public void setReferenceTime(Date referenceTime) {
        this.referenceTime = referenceTime;
    }

    public String getLoad(){
        return load;
    }

    public void setLoad(String load){
        this.load = load;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getVisit() {
        return visit;
    }

    public void setVisit(int visit) {
        this.visit = visit;
    }

    //#endregion

    //#region public methods
    public void setListDisplay(TextView txtArrivalTime,
                               ImageView vehicleImage,
                               ImageView wheelchairImage,
                               ImageView scheduledImage,
                               boolean showFullArrivalText,
                               boolean isLive,
                               boolean isAbsoluteTime){

        // Any exception while filling the views is reported to Analytics rather than thrown, which
        // can leave the row partly updated.
        try {
            if (this.getArrivalTime() != null) {
                //arrival time
                txtArrivalTime.setText(isAbsoluteTime
                        ? this.getArrivalTimeAsString()
                        : this.getArrivalTimeInMinutesAsString(showFullArrivalText));

                // The text takes the load colour, or white when load is null. The null check is
                // needed because getLoadAsColor switches on the string, and a switch on a null
                // String throws.
                txtArrivalTime.setTextColor(this.getLoad() != null ? this.getLoadAsColor() : Color.parseColor("#ffffff"));

                // Seconds are clamped at zero, so arrivals under 30 seconds away and arrivals
                // already past are both drawn in italics.
                if (this.getArrivalTimeInSeconds() < 30){
                    txtArrivalTime.setTypeface(null, Typeface.ITALIC);
                }
                else {
                    txtArrivalTime.setTypeface(null, Typeface.NORMAL);
                }

                if (this.getVehicleType() != null) {
                    switch (this.getVehicleType()){
                        case VEHICLE_TYPE_SINGLE_DECK:
                            vehicleImage.setImageResource(R.mipmap.veh_type_single_deck);
                            vehicleImage.setVisibility(View.VISIBLE);
                            break;
                        case VEHICLE_TYPE_BENDY:
                            vehicleImage.setImageResource(R.mipmap.veh_type_bendy);
                            vehicleImage.setVisibility(View.VISIBLE);
                            break;
                        case VEHICLE_TYPE_DOUBLE_DECK:
                            vehicleImage.setImageResource(R.mipmap.veh_type_double_deck);
                            vehicleImage.setVisibility(View.VISIBLE);
                            break;
                        default:
                            vehicleImage.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
                else {
                    vehicleImage.setVisibility(View.INVISIBLE);
                }

                // The no-wheelchair icon shows for any feature other than WAB, including a null
                // feature.
                if (FEATURE_WAB.equals(this.getFeature())) {
                    wheelchairImage.setVisibility(View.INVISIBLE);
                }
                else {
                    wheelchairImage.setImageResource(R.mipmap.no_wheelchair_white);
                    wheelchairImage.setVisibility(View.VISIBLE);
                }

                // The scheduled icon needs both a live view and an arrival flagged as scheduled.
                scheduledImage.setVisibility(isLive && this.isScheduled() ? View.VISIBLE : View.INVISIBLE);
            }
            else{
                txtArrivalTime.setText("");
                vehicleImage.setVisibility(View.INVISIBLE);
                wheelchairImage.setVisibility(View.INVISIBLE);
                scheduledImage.setVisibility(View.INVISIBLE);
            }

        } catch (Exception ex) {
            Analytics.trackException(ex);
        }
    }

    public void setQueueDisplay(final Context context,
                                final TextView txtArrivalTime,
                                final ImageView vehicleImage,
                                final ImageView wheelchairImage,
                                final ImageView scheduledImage,
                                final ImageView loadImage,
                                final boolean isLive,
                                final boolean isAbsoluteTime,
                                boolean showTiming){

        if (this.getArrivalTime() != null) {

            // With showTiming false the time text is blanked, but the load, vehicle, wheelchair
            // and scheduled icons are still set from the data.
            if (showTiming) {
                txtArrivalTime.setText(isAbsoluteTime
                                ? this.getArrivalTimeAsString()
                        : this.getArrivalTimeInMinutesAsDetailedString(context));
                // The colour follows the seconds to arrival; for example, 450 seconds lands in the
                // 300-second band of getWaitingTimeInColor.
                txtArrivalTime.setTextColor(BusArrivalInfo.getWaitingTimeInColor(this.getArrivalTimeInSeconds()));
            }
            else {
                txtArrivalTime.setText("");
            }

            // loadImage shows only when a known load is present.
            if (this.getLoad() != null) {
                switch (this.getLoad()){
                    case LOAD_SEATS_AVAILABLE:
                        loadImage.setImageResource(R.mipmap.ball_green);
                        loadImage.setVisibility(View.VISIBLE);
                        break;
                    case LOAD_STANDING_AVAILABLE:
                        loadImage.setImageResource(R.mipmap.ball_yellow);
                        loadImage.setVisibility(View.VISIBLE);
                        break;
                    case LOAD_LIMITED_STANDING:
                        loadImage.setImageResource(R.mipmap.ball_red);
                        loadImage.setVisibility(View.VISIBLE);
                        break;
                    default:
                        loadImage.setVisibility(View.INVISIBLE);
                        break;
                }
            }
            else {
                loadImage.setVisibility(View.INVISIBLE);
            }

            if (this.getVehicleType() != null) {
                switch (this.getVehicleType()){
                    case VEHICLE_TYPE_SINGLE_DECK:
                        vehicleImage.setImageResource(R.mipmap.veh_type_single_deck);
                        vehicleImage.setVisibility(View.VISIBLE);
                        break;
                    case VEHICLE_TYPE_BENDY:
                        vehicleImage.setImageResource(R.mipmap.veh_type_bendy);
                        vehicleImage.setVisibility(View.VISIBLE);
                        break;
                    case VEHICLE_TYPE_DOUBLE_DECK:
                        vehicleImage.setImageResource(R.mipmap.veh_type_double_deck);
                        vehicleImage.setVisibility(View.VISIBLE);
                        break;
                    default:
                        // Unlike the list row, an unknown or missing vehicle type collapses the
                        // icon with GONE.
                        vehicleImage.setVisibility(View.GONE);
                        break;
                }
            }
            else {
                vehicleImage.setVisibility(View.GONE);
            }

            if (BusArrivalInfo.FEATURE_WAB.equals(this.getFeature())) {
                wheelchairImage.setVisibility(View.GONE);
            }
            else {
                wheelchairImage.setImageResource(R.mipmap.no_wheelchair_white);
                wheelchairImage.setVisibility(View.VISIBLE);
            }

            scheduledImage.setVisibility(isLive && this.isScheduled() ? View.VISIBLE : View.GONE);
        }
        else{
            txtArrivalTime.setText("");
            vehicleImage.setVisibility(View.GONE);
            wheelchairImage.setVisibility(View.GONE);
            scheduledImage.setVisibility(View.GONE);
            // The load icon stays INVISIBLE rather than GONE, so its space is kept even when there
            // is no arrival.
            loadImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks a clock icon by load, with white for unknown codes. Like getLoadAsColor, it needs a
     * non-null load.
     */
    private int getScheduledImageByLoad(){
        switch (getLoad()){
            case LOAD_SEATS_AVAILABLE:
                return R.mipmap.clock_green;
            case LOAD_STANDING_AVAILABLE:
                return R.mipmap.clock_yellow;
            case LOAD_LIMITED_STANDING:
                return R.mipmap.clock_red;
            default:
                return R.mipmap.clock_white;
        }
    }

    private int getLoadAsColor(){
        switch (getLoad()){
            case LOAD_SEATS_AVAILABLE:
                return Color.parseColor("#00ee00");
            case LOAD_STANDING_AVAILABLE:
                return Color.parseColor("#ffee00");
            case LOAD_LIMITED_STANDING:
                return Color.parseColor("#dd0000");
            default:
                return Color.parseColor("#ffffff");
        }
    }

    /**
     * A null data object clears every field. The EstimatedArrival parse has its own catch, so a
     * bad value only nulls the arrival time and the other fields still load. An exception later in
     * the block is logged, and the fields after it keep their previous values.
     */
    public void copyFrom(JSONObject data, Date referenceTime){
        try {

            if (data != null) {
                try {
                    // JSONObject.isNull is also true for a missing key, so an absent, null or
                    // empty EstimatedArrival gives a null arrival time.
                    setArrivalTime(data.isNull("EstimatedArrival") || data.getString("EstimatedArrival").equals("") ? null : JSON_DATE_FORMAT.parse(data.getString("EstimatedArrival")));
                } catch (Exception ex) {
                    Logger.error("#: error reading arrival time: %s", ex.getMessage());
                    setArrivalTime(null);
                }

                setReferenceTime(referenceTime);
                setFeature(data.isNull("Feature") ? null : data.getString("Feature"));
                setVehicleType(data.isNull("Type") ? null : data.getString("Type"));
                setLoad(data.isNull("Load") ? null : data.getString("Load"));
                // VisitNumber defaults to 1 when absent, null or empty; otherwise it must read as
                // an int, e.g. "2" gives 2.
                setVisit(data.isNull("VisitNumber") || data.getString("VisitNumber").equals("") ? 1 : data.getInt("VisitNumber"));
                // A missing Monitored means not scheduled. A present value that is not an int
                // throws and is caught below.
                setScheduled(data.has("Monitored") && data.getInt("Monitored") == 0);

                // A coordinate that is missing, empty or exactly zero on either axis gives no
                // location, so latitude 0 counts as unknown.
                if (data.isNull("Latitude") || data.isNull("Longitude")
                        || data.getString("Latitude").isEmpty()
                        || data.getString("Longitude").isEmpty()
                        || data.getDouble("Latitude") == 0 || data.getDouble("Longitude") == 0) {
                    setLocation(null);
                } else {
                    Location loc = new Location("");
                    loc.setLatitude(data.getDouble("Latitude"));
                    loc.setLongitude(data.getDouble("Longitude"));
                    setLocation(loc);
                }
            }
            else{
                clear();
            }
        }
        catch (Exception ex){
            Logger.error("#: error parsing json data: %s", ex.getMessage());
        }
    }

    /**
     * Copies field by field, so the Date and Location objects end up shared with the source
     * instance. A null source clears every field instead.
     */
    public void copyFrom(BusArrivalInfo source) {
        if (source != null) {
            setArrivalTime(source.getArrivalTime());
            setReferenceTime(source.getReferenceTime());
            setLoad(source.getLoad());
            setFeature(source.getFeature());
            setVehicleType(source.getVehicleType());
            setScheduled(source.isScheduled());
            setVisit(source.getVisit());
            setLocation(source.getLocation());
        }
        else{
            clear();
        }
    }

    public void clear() {
        setArrivalTime(null);
        setReferenceTime(null);
        setLoad(null);
        setFeature(null);
        setVehicleType(null);
        setScheduled(false);
        setVisit(1);
        setLocation(null);
    }

    /**
     * Like getArrivalTimeInMinutes(), but measured against the reference passed in instead of the
     * stored one.
     */
    public int getArrivalTimeInMinutes(Date referenceTime){
        return getTimeDifferenceInMinutes(this.getArrivalTime(), referenceTime);
    }

    /**
     * Reports true only once the arrival is more than 60 seconds past the reference. For example,
     * 61 seconds before gives -61 and true, while exactly -60 gives false. A null arrival time is
     * never over.
     */
    public boolean isArrivalTimeOverNow(){
        if (this.getArrivalTime() != null) {
            int differenceInSeconds;
            Date referenceTime;

            //1 minute grace time
            referenceTime = this.getReferenceTime() != null ? this.getReferenceTime() : TimeHelper.getCurrentTime();
            differenceInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(this.getArrivalTime().getTime() - referenceTime.getTime());

            return (differenceInSeconds < -60);
        }

        return false;
    }

    public int getArrivalTimeInMinutes(){
        return getTimeDifferenceInMinutes(this.getArrivalTime(), this.getReferenceTime());
    }

    public int getArrivalTimeInSeconds(){
        return getTimeDifferenceInSeconds(this.getArrivalTime(), this.getReferenceTime());
    }

    /**
     * Returns "Arr" when the arrival is under a minute away or already past, and otherwise the
     * whole minutes as digits. With no arrival time it returns an empty string.
     */
    public String getArrivalTimeInMinutesAsString(boolean showFullText){
        if (this.getArrivalTime() != null)
            return getTimeDifferenceInMinutesAsString(this.getArrivalTimeInMinutes(), showFullText);

        return "";
    }

    public String getArrivalTimeAsString() {
        return arrivalTime != null ? ABSOLUTE_TIME_FORMAT.format(arrivalTime) : "";
    }

    /**
     * Applies the same zero-minute rule with localized text: 0 uses msg_arriving, and any other
     * value is formatted into msg_n_min.
     */
    public String getArrivalTimeInMinutesAsDetailedString(Context context){
        if (this.getArrivalTime() != null) {
            int time = this.getArrivalTimeInMinutes();
            return time == 0
                    ? context.getString(R.string.msg_arriving)
                    : String.format(context.getString(R.string.msg_n_min), time);
        }

        return "";
    }
    //#endregion

    //#region static methods
    public static int getTimeDifferenceInMinutes(Date arrivalTime, Date referenceTime){
        // A null arrival time gives 0 without touching referenceTime; otherwise referenceTime must
        // not be null.
        if (arrivalTime == null)
            return 0;

        // toMinutes truncates toward zero and negative results clamp to 0. For example, 5 min 30 s
        // ahead gives 5, and 90 s in the past gives 0.
        return Math.max((int) TimeUnit.MILLISECONDS.toMinutes(arrivalTime.getTime() - referenceTime.getTime()), 0);
    }

    public static int getTimeDifferenceInSeconds(Date arrivalTime, Date referenceTime){
        if (arrivalTime == null)
            return 0;

        // Applies the same truncation and clamp in seconds, e.g. 1,500 ms ahead gives 1.
        return Math.max((int) TimeUnit.MILLISECONDS.toSeconds(arrivalTime.getTime() - referenceTime.getTime()), 0);
    }

    public static String getTimeDifferenceInMinutesAsString(int timeDifference, boolean showFullText){
        return timeDifference == 0
                    ? "Arr"
                    : String.valueOf(timeDifference);
    }

    /**
     * Thresholds are in seconds and are checked from the largest down, so each value gets the
     * first band it reaches; 2400 s is 40 minutes. For example, 450 s fails the 600 check and
     * returns the 300 colour, and anything under 30, including 0, gets the last colour.
     */
    public static int getWaitingTimeInColor(int seconds) {
        if (seconds >= 2400) { //40
            return Color.parseColor("#ED4447");
        }
        if (seconds >= 1800) { //30
            return Color.parseColor("#EF6769");
        }
        if (seconds >= 1200) { //20
            return Color.parseColor("#F8696B");
        }
        if (seconds >= 900) { //15
            return Color.parseColor("#FA8271");
        }
        if (seconds >= 600) { //10
            return Color.parseColor("#FB8F72");
        }
        if (seconds >= 300) { //5
            return Color.parseColor("#FCB87B");
        }
        if (seconds >= 180) { //3
            return Color.parseColor("#FED980");
        }
        if (seconds >= 120) { //2
            return Color.parseColor("#FEE482");
        }
        if (seconds >= 60) { //1
            return Color.parseColor("#E4E482");
        }
        if (seconds >= 30) { //.5
            return Color.parseColor("#C7DC81");
        }
        // < 30
        return Color.parseColor("#A5D27D");
    }
    //#endregion
}
