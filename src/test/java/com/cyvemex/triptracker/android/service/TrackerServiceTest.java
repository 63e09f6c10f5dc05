/*
 * Runs the tracker through TripReplay by starting it in setUp, playing scripted lines and reading
 * the text the screen shows. It also follows the SatellitesVisible count through a subscriber on
 * the default EventBus. These tests are the counterpart of LocationListenerTest: here a running
 * tracker consumes the sticky requests that the listener posts.
 */
package com.cyvemex.triptracker.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import com.cyvemex.triptracker.android.TripReplay;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.model.GpsPosition;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

    private final TripReplay trip = new TripReplay();
    private int satellitesVisible;

    @Before
    public void start() throws Exception {
        EventBus.getDefault().register(this);
        trip.start();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        trip.tearDown();
    }

    public void onEvent(TrackerServiceEvents.SatellitesVisible event) {
        satellitesVisible = event.count;
    }

    @Test
    public void recordsLocationThatTheScreenShowsUntilStopped() throws Exception {
        assertEquals("Waiting for location", trip.screen());
        // The two numbers are the visible satellite count and the count used in the fix, as the
        // later screen text "5 satellites in fix" shows.
        trip.play("satellites 8 5");
        assertEquals(8, satellitesVisible);
        assertEquals(8, Session.getInstance().getVisibleSatelliteCount());
        trip.play("activity 0");
        assertEquals("Detected activity: 0", trip.screen());

        trip.play("location gps 48.1371 11.5754 12.5 90 6 900");
        // Only the GPS listener's copy is recorded, not the passive one's.
        List<GpsPosition> positions = GpsPosition.listAll(GpsPosition.class);
        // The played location reaches both the GPS listener and the passive one, but exactly one
        // row is expected.
        assertEquals(1, positions.size());
        assertEquals(48.1371, positions.get(0).getLatitude(), 0);
        assertEquals(12.5f, positions.get(0).getSpeed(), 0);
        assertEquals("Location: 48.1371, 11.5754 (5 satellites in fix)", trip.screen());

        trip.stop();
        assertEquals("Tracker stopped", trip.screen());
    }

    @Test
    public void switchingProvidersRestartsTheRequests() throws Exception {
        trip.play("provider gps off");
        assertEquals("Location services unavailable", trip.screen());
        trip.play("provider gps on");
        assertEquals("Waiting for location", trip.screen());
        // The running tracker consumes the restart request, so no sticky event is left, unlike the
        // listener-only test.
        assertNull(EventBus.getDefault().getStickyEvent(TrackerServiceEvents.RequestRestartLocationManager.class));
    }

    @Test
    public void unavailableProviderStopsTheRequestsUntilTheAlarm() throws Exception {
        trip.play("status gps 2"); // available
        assertEquals(1, trip.gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        trip.play("status gps 0"); // out of service
        // The alarm request has been consumed, and the GPS location requests are removed.
        assertNull(EventBus.getDefault().getStickyEvent(TrackerServiceEvents.RequestSetAlarmNextPoint.class));
        assertTrue(trip.gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // After 61 s the alarm is expected to fire and request GPS updates again, so the next
        // location is recorded.
        trip.play("wait 61");
        assertEquals(1, trip.gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        trip.play("location gps 48.1371 11.5754 0 0 6 900");
        assertNotNull(GpsPosition.first(GpsPosition.class));
    }
}
