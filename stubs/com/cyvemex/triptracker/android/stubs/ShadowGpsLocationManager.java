/*
 * Stand-in for the device's GPS status, which Robolectric does not serve on SDK 35: a shadow of LocationManager that keeps
 * GpsStatus listeners, answers getGpsStatus from the satellites it was last given and tells listeners of them, and tells
 * location listeners a provider's status (onStatusChanged), which Robolectric does not simulate either.
 */
package com.cyvemex.triptracker.android.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<>();
    private final Map<String, Set<LocationListener>> locationListeners = new HashMap<>();
    private GnssStatus satellites = new GnssStatus.Builder().build();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (!gpsStatusListeners.contains(listener)) {
            gpsStatusListeners.add(listener);
        }
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(satellites, 0);
    }

    @Implementation
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
        super.requestLocationUpdates(provider, minTime, minDistance, listener);
        locationListeners.computeIfAbsent(provider, p -> new LinkedHashSet<>()).add(listener);
    }

    @Implementation
    protected void removeUpdates(LocationListener listener) {
        super.removeUpdates(listener);
        locationListeners.values().forEach(listeners -> listeners.remove(listener));
    }

    /** The device now sees these satellites: the GPS status listeners are told GPS_EVENT_SATELLITE_STATUS. */
    public void simulateSatellites(GnssStatus status) {
        satellites = status;
        for (GpsStatus.Listener listener : new ArrayList<>(gpsStatusListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }

    /** The provider's status changed: its location listeners are told. */
    public void simulateStatusChanged(String provider, int status) {
        for (LocationListener listener : new ArrayList<>(locationListeners.getOrDefault(provider, Set.of()))) {
            listener.onStatusChanged(provider, status, null);
        }
    }
}
