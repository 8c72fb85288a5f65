package com.xiaomi.mimoji.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the phone's rotation from the accelerometer, so the face detector is given frames the
 * right way up.
 */
public class Accelerometer implements SensorEventListener {

    /**
     * Clockwise rotation of the phone: Deg90 is upright portrait, Deg0 and Deg180 are the two
     * landscape sides and Deg270 is upside down.
     */
    public enum CLOCKWISE_ANGLE {
        Deg0(0), Deg90(1), Deg180(2), Deg270(3);

        private final int value;

        CLOCKWISE_ANGLE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static CLOCKWISE_ANGLE sRotation = CLOCKWISE_ANGLE.Deg90;

    private final SensorManager mSensorManager;
    private boolean mHasStarted;

    public Accelerometer(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        if (mHasStarted || mSensorManager == null) {
            return;
        }
        mHasStarted = true;
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        if (!mHasStarted) {
            return;
        }
        mHasStarted = false;
        mSensorManager.unregisterListener(this);
    }

    public static int getDirection() {
        return sRotation.getValue();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        // A phone lying nearly flat keeps the last rotation.
        if (Math.abs(x) > 3 || Math.abs(y) > 3) {
            if (Math.abs(x) > Math.abs(y)) {
                sRotation = x > 0 ? CLOCKWISE_ANGLE.Deg0 : CLOCKWISE_ANGLE.Deg180;
            } else {
                sRotation = y > 0 ? CLOCKWISE_ANGLE.Deg90 : CLOCKWISE_ANGLE.Deg270;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
