/*
 * Bootstraps the application process before any activity runs. onCreate puts a crash-reporting
 * step in front of whatever default uncaught-exception handler was already installed, then
 * registers lifecycle callbacks that keep a reference to the resumed activity. After that it
 * initializes configurations, makes sure bus data is present and initializes analytics, in that
 * order. getCurrentActivity exposes the activity the callbacks last saw resumed.
 */
package com.lorvavex.singbus;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.Configurations;
import com.lorvavex.singbus.domain.DataMall;
import com.lorvavex.singbus.util.Logger;

/**
 * The application instance bootstrapper.
 * 
 */
public class App extends MultiDexApplication {

	/**
	 * Whether this is a debug environment.
	 */
	public static final boolean DEBUG = BuildConfig.DEBUG;

	/**
	 * The current activity.
	 */
	private Activity currentActivity;

	/**
	 * The delegate UncaughtExceptionHandler that's being replaced so that
	 * modules such as analytics can do their work before it is called.
	 */
	private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

	/* this is where the initial bootstrapping happens */
	@Override
	public void onCreate() {
		super.onCreate();

		Logger.debug("#: handling uncaught exception..");
		// The existing default handler is saved before it is replaced, so the new handler can pass
		// the crash on to it afterwards.
		uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Analytics records the error first, then the saved handler receives the same thread and
		// error, so normal crash handling still follows.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			Analytics.trackCritical(error);
			uncaughtExceptionHandler.uncaughtException(thread, error);
		});

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity,
					Bundle savedInstanceState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
				// Cleared on pause, so the field holds an activity only between its resume and its
				// pause.
				currentActivity = null;
			}

			@Override
			public void onActivityResumed(Activity activity) {
				currentActivity = activity;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity,
					Bundle outState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}
		});

		Logger.debug("#: initializing configurations..");
		// Configurations are set up before bus data is loaded and before analytics is initialized.
		Configurations.initialize(this);

		Logger.debug("#: loading bus data..");
		DataMall.ensureData(getApplicationContext());

		Logger.debug("#: initializing analytics..");
		Analytics.initialize(this);

		Logger.debug("#: application created.");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.debug("#: configuration change detected.");
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Returns null while no activity is resumed, for example in the gap between one activity
     * pausing and the next one resuming.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
