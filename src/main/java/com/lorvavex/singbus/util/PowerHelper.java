package com.lorvavex.singbus.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.domain.preference.Preferences;

/**
 * Battery optimisation (Doze, Android 6 and later) delays the alarms and location updates that
 * alerts rely on.
 */
public final class PowerHelper {

    /**
     * Shows the explanation when the app is battery optimised and the user still wants the warning
     * (pref_warn_power_optimization).
     */
    public static void checkBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Preferences.isWarnPowerOptimization(context)) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                showBatteryOptimizationsExplanation(context);
            }
        }
    }

    /**
     * Explains why alerts may not work, with a way to the battery optimisation settings and one to
     * stop the warning.
     */
    public static void showBatteryOptimizationsExplanation(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.title_battery_optimizations))
                .setMessage(context.getString(R.string.msg_battery_optimizations))
                .setNegativeButton(context.getString(R.string.label_close), (dialog, which) -> {})
                .setNeutralButton(context.getString(R.string.action_do_not_show_again), (dialog, which) ->
                        Preferences.setWarnPowerOptimization(context, false))
                .setIcon(android.R.drawable.ic_dialog_alert);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setPositiveButton(context.getString(R.string.label_settings), (dialog, which) ->
                    context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        }
        builder.show();
    }
}
