/*
 * Counts sensor readings whose summed three values jump by more than 12 from the last counted sum.
 * It calls onShake when three such readings each arrive under 200 ms after the previous one and
 * within 400 ms of the first. Then it starts afresh. The listener must be set first.
 */
package com.priraren.estrattore;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class ShakeDetector implements SensorEventListener
{
    private long startTime = 0;
    private int count = 0;
    private long lastTime;
    private float lastX = 0, lastY = 0, lastZ = 0;

    interface OnShakeListener {
        void onShake();
    }

    private OnShakeListener listener;

    private void reset() {
        startTime = 0;
        count = 0;
        lastTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

    void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Before anything is counted, or after reset, the reference sum is 0.
        if (Math.abs(x + y + z - lastX - lastY - lastZ) > 12) {
            long now = System.currentTimeMillis();
            if (startTime == 0) {
                startTime = now;
                lastTime = now;
            }
            // movements closer than 200 ms count as one shake sequence
            if (now - lastTime < 200) {
                lastTime = now;
                count++;
                lastX = x;
                lastY = y;
                lastZ = z;
                // Once 400 ms have passed since the first reading, this can't fire until a gap
                // resets the count.
                if (count >= 3 && now - startTime < 400) {
                    listener.onShake();
                    reset();
                }
            } else
                reset();
        }
    }
}
