/*
 * Runs the tracking in the background. onCreate marks the Session started, opens the TDE session
 * from settings, builds the listeners, the acceleration processor and the TDE client, registers
 * for sensors and sticky EventBus events, and schedules auto sync only when a session exists. Each
 * onStartCommand drops and re-requests updates from the GPS, network and passive providers, then
 * posts whether any provider is enabled. Location events come back over EventBus and are saved as
 * GpsPosition rows tagged with the last detected activity. Sticky request events either restart
 * the requests when the enabled providers changed, or stop them and arm an alarm that starts the
 * service again.
 */
package com.cyvemex.triptracker.android.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.cyvemex.triptracker.android.business.AccelerationEventProcessor;
import com.cyvemex.triptracker.android.business.tde.TdeLocationsClient;
import com.cyvemex.triptracker.android.business.tde.TdeSession;
import com.cyvemex.triptracker.android.business.tde.TdeSessionManager;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.listener.LocationListener;
import com.cyvemex.triptracker.android.model.GpsPosition;

import de.greenrobot.event.EventBus;

/**
 * Tracks the trip: listens to locations and sensors, records each location as a GpsPosition and sends the points to TDE.
 * Each start, by the app or by the alarm set when a provider is out of service, requests locations anew.
 */
@SuppressLint("MissingPermission")
public class TrackerService extends Service implements SensorEventListener {

    /**
     * The minimum distance is passed as 0, so only this time throttles updates from each provider.
     */
    private static final long MIN_TIME_BETWEEN_UPDATES_MS = 1000;
    /**
     * Counted on the elapsed-realtime clock from the moment the alarm is set.
     */
    private static final long NEXT_POINT_ALARM_MS = 60000;

    private LocationManager locationManager;
    private SensorManager sensorManager;
    private LocationListener locationListener;
    private LocationListener passiveLocationListener;
    private AccelerationEventProcessor accelerationEventProcessor;
    private TdeLocationsClient tdeLocationsClient;
    /**
     * Stays -1 until the first DetectedActivityUpdate arrives, and is stored in every GpsPosition
     * saved after that.
     */
    private int lastDetectedActivity = -1;
    /**
     * The provider mask from the last request; the restart handler compares it with the current
     * one.
     */
    private int requestedWithProviders;

    @Override
    public void onCreate() {
        super.onCreate();
        Session.getInstance().setStarted(true);
        // The session is opened only here, so changed TDE settings take effect when the service is
        // next created.
        TdeSessionManager.getInstance().openSession(new PreferenceHelper(this));

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationListener(locationManager, false);
        passiveLocationListener = new LocationListener(locationManager, true);
        accelerationEventProcessor = new AccelerationEventProcessor();
        tdeLocationsClient = new TdeLocationsClient(this);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            // On a device without one of these sensors, no events of that type arrive.
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }

        // registerSticky delivers, at once, any sticky event posted before this instance existed,
        // such as a pending restart or alarm request.
        EventBus.getDefault().registerSticky(this);
        if (TdeSessionManager.getInstance().hasSession()) {
            // Without a session, no auto sync is scheduled, although positions are still saved.
            tdeLocationsClient.setupAutoSync();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestLocationUpdates();
        // The intent is not read, so a START_STICKY restart with a null intent behaves like any
        // other start.
        return START_STICKY;
    }

    private void requestLocationUpdates() {
        // Removing the listeners first means each start registers from scratch, whatever the
        // previous start left in place.
        stopLocationUpdates();
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES_MS, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BETWEEN_UPDATES_MS, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_BETWEEN_UPDATES_MS, 0, passiveLocationListener);
        locationManager.addGpsStatusListener(locationListener);

        // This is read after requesting, so a later restart request can tell whether the providers
        // changed since.
        requestedWithProviders = enabledProviders();
        if (requestedWithProviders != 0) {
            EventBus.getDefault().post(new TrackerServiceEvents.WaitingForLocation());
        } else {
            EventBus.getDefault().post(new TrackerServiceEvents.LocationServicesUnavailable());
        }
    }

    /**
     * @return Which of GPS (1) and network (2) are enabled
     */
    private int enabledProviders() {
        // For example, GPS on and network off gives 1, both on gives 3, and both off gives 0.
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0) + (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? 2 : 0);
    }

    private void stopLocationUpdates() {
        locationManager.removeUpdates(locationListener);
        locationManager.removeUpdates(passiveLocationListener);
        locationManager.removeGpsStatusListener(locationListener);
    }

    /**
     * Records the location, unless it came from the passive provider, which repeats the others' locations.
     */
    public void onEvent(TrackerServiceEvents.LocationUpdate event) {
        if (event.location.getExtras().getBoolean("PASSIVE_PROVIDER")) {
            return;
        }
        TdeSession tdeSession = TdeSessionManager.getInstance().getSession();
        // Without a session the point is still saved, with null unit and driver ids.
        String unitId = tdeSession == null ? null : tdeSession.getUnitId();
        String driverId = tdeSession == null ? null : tdeSession.getDriverId();
        new GpsPosition(unitId, driverId, event.location, lastDetectedActivity).save();
    }

    public void onEvent(TrackerServiceEvents.DetectedActivityUpdate event) {
        lastDetectedActivity = event.activityType;
    }

    /**
     * Requests anew when a provider was switched on or off. Requesting from a disabled provider tells the listener at once
     * that it is disabled, so a restart with the same providers would repeat forever.
     */
    public void onEvent(TrackerServiceEvents.RequestRestartLocationManager event) {
        // Removing the sticky event stops registerSticky from replaying it to a later service
        // instance.
        EventBus.getDefault().removeStickyEvent(event);
        if (enabledProviders() != requestedWithProviders) {
            requestLocationUpdates();
        }
    }

    /**
     * Stops requesting locations and sets an alarm that starts the service again to request anew.
     */
    public void onEvent(TrackerServiceEvents.RequestSetAlarmNextPoint event) {
        EventBus.getDefault().removeStickyEvent(event);
        stopLocationUpdates();
        // The same request code and intent yield an equal PendingIntent each time, so a new alarm
        // replaces a pending one instead of adding another.
        PendingIntent restart = PendingIntent.getService(this, 0, new Intent(this, TrackerService.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device,
        // for example firing 60 s later even with the screen off.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + NEXT_POINT_ALARM_MS, restart);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The timestamp is in nanoseconds. The processor receives accelerometer and magnetic
        // samples alike and tells them apart by type.
        accelerationEventProcessor.processNewSensorEvent(event.sensor.getType(), event.timestamp, event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        // The last sync needs the session still started.
        tdeLocationsClient.cancelAutoSync();
        stopLocationUpdates();
        sensorManager.unregisterListener(this);
        EventBus.getDefault().unregister(this);
        Session.getInstance().setStarted(false);
        // This is posted after unregistering, so only other subscribers, such as the screen,
        // receive it.
        EventBus.getDefault().post(new TrackerServiceEvents.TrackerServiceStopped());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
