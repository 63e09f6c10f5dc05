/*
 * Checks that AccelerationEventProcessor posts acceleration updates and harsh-acceleration events
 * on the default EventBus, by feeding it a synthetic drive and collecting what arrives through the
 * two onEvent subscribers. Registering before each test and unregistering after it keeps one
 * test's events out of the next test's lists.
 */
package com.cyvemex.triptracker.android.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccelerationEventProcessorTest {

    private final List<TrackerServiceEvents.AccelerationUpdate> updates = new ArrayList<>();
    private final List<TrackerServiceEvents.HarshAccelerationUpdate> harsh = new ArrayList<>();

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(TrackerServiceEvents.AccelerationUpdate event) {
        updates.add(event);
    }

    public void onEvent(TrackerServiceEvents.HarshAccelerationUpdate event) {
        harsh.add(event);
    }

    /** Rest, a push of the given g along y for 0.8 s, then rest again, with the device rolled by the given degrees; 140 samples. */
    private void drive(double rollDegrees, float force) throws InterruptedException {
        AccelerationEventProcessor processor = new AccelerationEventProcessor();
        float g = SensorManager.GRAVITY_EARTH;
        // Roll splits gravity between x and z: at 0 degrees all of g sits on z, and at 30 degrees
        // x gets g·0.5 ≈ 4.9 m/s² and z gets g·0.866 ≈ 8.5 m/s².
        float x = (float) (g * Math.sin(Math.toRadians(rollDegrees)));
        float z = (float) (g * Math.cos(Math.toRadians(rollDegrees)));
        processor.processNewSensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 0, new float[]{0, 22, -40});
        for (int i = 0; i < 140; i++) {
            // Samples 60 to 99 carry the push, which is 40 samples at 20 ms each, or 0.8 s.
            float y = i >= 60 && i < 100 ? force * g : 0;
            // The timestamp passed is the sample index, not a time in milliseconds.
            processor.processNewSensorEvent(Sensor.TYPE_ACCELEROMETER, i, new float[]{x, y, z});
            // Because timestamps only count samples, this real pause is what spreads the push over
            // about 800 ms of wall time, which the duration assertion relies on.
            Thread.sleep(20);
        }
    }

    @Test
    public void levelBrakeAndSpeedUpGiveOneHarshAccelerationEach() throws Exception {
        drive(0, -0.35f);
        // The first 50 samples yield no update, so 140 − 50 = 90 updates arrive and the first
        // carries timestamp 50.
        assertEquals(140 - 50, updates.size());
        assertEquals(50, updates.get(0).timestamp);
        assertEquals(1, harsh.size());

        Session session = Session.getInstance();
        TrackerServiceEvents.HarshAccelerationUpdate event = harsh.get(0);
        assertTrue(event.magnitude > AccelerationEventProcessor.GRAVITY_VARIATION_TO_START_TRACK);
        assertEquals(session.getLastHarshAccelerationMagnitude(), event.magnitude, 0);
        assertTrue(event.duration >= 450);
        assertEquals(session.getLastHarshAccelerationDuration(), event.duration);
        // A negative force along y is expected to count as a brake.
        assertTrue(event.isBrake);

        // A second drive uses a fresh processor but appends to the same lists, so harsh.get(1) is
        // the speed-up.
        drive(0, 0.35f);
        assertFalse(harsh.get(1).isBrake);
    }

    @Test
    public void rolledDeviceBlocksDetection() throws Exception {
        // With 4.9 m/s² of gravity moved onto x, updates still flow but no harsh event is
        // expected.
        drive(30, -0.35f);
        assertEquals(140 - 50, updates.size());
        assertTrue(harsh.isEmpty());
    }
}
