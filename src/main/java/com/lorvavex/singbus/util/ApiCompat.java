/*
 * Static pass-throughs that forward each call unchanged to the given service, view pager or layout
 * params, so callers reach these framework and library members through one class.
 */
package com.lorvavex.singbus.util;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.WindowManager;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.background.systemjob.SystemJobService;
import androidx.work.impl.foreground.SystemForegroundService;

import com.lorvavex.singbus.domain.alarm.AlarmService;
import com.lorvavex.singbus.domain.journeytracker.JourneyTrackerService;

public final class ApiCompat {

    public static Context getApplicationContext(SystemJobService systemJobService) {
        return systemJobService.getApplicationContext();
    }

    /**
     * Assigns the option straight to the field, with no check of the value or the API level.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int option) {
        layoutParams.layoutInDisplayCutoutMode = option;
    }

    public static Application getApplication(SystemJobService systemJobService) {
        return systemJobService.getApplication();
    }

    /**
     * Tells the job service the job is done; wantReschedule asks the system to run it again.
     */
    public static void jobFinished(SystemJobService systemJobService, JobParameters jobParameters, boolean wantReschedule) {
        systemJobService.jobFinished(jobParameters, wantReschedule);
    }

    /**
     * Hands every argument through to the ViewPager2 unchanged.
     */
    public static void saveAttributeDataForStyleable(ViewPager2 instance, Context context, int[] attrs, AttributeSet attrsSet, TypedArray array, int defStyleAttr, int defStyleRes) {
        instance.saveAttributeDataForStyleable(context, attrs, attrsSet, array, defStyleAttr, defStyleRes);
    }

    /**
     * The three startForeground overloads differ only in the service type; each passes the
     * notification id, the notification and a foreground service type.
     */
    public static void startForeground(SystemForegroundService systemForegroundService, int notificationId, Notification notification, int foregroundServiceType) {
        systemForegroundService.startForeground(notificationId, notification, foregroundServiceType);
    }

    public static void startForeground(AlarmService alarmService, int notificationId, Notification notification, int foregroundServiceType) {
        alarmService.startForeground(notificationId, notification, foregroundServiceType);
    }

    public static void startForeground(JourneyTrackerService journeyTrackerService, int notificationId, Notification notification, int foregroundServiceType) {
        journeyTrackerService.startForeground(notificationId, notification, foregroundServiceType);
    }
}
