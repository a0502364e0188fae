/*
 * Reads notices from a JSON array kept in Preferences and tracks which of them the user has read.
 * The array reaches Preferences through updateNoticesFromRemoteConfig. Each getNotices call parses
 * it again into a new list, choosing title and message by locale and keeping only notices inside
 * their date window and aimed at this app version. Read state is a separate comma-joined string of
 * notice ids: markNoticesAsRead appends to it, getNewNotices filters against it, and
 * cleanupNoticesRead drops ids that no longer match a current notice.
 */
package com.lorvavex.singbus.domain;

import android.content.Context;

import com.lorvavex.singbus.domain.preference.Preferences;
import com.lorvavex.singbus.util.JSONHelper;
import com.lorvavex.singbus.util.Logger;
import com.lorvavex.singbus.util.TimeHelper;
import com.lorvavex.singbus.util.VersionHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager {

    /**
     * Nothing is cached, so changes to the stored JSON show on the next call; on an exception, the
     * notices parsed before it are returned, and invalid JSON gives an empty list.
     */
    private static List<Notice> parseNotices(String pref) {
        List<Notice> notices = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(pref);
            // Taken once, so every notice in this pass is compared with the same time.
            long currentDate = TimeHelper.getCurrentTime().getTime();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Notice info = new Notice();

                info.setId(JSONHelper.getString(item, "id"));

                // Title and message fall back in the same order, for example title_en_SG, then
                // title_en, then title.
                String localeLanguageCountry = "_" + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                String localeLanguage = "_" + Locale.getDefault().getLanguage();

                if (item.has("title" + localeLanguageCountry)) {
                    info.setTitle(JSONHelper.getString(item, "title" + localeLanguageCountry));
                } else if (item.has("title" + localeLanguage)) {
                    info.setTitle(JSONHelper.getString(item, "title" + localeLanguage));
                } else {
                    info.setTitle(JSONHelper.getString(item, "title"));
                }
                Logger.debug("#: title: %s", info.getTitle());

                if (item.has("message" + localeLanguageCountry)) {
                    info.setMessage(JSONHelper.getString(item, "message" + localeLanguageCountry));
                } else if (item.has("message" + localeLanguage)) {
                    info.setMessage(JSONHelper.getString(item, "message" + localeLanguage));
                } else {
                    info.setMessage(JSONHelper.getString(item, "message"));
                }
                Logger.debug("#: message: %s", info.getMessage());

                info.setStartDate(JSONHelper.getDate(item, "startDate", "00:00"));
                info.setEndDate(JSONHelper.getDate(item, "endDate", "23:59"));
                info.setTargetedVersion(JSONHelper.getString(item, "targetedVersion"));

                // Start and end are inclusive and open when null; a null targetedVersion shows the
                // notice on every version, otherwise VersionHelper.isMatchVersion decides.
                if ((info.getStartDate() == null || currentDate >= info.getStartDate().getTime())
                        && (info.getEndDate() == null || currentDate <= info.getEndDate().getTime())
                        && (info.getTargetedVersion() == null || VersionHelper.isMatchVersion(info.getTargetedVersion()))) {
                    notices.add(info);
                }
            }

        } catch (Exception ex) {
            Logger.error("#: error setting notices from json: %s", ex.getMessage());
        }
        return notices;
    }

    public static List<Notice> getNotices(Context context) {
        String pref = Preferences.getNotices(context);
        return parseNotices(pref);
    }

    /**
     * Runs from the remote config completion listener in UpdateManager; the callback runs only
     * when some current notice is still unread.
     */
    public static void updateNoticesFromRemoteConfig(Context context, FirebaseRemoteConfig firebaseRemoteConfig,
                                                     Runnable onNoticesAvailable) {
        String notices = firebaseRemoteConfig.getString("notices");
        // An empty remote value, the default, keeps the stored notices untouched.
        if (!notices.isEmpty()) {
            Preferences.setNotices(context, notices);
            try {
                Logger.debug("%s: %s", "notices", notices);
                // Runs after the store, so the check parses the value just fetched.
                if (hasNewNotices(context)) {
                    if (onNoticesAvailable != null) {
                        onNoticesAvailable.run();
                    }
                }
            } catch (Exception ex) {
                Logger.error("#: error parsing notices: %s", ex.getMessage());
            }
        }
    }

    public static boolean hasNotices(Context context) {
        return !getNotices(context).isEmpty();
    }

    public static boolean hasNewNotices(Context context) {
        return !getNewNotices(context).isEmpty();
    }

    /**
     * Returns the current notices whose id is not in the read list, in parse order; a notice with
     * a null id never equals a read id, so it always counts as new.
     */
    public static List<Notice> getNewNotices(Context context) {
        List<Notice> items = new ArrayList<>();
        try {
            List<Notice> notices = getNotices(context);
            String noticesRead = Preferences.getNoticesRead(context);
            // An empty stored string splits into one empty segment, which the check below skips,
            // so nothing counts as read.
            String[] ids = noticesRead.split(",");
            for (Notice notice : notices) {
                boolean add = true;
                for (String readId : ids) {
                    if (!readId
                            .isEmpty()) {
                        if (readId.equals(notice.getId())) {
                            add = false;
                            break;
                        }
                    }
                }
                if (add) {
                    items.add(notice);
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return items;
    }

    /**
     * Appends ids without removing duplicates; with "a,b" stored and a notice "c" the result is
     * "a,b,c", and with nothing stored it is "c".
     */
    public static void markNoticesAsRead(Context context, List<Notice> notices) {
        try {
            StringBuilder noticesRead = new StringBuilder();
            noticesRead.append(Preferences.getNoticesRead(context));
            for (Notice notice : notices) {
                // Notices without an id are skipped, because they could not be matched later.
                if (notice.getId() != null) {
                    if (noticesRead.length() > 0) {
                        noticesRead.append(',');
                    }
                    noticesRead.append(notice.getId());
                }
            }
            Logger.debug("#: setting notices read: %s", noticesRead
                    .toString());
            Preferences.setNoticesRead(context, noticesRead.toString());
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Keeps only read ids that match a notice getNotices returns now; because that list is
     * filtered by date and version, ids of expired or untargeted notices are dropped as well. For
     * example, read "a,x,b" with current ids a and b becomes "a,b".
     */
    public static void cleanupNoticesRead(Context context) {
        try {
            String noticesPref = Preferences.getNotices(context);
            // With no stored notices the read list is left as it is.
            if (!noticesPref.isEmpty()) {
                List<Notice> notices = getNotices(context);
                String noticesRead = Preferences.getNoticesRead(context);

                StringBuilder updatedNoticesRead = new StringBuilder(noticesRead.length());

                // keep only read ids that still belong to a current notice
                String[] ids = noticesRead.split(",");
                for (String readId : ids) {
                    if (readId.isEmpty()) {
                        continue;
                    }
                    for (Notice notice : notices) {
                        if (readId.equals(notice.getId())) {
                            if (updatedNoticesRead.length() > 0) {
                                updatedNoticesRead.append(',');
                            }
                            updatedNoticesRead.append(readId);
                            break;
                        }
                    }
                }
                Logger.debug("#: setting notices: %s", noticesPref);
                Logger.debug("#: setting notices read: %s", updatedNoticesRead
                        .toString());
                Preferences.setNoticesRead(context, updatedNoticesRead.toString());
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
