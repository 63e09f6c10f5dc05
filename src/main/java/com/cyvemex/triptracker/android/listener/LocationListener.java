package com.cyvemex.triptracker.android.listener;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;

import de.greenrobot.event.EventBus;

import java.util.Iterator;

/**
 * An instance of this class is used as the listener for GPS and network location updates. It inserts a <code>Bundle</code> into the received
 * <code>Location</code> that indicates whether it is from the locationManager passive provider and how many GPS satellites were used in the latest update.
 */
@SuppressWarnings("WeakerAccess")
public class LocationListener implements android.location.LocationListener, GpsStatus.Listener {

    protected LocationManager locationManager;
    protected boolean isPassiveProvider;
    /**
     * Written on each satellite status event and read in onLocationChanged, so a location carries
     * the count from the most recent status event, or 0 if there was none.
     */
    protected int satellitesUsedInFix;

    /**
     * Allocates a new instance of the location listener, which uses the given LocationManager to query the GPS status.
     *
     * @param locationMgr LocationManager
     * @param isPassive Whether this listener receives updates from the passive provider
     */
    public LocationListener(LocationManager locationMgr, boolean isPassive) {
        locationManager = locationMgr;
        isPassiveProvider = isPassive;
    }

    /**
     * If the location is valid, prepares a <code>Bundle</code> with information about the provider.
     *
     * @param location Location update
     */
    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored, so it gets no extras.
        if (location != null) {
            try {
                Bundle bundle = new Bundle();
                // Consumers read these key names from the location extras, so they must stay in
                // sync.
                bundle.putBoolean("PASSIVE_PROVIDER", isPassiveProvider);
                bundle.putInt("SATELLITES_FIX", satellitesUsedInFix);
                // setExtras replaces any extras the provider attached, so only these two keys
                // remain.
                location.setExtras(bundle);
                EventBus.getDefault().post(new TrackerServiceEvents.LocationUpdate(location));
            } catch (Exception e) {
                Log.e("onLocationChanged", e.getMessage());
            }
        }
    }

    /**
     * Called if the provider becomes unavailable. Requests restarting the LocationManager.
     *
     * @param provider Provider
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.i(LocationListener.class.getSimpleName(), "Provider disabled: " + provider);
        // Both enabling and disabling a provider lead to a restart, so the listener registration
        // follows the current set of providers.
        restartManager();
    }

    /**
     * Called if the provider becomes available. Requests restarting the LocationManager.
     *
     * @param provider Provider
     */
    @Override
    public void onProviderEnabled(String provider) {
        Log.i(LocationListener.class.getSimpleName(), "Provider enabled: " + provider);
        restartManager();
    }

    /**
     * Called if the status of the provider changes (e.g. reception or permission problems). Logs the change and, when the provider
     * cannot deliver locations, tells the TrackerService to set an alarm for the next location request.
     *
     * @param provider Provider
     * @param status Status indicator
     * @param extras Extra information
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        // Out of Service and Temporarily Unavailable both mean no location is coming for now, so an alarm is requested for the next attempt.

        if (status == LocationProvider.OUT_OF_SERVICE) { // Outside service area or GPS powered off
            Log.i(LocationListener.class.getSimpleName(), provider + " is out of service");
            setAlarmForNextGpsRequest();
        }
        if (status == LocationProvider.AVAILABLE) { // Service is up and running
            Log.i(LocationListener.class.getSimpleName(), provider + " is available");
        }
        if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) { // Powerful obstacles blocking, could be after entering a tunnel or when GPS chip can't lock
            Log.i(LocationListener.class.getSimpleName(), provider + " is temporarily unavailable");
            setAlarmForNextGpsRequest();
        }
    }

    /**
     * Called when the status of the GPS provider changes. Notably, it recounts how many satellites the GPS
     * provider was using in its most recent location update.
     *
     * @param event Event
     *
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                Log.i(LocationListener.class.getSimpleName(), "GPS started, waiting for fix");
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                Log.d(LocationListener.class.getSimpleName(), "Fix obtained");
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                Log.i(LocationListener.class.getSimpleName(), "GPS paused");
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                try {
                    // Throws SecurityException without location permission. That is caught below,
                    // which leaves satellitesUsedInFix unchanged.
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);

                    int maxSatellites = gpsStatus.getMaxSatellites();

                    Iterator<GpsSatellite> satellites = gpsStatus.getSatellites().iterator();
                    int count = 0;
                    // Reset before recounting so the value reflects only this status event and
                    // never accumulates across events.
                    satellitesUsedInFix = 0;
                    // The loop is bounded by getMaxSatellites() as well as by the iterator.
                    while (satellites.hasNext() && count <= maxSatellites) {
                        count++;
                        GpsSatellite satellite = satellites.next();
                        if (satellite.usedInFix()) {
                            satellitesUsedInFix++;
                        }
                    }

                    // This passes every satellite examined, not only those used in the fix.
                    setSatelliteInfo(count);

                } catch (SecurityException e) {
                    Log.e("TrackerService", "Error during GPS manager start", e);
                }
            // The satellite status case falls through to here, where nothing else happens.
            default:
        }
    }

    /**
     * Posts a sticky event that the tracking service will receive and respond to
     * by setting an alarm for the next location request.
     *
     */
    private void setAlarmForNextGpsRequest() {
        // A sticky post keeps the latest event, so a subscriber that registers later still
        // receives the request.
        EventBus.getDefault().postSticky(new TrackerServiceEvents.RequestSetAlarmNextPoint());
    }

    /**
     * Restart LocationManager's LocationListener.
     *
     */
    private void restartManager() {
        // This is sticky for the same reason: the tracking service gets the restart request even
        // if it registers after the provider change.
        EventBus.getDefault().postSticky(new TrackerServiceEvents.RequestRestartLocationManager());
    }

    /**
     * Stores the number of visible satellites in the session and posts it as an event.
     *
     * @param count Visible satellite quantity
     */
    private void setSatelliteInfo(int count) {
        Session.getInstance().setVisibleSatelliteCount(count);
        // A plain post reaches only current subscribers. Later readers use the value stored in the
        // session.
        EventBus.getDefault().post(new TrackerServiceEvents.SatellitesVisible(count));
    }
}
