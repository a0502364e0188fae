/*
 * Tracks the device's compass heading from the accelerometer and magnetometer. startListening
 * registers one static listener that copies each sensor's latest three values into shared arrays,
 * getOrientationAngle turns the current pair of readings into a rotation matrix and returns the
 * azimuth in degrees, and stopListening unregisters it. All state is static, so the class serves
 * one listener for the whole process and getOrientationAngle uses whatever readings arrived last.
 */
package com.lorvavex.singbus.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// orientation helper
public class OrientationHelper {

    private static SensorEventListener listener;

    private static final float[] accelerometerReading = new float[3];
    private static final float[] magnetometerReading = new float[3];
    private static final float[] rotationMatrix = new float[9];
    private static final float[] orientationAngles = new float[3];

    public static void startListening(Context context) {
        try {
            listener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Only the first three values of each event are copied; each array keeps its
                    // last reading until the next event of that sensor type.
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.length);
                    else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.length);
                }
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // A missing sensor is skipped, leaving its reading array unchanged.
            if (accelerometer != null) sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
            Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magneticField != null) sensorManager.registerListener(listener, magneticField, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception e) { Logger.error(e); }
    }

    public static void stopListening(Context context) {
        if (null != listener) {
            try {
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                // Unregisters the listener from both sensors at once, and clearing the field makes
                // later calls do nothing.
                sensorManager.unregisterListener(listener);
                listener = null;
            } catch (Exception e) { Logger.error(e); }
        }
    }

    private static void updateOrientationAngles() {
        // The boolean result is not checked; when no matrix can be computed, the previous matrix
        // contents are reused.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading);
        // "rotationMatrix" now has up-to-date information
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        // "orientationAngles" now has up-to-date information
    }

    public static float getOrientationAngle() {
        float azimuth = 0.0F;
        try {
            updateOrientationAngles();
            // Index 0 of getOrientation's output is the azimuth in radians, from -π to π, so the
            // result lies between -180 and 180 degrees; 0 is returned if anything throws.
            azimuth = (float) Math.toDegrees(orientationAngles[0]);
        } catch (Exception e) { Logger.error(e); }
        return azimuth;
    }
}
