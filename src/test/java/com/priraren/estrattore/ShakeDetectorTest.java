/*
 * Robolectric tests of ShakeDetector's counting, done by feeding onSensorChanged directly.
 * readings turns each number into one accelerometer event whose three axis values add up to that
 * number. The listener set before each test counts shakes.
 */
package com.priraren.estrattore;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
    private final ShakeDetector detector = new ShakeDetector();
    private int shakes;

    @Before
    public void listen() {
        detector.setOnShakeListener(() -> shakes++);
    }

    private void readings(float... sums) {
        for (float sum : sums) {
            // Each sum is split equally over x, y and z, so 20 becomes three values of 20/3.
            detector.onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {sum / 3, sum / 3, sum / 3}).build());
        }
    }

    @Test
    public void threeStrongReadingsInARowAreOneShakeEach() {
        readings(20, 0, 20);
        assertEquals(1, shakes);
        // The two readings after the first shake do not make a second one; the next strong change
        // does.
        readings(20, 0);
        assertEquals(1, shakes);
        readings(20);
        assertEquals(2, shakes);
    }

    @Test
    public void changesOfTwelveOrLessDoNotCount() {
        // Swings of exactly 12 never count, so a change must be larger than 12.
        readings(12, 0, 12, 24, 12, 0);
        assertEquals(0, shakes);
    }

    @Test
    public void aPauseOf200MillisecondsStartsOver() throws InterruptedException {
        readings(20, 0);
        // A real sleep of 250 ms, longer than 200 ms, so the earlier changes no longer count
        // toward a shake.
        Thread.sleep(250);
        readings(20);
        assertEquals(0, shakes);
    }
}
