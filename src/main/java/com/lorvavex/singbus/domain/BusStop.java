/*
 * Represents one bus stop's id, title, road, coordinates, distance and last-visit date, and builds
 * text and map-marker images from them. Static helpers swap whole-word road abbreviations in
 * either direction and replace four long words in a token list with short forms.
 * getBusServicesAsText fetches the stop's services through DataMall, sorts them and merges suffix
 * variants into one compact line. Every generateBusStopMarkerBitmap overload ends in the
 * five-argument version, which draws a pin with the stop id and, optionally, a rounded label
 * showing a service number; a failure while drawing yields a 1x1 bitmap rather than an exception.
 */
package com.lorvavex.singbus.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.text.TextPaint;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.util.ListHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.MetricHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BusStop {
    /**
     * Marker types read by the five-argument generateBusStopMarkerBitmap; each one picks a label
     * fill color and a pin image, and any other value keeps the MARKER_NORMAL look set before the
     * switch.
     */
    public static final int MARKER_NORMAL = 1;
    public static final int MARKER_HIGHLIGHT = 2;
    public static final int MARKER_DISABLED = 3;
    private String busStopId;
    private String title;
    private String road;
    private float longitude;
    private float latitude;
    private int distance;
    private boolean nonStop;
    private Date lastVisited;


    /**
     * Rewrites the token list in place and returns that same list: each of four long words is
     * replaced by its short form, which is appended at the end. Example: ["singapore", "road"]
     * becomes ["road", "s'pore"]. The abbrev check queues each word only once, and
     * List.remove(Object) drops only the first match, so a repeated long word leaves its later
     * copies. The list must support add and remove, and a null token throws from equals.
     */
    public static List<String> insertAbbreviations(List<String> list) {
        List<String> abbrev = new ArrayList<>();
        List<String> remove = new ArrayList<>();
        for (String token : list) {
            if (token.equals("singapore")) {
                if (!abbrev.contains("s'pore")) {
                    abbrev.add("s'pore");
                    remove.add("singapore");
                }
            } else if (token.equals("international")) {
                if (!abbrev.contains("intl")) {
                    abbrev.add("intl");
                    remove.add("international");
                }
            } else if (token.equals("commonwealth")) {
                if (!abbrev.contains("c'wealth")) {
                    abbrev.add("c'wealth");
                    remove.add("commonwealth");
                }
            } else if (token.equals("aerospace")) {
                if (!abbrev.contains("a'space")) {
                    abbrev.add("a'space");
                    remove.add("aerospace");
                }
            }
        }
        for (String abb : abbrev) {
            if (!list.contains(abb)) {
                list.add(abb);
            }
        }
        for (String rem : remove) {
            list.remove(rem);
        }
        return list;
    }

    /**
     * Replaces whole-word abbreviations with full words; the \b boundaries require the entire
     * token to match, so "Bt Timah Rd" becomes "Bukit Timah Road" while "Stone" is left alone. A
     * null road throws NullPointerException.
     */
    public static String expandRoadAbbreviation(String road) {
        String abbredRoad = road;
        abbredRoad = abbredRoad.replaceAll("\\b(St)\\b", "Street");
        abbredRoad = abbredRoad.replaceAll("\\b(Rd)\\b", "Road");
        abbredRoad = abbredRoad.replaceAll("\\b(Nth)\\b", "North");
        abbredRoad = abbredRoad.replaceAll("\\b(Jln)\\b", "Jalan");
        abbredRoad = abbredRoad.replaceAll("\\b(Dr)\\b", "Drive");
        abbredRoad = abbredRoad.replaceAll("\\b(Blvd)\\b", "Boulevard");
        abbredRoad = abbredRoad.replaceAll("\\b(Ave)\\b", "Avenue");
        abbredRoad = abbredRoad.replaceAll("\\b(Stn)\\b", "Station");
        abbredRoad = abbredRoad.replaceAll("\\b(Int)\\b", "Interchange");
        abbredRoad = abbredRoad.replaceAll("\\b(Gdns)\\b", "Gardens");
        abbredRoad = abbredRoad.replaceAll("\\b(Gdn)\\b", "Garden");
        abbredRoad = abbredRoad.replaceAll("\\b(Sth)\\b", "South");
        abbredRoad = abbredRoad.replaceAll("\\b(Kg)\\b", "Kampong");
        abbredRoad = abbredRoad.replaceAll("\\b(Mt)\\b", "Mount");
        abbredRoad = abbredRoad.replaceAll("\\b(S'goon)\\b", "Serangoon");
        abbredRoad = abbredRoad.replaceAll("\\b(Upp)\\b", "Upper");
        abbredRoad = abbredRoad.replaceAll("\\b(Bt)\\b", "Bukit");
        abbredRoad = abbredRoad.replaceAll("\\b(Tg)\\b", "Tanjong");
        abbredRoad = abbredRoad.replaceAll("\\b(Lor)\\b", "Lorong");
        abbredRoad = abbredRoad.replaceAll("\\b(Cres)\\b", "Crescent");
        abbredRoad = abbredRoad.replaceAll("\\b(Pk)\\b", "Park");
        abbredRoad = abbredRoad.replaceAll("\\b(Ctrl)\\b", "Central");
        abbredRoad = abbredRoad.replaceAll("\\b(Cl)\\b", "Close");
        abbredRoad = abbredRoad.replaceAll("\\b(Lk)\\b", "Link");
        abbredRoad = abbredRoad.replaceAll("\\b(C'wealth)\\b", "Commonwealth");
        abbredRoad = abbredRoad.replaceAll("\\b(Temp)\\b", "Temporary");
        abbredRoad = abbredRoad.replaceAll("\\b(Ter)\\b", "Terminal");
        abbredRoad = abbredRoad.replaceAll("\\b(Terr)\\b", "Terrace");
        // From here on each pattern also needs and consumes a trailing period, so "Sg. Kadut"
        // becomes "Sungei Kadut" while a bare "Sg" stays as it is.
        abbredRoad = abbredRoad.replaceAll("\\b(Sg)\\b\\.", "Sungei");
        abbredRoad = abbredRoad.replaceAll("\\b(Wk)\\b\\.", "Walk");
        abbredRoad = abbredRoad.replaceAll("\\b(Gr)\\b\\.", "Grove");
        abbredRoad = abbredRoad.replaceAll("\\b(Svc)\\b\\.", "Service");
        abbredRoad = abbredRoad.replaceAll("\\b(Pl)\\b\\.", "Place");
        abbredRoad = abbredRoad.replaceAll("\\b(Extn)\\b\\.", "Extension");
        // Reverses the first St rule when a period followed it: that rule leaves the dot, turning
        // "Orchard St." into "Orchard Street.", and this step gives back "Orchard St.".
        abbredRoad = abbredRoad.replaceAll("\\b(Street)\\b\\.", "St.");
        return abbredRoad;
    }

    /**
     * Shortens five full words by whole-word matching, e.g. "Upper Bukit Timah" becomes "Upper Bt
     * Timah". Only Bt, Sth, Nth and S'goon are expanded again by expandRoadAbbreviation, which
     * expects "Sg." with a period.
     */
    public static String compressRoadToAbbreviation(String road) {
        String abbredRoad = road;
        abbredRoad = abbredRoad.replaceAll("\\b(Bukit)\\b", "Bt");
        abbredRoad = abbredRoad.replaceAll("\\b(South)\\b", "Sth");
        abbredRoad = abbredRoad.replaceAll("\\b(North)\\b", "Nth");
        abbredRoad = abbredRoad.replaceAll("\\b(Sungei)\\b", "Sg");
        abbredRoad = abbredRoad.replaceAll("\\b(Serangoon)\\b", "S'goon");
        return abbredRoad;
    }


    public String getRoadWithoutAbbreviation() {
        return expandRoadAbbreviation(road);
    }

    /**
     * Lists the services calling at this stop on one line, merging variants of the same base
     * number. After sorting, only adjacent repeats of a service number are skipped. Each number is
     * split into a base and the first suffix from the list that it ends with (case-sensitive,
     * checked in list order); a number whose base matches the previous one adds "/suffix" rather
     * than a new entry. Example: "10", "10e", "14" give "10/e, 14", and "12A", "12B" give "12A/B".
     * Any exception is logged and an empty string returned.
     */
    public String getBusServicesAsText(Context context) {
        try {
            List<BusService> busServices = DataMall.getBusServices(context, getBusStopId());
            StringBuilder sb = new StringBuilder();
            ListHelper.sort(busServices, (left, right) -> {
                return left.getNormalizedServiceNumber().compareTo(right.getNormalizedServiceNumber());
            }, "BusStopA");
            sb.setLength(0);
            String previousServiceNumber = null;
            String previousPrefixNumber = null;
            String previousSubstring = null;
            for (BusService service : busServices) {
                String serviceNumber = service.getServiceNumber();
                // skip duplicate service numbers
                if (previousServiceNumber != null && previousServiceNumber.equals(serviceNumber)) {
                    continue;
                }

                String[] suffixes = new String[]{"A", "B", "C", "e", "E", "M", "G", "W", "T"};

                String substring = "";
                String prefixNumber = serviceNumber;
                for (String sub : suffixes) {
                    if (serviceNumber.endsWith(sub)) {
                        prefixNumber = serviceNumber.substring(0, serviceNumber.length() - sub.length());
                        substring = sub;
                        break;
                    }
                }
                if (previousPrefixNumber != null && previousPrefixNumber.equals(prefixNumber)) {
                    // A base with no suffix, or with the same suffix as the last one appended,
                    // adds nothing.
                    if (!substring.isEmpty() && !substring.equals(previousSubstring)) {
                        sb.append("/");
                        sb.append(substring);
                        previousSubstring = substring;
                    }
                } else {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(service.getServiceNumber());
                    // Cleared so that the first suffixed variant after a new base is always
                    // appended.
                    previousSubstring = null;
                    previousPrefixNumber = prefixNumber;
                }
                previousServiceNumber = serviceNumber;
            }
            return sb.toString();
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return "";
    }

    /**
     * Uses MARKER_NORMAL; when firstService is true the label shows this stop's title.
     */
    public Bitmap generateBusStopMarkerBitmap(Context context, String busStopId, boolean firstService) {
        return generateBusStopMarkerBitmap(context, busStopId, firstService, MARKER_NORMAL);
    }

    /**
     * Always draws the label bubble and shows the given text in it.
     */
    public Bitmap generateBusStopMarkerBitmap(Context context, String busStopId, String firstService, int markerType) {
        return generateBusStopMarkerBitmap(context, busStopId, true, firstService, markerType);
    }

    /**
     * Passes getTitle() as the label text, which is measured even when firstService is false, so a
     * null title makes the call fall back to a 1x1 bitmap.
     */
    public Bitmap generateBusStopMarkerBitmap(Context context, String busStopId, boolean firstService, int markerType) {
        return generateBusStopMarkerBitmap(context, busStopId, firstService, getTitle(), markerType);
    }

    /**
     * Draws an 18dp white pin with the stop id centered on it in black 12dp text. The canvas is
     * one pin wide, and below the pin it keeps transparent room sized by the title's text height
     * plus 6dp padding above and below. The title is only measured, never drawn, so a null title
     * throws and the catch returns a 1x1 bitmap.
     */
    public Bitmap generateSimpleBusStopMarkerBitmap(Context context, String busStopId) {
        try {
            Rect bounds = new Rect();
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.BLACK);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(MetricHelper.dipToPixel(context, 12));
            textPaint.getTextBounds(title, 0, title.length(), bounds);

            int padding = MetricHelper.dipToPixel(context, 6);
            int labelHeight = bounds.height() + padding * 2;

            // account for the 'pin' image
            int pinWidth = MetricHelper.dipToPixel(context, 18);
            int pinHeight = MetricHelper.dipToPixel(context, 18);

            int canvasWidth = pinWidth;
            int canvasHeight = pinHeight + labelHeight;
            int canvasPinWhiteStart = 0;

            Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            bitmap.eraseColor(android.graphics.Color.TRANSPARENT);

            Bitmap pinBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.pin_white);
            // Scales the pin image into the top pinWidth by pinHeight area of the canvas.
            canvas.drawBitmap(pinBitmap,
                    new Rect(0, 0, pinBitmap.getWidth() - 1, pinBitmap.getHeight() - 1),
                    new Rect(canvasPinWhiteStart, 0, pinWidth, pinHeight),
                    null
            );
            // Once drawn onto the canvas bitmap, the decoded pin is no longer needed, so its pixel
            // memory is released right away.
            pinBitmap.recycle();

            textPaint.getTextBounds(busStopId, 0, busStopId.length(), bounds);
            // bounds.left and bounds.top are offsets from the drawing origin and baseline, and top
            // is negative for glyphs above the baseline, so subtracting them centers the text in
            // the pin area. Example: 30px-wide text with left 1 on a 54px canvas gives x = -1 + 12
            // = 11.
            int textBusStopCentralX = -bounds.left + (canvasWidth - bounds.width()) / 2;
            int textBusStopY = -bounds.top + (pinHeight - bounds.height()) / 2;
            canvas.drawText(busStopId, textBusStopCentralX, textBusStopY, textPaint);

            return bitmap;

        } catch (Exception ex) {
            Logger.error(ex);
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        }
    }

    /**
     * Does the drawing for the other overloads. firstServiceNo is measured before the branch, so a
     * null value or a measuring failure in either mode ends in the catch with a 1x1 bitmap.
     */
    public Bitmap generateBusStopMarkerBitmap(Context context, String busStopId, boolean firstService, String firstServiceNo, int markerType) {
        try {
            Rect bounds = new Rect();
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(MetricHelper.dipToPixel(context, 12));
            textPaint.getTextBounds(firstServiceNo, 0, firstServiceNo.length(), bounds);

            int padding = MetricHelper.dipToPixel(context, 6);
            int labelHeight = bounds.height() + padding * 2;
            // Saved now because bounds is overwritten by the stop id measurement before the
            // service number is drawn.
            int textOffsetX = bounds.left;
            int textOffsetY = bounds.top;

            // These defaults match MARKER_NORMAL, so an unknown markerType still draws a complete
            // marker.
            int backgroundColor = Color.rgb(33, 97, 140);
            int pinRes = R.mipmap.pin_normal;

            switch (markerType) {
                case MARKER_NORMAL:
                    backgroundColor = Color.rgb(33, 97, 140);
                    pinRes = R.mipmap.pin_normal;
                    break;
                case MARKER_HIGHLIGHT:
                    backgroundColor = Color.rgb(46, 204, 113);
                    pinRes = R.mipmap.pin_highlight;
                    break;
                case MARKER_DISABLED:
                    backgroundColor = Color.rgb(171, 178, 185);
                    pinRes = R.mipmap.pin_disabled;
                    break;
            }

            // Bubble mode: the canvas is as wide as the service number plus padding, with the pin
            // stacked above a rounded label.
            if (firstService) {

                int pinWidth = MetricHelper.dipToPixel(context, 18);
                int pinHeight = MetricHelper.dipToPixel(context, 18);

                // stroke width of the label border
                int strokeWidth = MetricHelper.dipToPixel(context, 1);

                // only account for the first service's 'bubble' label
                textPaint.getTextBounds(firstServiceNo, 0, firstServiceNo.length(), bounds);

                int canvasWidth = bounds.width() + padding * 2;
                int canvasHeight = bounds.height() + pinHeight + padding * 2;
                // Centers the pin horizontally over the label; for example, a 60px label and a
                // 27px pin give a start of 16.
                int canvasPinWhiteStart = (canvasWidth - pinWidth) / 2;

                Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                bitmap.eraseColor(android.graphics.Color.TRANSPARENT);

                Bitmap pinBitmap = BitmapFactory.decodeResource(context.getResources(), pinRes);
                canvas.drawBitmap(pinBitmap,
                        new Rect(0, 0, pinBitmap.getWidth() - 1, pinBitmap.getHeight() - 1),
                        new Rect(canvasPinWhiteStart, 0, canvasPinWhiteStart + pinWidth, pinHeight),
                        null
                );
                pinBitmap.recycle();

                textPaint.getTextBounds(busStopId, 0, busStopId.length(), bounds);
                int textBusStopCentralX = -bounds.left + (canvasWidth - bounds.width()) / 2;
                int textBusStopY = -bounds.top + (pinHeight - bounds.height()) / 2;
                // The stop id uses the same white paint as the label text and is drawn over the
                // pin.
                canvas.drawText(busStopId, textBusStopCentralX, textBusStopY, textPaint);

                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(backgroundColor);
                RectF rect = new RectF(0, pinHeight, canvasWidth - 1, canvasHeight - 1);
                // The fill is drawn first and then a white 1dp outline on the same rectangle, so
                // the border sits on top of the fill.
                canvas.drawRoundRect(rect, padding, padding, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(strokeWidth);
                RectF rectStroke = new RectF(0, pinHeight, canvasWidth - 1, canvasHeight - 1);
                canvas.drawRoundRect(rectStroke, padding, padding, paint);

                // Puts the text's top-left corner at the padding inside the label, using the
                // offsets saved before bounds was reused.
                int textServiceNoX = -textOffsetX + padding;
                int textServiceNoY = -textOffsetY + pinHeight + padding;
                canvas.drawText(firstServiceNo, textServiceNoX, textServiceNoY, textPaint);

                return bitmap;
            } else {
                int pinWidth = MetricHelper.dipToPixel(context, 18);
                int pinHeight = MetricHelper.dipToPixel(context, 18);

                int canvasHeight = pinHeight + labelHeight;

                Bitmap bitmap = Bitmap.createBitmap(pinWidth, canvasHeight, Bitmap.Config.ARGB_4444);

                Canvas canvas = new Canvas(bitmap);
                bitmap.eraseColor(android.graphics.Color.TRANSPARENT);

                Bitmap pinBitmap = BitmapFactory.decodeResource(context.getResources(), pinRes);
                canvas.drawBitmap(pinBitmap,
                        new Rect(0, 0, pinBitmap.getWidth() - 1, pinBitmap.getHeight() - 1),
                        new Rect(0, 0, pinWidth, pinHeight),
                        null
                );
                pinBitmap.recycle();

                textPaint.getTextBounds(busStopId, 0, busStopId.length(), bounds);
                // Centers across pinWidth because in this mode the bitmap is exactly one pin wide.
                int textBusStopCentralX = -bounds.left + (pinWidth - bounds.width()) / 2;
                int textBusStopY = -bounds.top + (pinHeight - bounds.height()) / 2;
                canvas.drawText(busStopId, textBusStopCentralX, textBusStopY, textPaint);

                return bitmap;
            }
        } catch (Exception ex) {
            Logger.error(ex);
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        }
    }

    /**
     * Builds a platform Location from the float coordinates widened to double; only latitude and
     * longitude are set.
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());
        return location;
    }


    public String getBusStopId() {
        return busStopId;
    }

    public void setBusStopId(String busStopId) {
        this.busStopId = busStopId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRoad() {
        return road;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public boolean isNonStop() {
        return nonStop;
    }

    public void setNonStop(boolean nonStop) {
        this.nonStop = nonStop;
    }

    public Date getLastVisited() {
        return lastVisited;
    }

    public void setLastVisited(Date lastVisited) {
        this.lastVisited = lastVisited;
    }

}
