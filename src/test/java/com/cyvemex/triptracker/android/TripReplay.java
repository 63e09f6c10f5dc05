package com.cyvemex.triptracker.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvemex.triptracker.android.business.tde.TdeSessionManager;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.service.TrackerService;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;
import com.cyvemex.triptracker.android.stubs.ShadowGpsLocationManager;
import com.cyvemex.triptracker.android.stubs.TdeServerStandIn;

import de.greenrobot.event.EventBus;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays the device and the user: reads a trip file, starts the app in Robolectric, feeds it sensors, locations,
 * satellites and provider changes, stops it and prints what came out. Run: mvn -q test -Dtest=TripReplay -Dtrip=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class TripReplay {

    public final Application app = RuntimeEnvironment.getApplication();
    public final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    public final ShadowGpsLocationManager gps = Shadow.extract(locationManager);
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    public TdeServerStandIn tde;
    public ActivityController<MainActivity> activity;
    public ServiceController<TrackerService> service;
    private int startId;
    private boolean synced;

    @Test
    public void replay() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("trip", "trips/example.trip")))) {
            // The settings come first; the app starts at the first other line that isn't a comment.
            if (service == null && !line.matches("set .*|#.*|\\s*")) {
                start();
            }
            play(line);
        }
        stop();
        Session session = Session.getInstance();
        System.out.println("Screen: " + screen());
        System.out.println("Session: " + session.getVisibleSatelliteCount() + " satellites visible, acceleration " + session.getCurrentAccelerationMagnitude()
                + " g, last harsh one " + session.getLastHarshAccelerationMagnitude() + " g for " + session.getLastHarshAccelerationDuration()
                + " ms, brake " + session.getLastHarshAccelerationIsBrake());
        System.out.println("TDE received " + tde.points.size() + " points in batches " + tde.batches);
    }

    /** Starts the TDE stand-in, then the app as a user does, and the service that it asks for. */
    public void start() throws Exception {
        tde = new TdeServerStandIn(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tde_server_url", tde.url()).commit();
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        EventBus.getDefault().register(this);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(TrackerService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, ++startId);
        pump(() -> true, 0);
    }

    /** Stops the service and lets its last sync finish. */
    public void stop() throws InterruptedException {
        boolean syncing = TdeSessionManager.getInstance().hasSession();
        synced = false;
        service.destroy();
        if (syncing) {
            pump(() -> synced, 10000);
        }
    }

    public void onEvent(TrackerServiceEvents.TdeLocationsSynced event) {
        synced = true;
    }

    public String screen() {
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    /** Plays one line of a trip file. */
    public void play(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "set": // set KEY VALUE
                PreferenceManager.getDefaultSharedPreferences(app).edit().putString(w[1], w[2]).commit();
                break;
            case "accel": // accel X Y Z [REPEAT], in m/s², 20 ms apart
                for (int i = 0; i < (w.length > 4 ? Integer.parseInt(w[4]) : 1); i++) {
                    sensor(Sensor.TYPE_ACCELEROMETER, w);
                    Thread.sleep(20);
                }
                break;
            case "magnetic": // magnetic X Y Z, in µT
                sensor(Sensor.TYPE_MAGNETIC_FIELD, w);
                break;
            case "location": // location PROVIDER LAT LON SPEED BEARING ACCURACY AGE, in m/s, degrees, m, s
                Location location = new Location(w[1]);
                location.setLatitude(Double.parseDouble(w[2]));
                location.setLongitude(Double.parseDouble(w[3]));
                location.setSpeed(Float.parseFloat(w[4]));
                location.setBearing(Float.parseFloat(w[5]));
                location.setAccuracy(Float.parseFloat(w[6]));
                location.setTime(System.currentTimeMillis() - Long.parseLong(w[7]) * 1000);
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                gps.simulateLocation(location);
                // Past the listeners' minimum time between updates, ready for the next location.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                break;
            case "satellites": // satellites VISIBLE USED
                GnssStatus.Builder satellites = new GnssStatus.Builder();
                for (int i = 0; i < Integer.parseInt(w[1]); i++) {
                    satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < Integer.parseInt(w[2]), false, 0, false, 0);
                }
                gps.simulateSatellites(satellites.build());
                break;
            case "provider": // provider NAME on|off
                gps.setProviderEnabled(w[1], w[2].equals("on"));
                break;
            case "status": // status NAME 0|1|2: out of service, temporarily unavailable, available
                gps.simulateStatusChanged(w[1], Integer.parseInt(w[2]));
                break;
            case "activity": // activity TYPE, as detected by activity recognition
                EventBus.getDefault().post(new TrackerServiceEvents.DetectedActivityUpdate(Integer.parseInt(w[1])));
                break;
            case "wait": // wait SECONDS
                passTime(Long.parseLong(w[1]));
                break;
            default:
        }
        pump(() -> true, 0);
    }

    private void sensor(int type, String[] w) {
        float[] values = {Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3])};
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(type)).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Lets time pass on the device; a due alarm starts the service again, as Android would. */
    private void passTime(long seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // A sync that the time started gets its answer.
        pump(() -> false, 1000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm != null && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
            alarms.fireAlarm(alarm);
            Intent intent = shadowOf(app).getNextStartedService();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper, where Volley answers, until done or the time has passed. */
    public static void pump(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    @After
    public void tearDown() {
        if (service != null && EventBus.getDefault().isRegistered(service.get())) {
            service.destroy();
        }
        if (activity != null) {
            activity.destroy();
        }
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
        if (tde != null) {
            tde.stop();
        }
    }
}
