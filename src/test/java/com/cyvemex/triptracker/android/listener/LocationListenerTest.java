/*
 * Drives a LocationListener registered for GPS directly on TripReplay's location manager, with no
 * tracker service running. It checks which sticky EventBus requests each status or provider change
 * leaves behind.
 */
package com.cyvemex.triptracker.android.listener;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.location.LocationManager;

import com.cyvemex.triptracker.android.TripReplay;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationListenerTest {

    private final TripReplay trip = new TripReplay();

    @After
    public void tearDown() {
        trip.tearDown();
    }

    /** With no tracker running yet, the requests stay for it. */
    @Test
    public void providerChangesLeaveStickyRequests() throws Exception {
        trip.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener(trip.locationManager, false));
        EventBus bus = EventBus.getDefault();
        trip.play("status gps 2"); // available
        assertNull(bus.getStickyEvent(TrackerServiceEvents.RequestSetAlarmNextPoint.class));
        for (String line : new String[]{"status gps 0", "status gps 1"}) { // out of service, temporarily unavailable
            trip.play(line);
            // removeStickyEvent both checks for the event and clears it, so each loop pass sees
            // only the event its own line posted.
            assertNotNull(bus.removeStickyEvent(TrackerServiceEvents.RequestSetAlarmNextPoint.class));
        }
        for (String line : new String[]{"provider gps off", "provider gps on"}) {
            trip.play(line);
            assertNotNull(bus.removeStickyEvent(TrackerServiceEvents.RequestRestartLocationManager.class));
        }
    }
}
