/*
 * Keeps the "no arrival estimate" notices that apply right now and finds the message for a bus
 * service number. The notice list is a JSON array that UpdateManager copies from remote config
 * into Preferences through updateNoEstimationInfo. getNoEstimationInfoMessage loads it lazily
 * through initialize into one static list, once per process, until the next update clears the
 * initialized flag. Entries outside their start/end window are dropped when the list is parsed,
 * not when it is looked up.
 */
package com.lorvavex.singbus.domain;

import android.content.Context;

import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.JSONHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.TimeHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoEstimationInfo {

    /**
     * Shared by every caller and filled only by setNoEstimationInfo; entries keep the JSON array
     * order, so earlier entries win in lookups.
     */
    private static final List<NoEstimationInfo> noEstimationInfoList = new ArrayList<>();

    /**
     * False until the stored JSON has been read; updateNoEstimationInfo sets it back to false so
     * the next lookup parses the new value.
     */
    private static boolean initialized = false;

    private String message;
    private Date startDate;
    private Date endDate;
    /**
     * Only ever added to, by setAffectedServices; a second call appends to the services already
     * held.
     */
    private final List<String> affectedServices = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Splits on commas, trims each part and skips blank parts; for example " 10, 12e,, " adds "10"
     * and "12e".
     */
    public void setAffectedServices(String servicesList) {
        String[] services = servicesList.split(",");
        for (String service : services) {
            if (!service.trim().isEmpty()) {
                affectedServices.add(service.trim());
            }
        }
    }

    /**
     * Returns the message of the first active entry that lists the number, compared ignoring case
     * (so "12e" matches "12E"), or null when no entry lists it.
     */
    public static String getNoEstimationInfoMessage(Context context, String number) {
        initialize(context);

        for (NoEstimationInfo info : noEstimationInfoList) {
            for (String affectedService : info.affectedServices) {
                if (number.equalsIgnoreCase(affectedService)) {
                    Logger.debug("#: matching service number: %s, message: %s", number, info.getMessage());
                    return info.getMessage();
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the shared list from the array, keeping only entries whose window contains the
     * current time.
     */
    private static void setNoEstimationInfo(JSONArray items) {
        try {
            // Cleared first so a re-parse replaces the old entries rather than adding to them.
            noEstimationInfoList.clear();
            // Read once, so every item in this pass is checked against the same instant.
            long currentDate = TimeHelper.getCurrentTime().getTime();

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                NoEstimationInfo info = new NoEstimationInfo();

                // Message keys are tried from most to least specific; with language "en" and
                // country "SG" they are message_en_SG, then message_en, then plain message.
                String localeLanguageCountry = "_" + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                String localeLanguage = "_" + Locale.getDefault().getLanguage();

                if (item.has("message" + localeLanguageCountry)) {
                    info.setMessage(JSONHelper.getString(item, "message" + localeLanguageCountry));
                } else if (item.has("message" + localeLanguage)) {
                    info.setMessage(JSONHelper.getString(item, "message" + localeLanguage));
                } else {
                    info.setMessage(JSONHelper.getString(item, "message"));
                }

                // The second argument is a default time of day handed to JSONHelper.getDate: 00:00
                // for the start and 23:59 for the end.
                info.setStartDate(JSONHelper.getDate(item, "startDate", "00:00"));
                info.setEndDate(JSONHelper.getDate(item, "endDate", "23:59"));
                info.setAffectedServices(JSONHelper.getString(item, "affectedServices"));

                // Both bounds are inclusive, and a null bound leaves that side of the window open.
                if ((info.getStartDate() == null || currentDate >= info.getStartDate().getTime())
                        && (info.getEndDate() == null || currentDate <= info.getEndDate().getTime())) {
                    Logger.debug("#: message: %s affected services: %s", info.getMessage(),
                            JSONHelper.getString(item, "affectedServices"));
                    noEstimationInfoList.add(info);
                }
            }
        } catch (Exception ex) {
            // Any failure stops the loop; items added before it stay in the list.
            Logger.error("#: error setting no service info from json: %s", ex.getMessage());
        }
    }

    private static void initialize(Context context) {
        if (!NoEstimationInfo.initialized) {
            // Set before parsing, so JSON that fails to parse is not retried until
            // updateNoEstimationInfo clears the flag.
            NoEstimationInfo.initialized = true;

            try {
                String noEstimationInfo = Preferences.getNoEstimationInfo(context);
                Logger.debug("#: noEstimationInfo: %s", noEstimationInfo);
                // A blank stored value leaves the list as it is, which is empty on first load.
                if (!noEstimationInfo.isBlank()) {
                    setNoEstimationInfo(new JSONArray(noEstimationInfo));
                }
            } catch (Exception ex) {
                Logger.error("#: error parsing no est info: %s", ex.getMessage());
            }
        }
    }

    /**
     * A blank remote value keeps the stored JSON; the remote default for this key is the empty
     * string.
     */
    public static void updateNoEstimationInfo(Context context, FirebaseRemoteConfig firebaseRemoteConfig) {
        String noEstInfo = firebaseRemoteConfig.getString("no_est_info");
        if (!noEstInfo.isBlank()) {
            Preferences.setNoEstimationInfo(context, noEstInfo);
            // The next getNoEstimationInfoMessage call then re-reads Preferences and rebuilds the
            // list.
            initialized = false;
        }
    }
}
