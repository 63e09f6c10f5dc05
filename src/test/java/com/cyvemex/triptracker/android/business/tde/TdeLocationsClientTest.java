/*
 * Tests TdeLocationsClient against a TdeServerStandIn HTTP server. Settings are written to the
 * default SharedPreferences, and a TDE session is opened from them. Each test records pending
 * GpsPosition rows, starts a send or an auto-sync, and waits with TripReplay.pump until a callback
 * or a TdeLocationsSynced event arrives. The test class itself is the result interface, so
 * onComplete and onError fill fields that the assertions read. setUp marks the session started and
 * tearDown clears that flag and stops the server.
 */
package com.cyvemex.triptracker.android.business.tde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.cyvemex.triptracker.android.TripReplay;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.model.GpsPosition;
import com.cyvemex.triptracker.android.model.GpsPositionSynced;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;
import com.cyvemex.triptracker.android.stubs.TdeServerStandIn;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TdeLocationsClientTest implements TdeLocationsResultInterface {

    private final long now = System.currentTimeMillis();
    private TdeServerStandIn tde;
    private final List<Integer> synced = new ArrayList<>();
    private Integer completed;
    private VolleyError error;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which url() then reports.
        tde = new TdeServerStandIn(0);
        settings("tde_server_url", tde.url(), "tde_user_id", "42", "tde_token", "secret", "tde_unit_id", "unit-7", "tde_driver_id", "driver-3");
        Session.getInstance().setStarted(true);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        Session.getInstance().setStarted(false);
        tde.stop();
    }

    /**
     * Pairs are key then value, and each call overrides only the keys it names. The session is
     * reopened afterwards so that the client sees the new values.
     */
    private void settings(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // A null value, as in withoutTdeSessionNothingIsSent, removes the key, since putString
            // treats null as remove.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(keysAndValues[i], keysAndValues[i + 1]).commit();
        }
        TdeSessionManager.getInstance().openSession(new PreferenceHelper(RuntimeEnvironment.getApplication()));
    }

    /** Records a point of unit-7 and driver-3 taken the given seconds ago, at 5 m accuracy unless 20 is asked. */
    private static void record(long secondsAgo, float speed, boolean inaccurate, int activity) {
        Location location = new Location("gps");
        // The point's time is the current time minus secondsAgo converted to milliseconds.
        location.setTime(System.currentTimeMillis() - secondsAgo * 1000);
        location.setSpeed(speed);
        location.setAccuracy(inaccurate ? 20 : 5);
        // The saved row stays pending until a sync sends it.
        new GpsPosition("unit-7", "driver-3", location, activity).save();
    }

    public void onEvent(TrackerServiceEvents.TdeLocationsSynced event) {
        synced.add(event.count);
    }

    @Override
    public void onProgressUpdate(int totalToSend, int totalSent) {
    }

    @Override
    public void onComplete(int amountSynced) {
        completed = amountSynced;
    }

    @Override
    public void onError(VolleyError error) {
        this.error = error;
    }

    /** @return ignition and speed of the point that TDE received at the index */
    private String ignitionAndSpeed(int i) throws Exception {
        return tde.points.get(i).getBoolean("ignition") + " " + tde.points.get(i).getInt("speed");
    }

    @Test
    public void sendsPendingPointsInBatchesWithTheRules() throws Exception {
        settings("save_synced_locations", "true");
        record(3600, 0, false, -1);    // 0: standing, no moving point before: ignition off
        record(3590, 50, false, -1);   // 1: 180 km/h, capped
        // Points 2 to 32 lie 10 s apart, from 3580 to 3280 s ago, and only point 5 gets 20 m
        // accuracy.
        for (int i = 2; i <= 32; i++) {
            record(3600 - i * 10, 10, i == 5, 0);
        }
        record(2980, 10, false, 0);    // 33: 300 s after 32, so 32 has ignition off
        record(2970, 10, false, 0);
        record(2000, 10, false, 3);    // an activity that isn't monitored
        record(30, 10, false, 0);      // newer than the ignition gap: held back

        new TdeLocationsClient(RuntimeEnvironment.getApplication()).sendPendingLocations(this);
        TripReplay.pump(() -> completed != null, 10000);

        // 37 rows exist, and the 35 sendable ones go out as a batch of 30 and then a batch of 5.
        assertEquals(List.of(30, 5), tde.batches);
        assertEquals("false 0", ignitionAndSpeed(0));
        // 50 m/s is 180 km/h and is expected to be cut to 159, while 10 m/s gives the 36 km/h
        // checked below.
        assertEquals("true 159", ignitionAndSpeed(1));
        assertEquals("false 0", ignitionAndSpeed(32));
        assertEquals("true 36", ignitionAndSpeed(33));
        JSONObject point = tde.points.get(5);
        assertEquals("unit-7 driver-3 Unreliable", point.getString("unitId") + " " + point.getString("driverId") + " " + point.getString("gpsQuality"));
        assertEquals("Excellent", tde.points.get(4).getString("gpsQuality"));
        // The time is expected in UTC as whole seconds with a trailing Z.
        assertTrue(point.getString("time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));

        assertEquals(35, (int) completed);
        assertEquals(List.of(35), synced);
        // The unmonitored-activity point and the too-recent point stay pending. With
        // save_synced_locations on, the 35 sent rows are kept as GpsPositionSynced.
        assertEquals(2, GpsPosition.count(GpsPosition.class));
        assertEquals(35, GpsPositionSynced.count(GpsPositionSynced.class));
        assertNotNull(Session.getInstance().getTdeSession().getLastSync());
    }

    @Test
    public void refusedPointsReachOnErrorAndStayPending() throws Exception {
        // A blank token is expected to reach the server as a blank Authorization header, which
        // TdeServerStandIn answers with 401 and errorText.
        settings("tde_token", " ");
        record(600, 10, false, -1);

        new TdeLocationsClient(RuntimeEnvironment.getApplication()).sendPendingLocations(this);
        TripReplay.pump(() -> error != null, 10000);

        assertEquals("Not authorized", new JSONObject(error.getMessage()).getString("errorText"));
        assertEquals(1, GpsPosition.count(GpsPosition.class));
        // The sync event is still posted, carrying a count of 0.
        assertEquals(List.of(0), synced);
    }

    @Test
    public void withoutTdeSessionNothingIsSent() throws Exception {
        settings("tde_token", null);
        record(600, 10, false, -1);

        new TdeLocationsClient(RuntimeEnvironment.getApplication()).sendPendingLocations(this);

        // Without a token no session exists, so completion is expected at once, without pumping.
        assertEquals(0, (int) completed);
        assertTrue(tde.batches.isEmpty());
    }

    @Test
    public void autoSyncRunsEachIntervalAndOnceMoreWhenCancelled() throws Exception {
        TdeLocationsClient client = new TdeLocationsClient(RuntimeEnvironment.getApplication());
        record(900, 10, false, -1);
        client.setupAutoSync();
        // setupAutoSync is expected to run the first sync right away.
        TripReplay.pump(() -> synced.size() == 1, 10000);
        assertEquals(1, tde.points.size());

        record(800, 10, false, -1);
        // After 59 s no second request has gone out; one more second reaches the interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, tde.batches.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        client.setupAutoSync();    // while that sync runs: retried after an interval, unless cancelled
        TripReplay.pump(() -> synced.size() == 2, 10000);
        assertEquals(2, tde.points.size());

        record(700, 10, false, -1);
        // Cancelling returns true and still triggers one last sync, which sends the 700-second
        // point.
        assertTrue(client.cancelAutoSync());
        TripReplay.pump(() -> synced.size() == 3, 10000);
        assertEquals(3, tde.points.size());
        // Two more intervals pass with no further sync, which shows that cancelling stopped the
        // schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertFalse(client.isRunning());
        assertEquals(3, synced.size());
    }
}
