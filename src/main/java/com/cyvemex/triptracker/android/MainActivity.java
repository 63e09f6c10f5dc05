/*
 * Shows the tracker's latest status in a single TextView. onCreate builds the view, registers an
 * EventBus subscriber and starts TrackerService. Each event the subscriber receives overwrites the
 * text, so the screen only ever holds the newest status. onDestroy unregisters the subscriber but
 * does not stop the service.
 */
package com.cyvemex.triptracker.android;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvemex.triptracker.android.common.AbstractEventsSubscriber;
import com.cyvemex.triptracker.android.service.TrackerService;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;

import de.greenrobot.event.EventBus;

/**
 * Starts the tracker and shows what it reports.
 */
public class MainActivity extends Activity {

    private TextView statusView;

    /**
     * Each handler replaces the whole text rather than appending, so an earlier event of any kind
     * is lost once another arrives.
     */
    private final AbstractEventsSubscriber subscriber = new AbstractEventsSubscriber() {
        @Override
        public void onLocationUpdate(TrackerServiceEvents.LocationUpdate event) {
            Location location = event.location;
            // The passive provider repeats the other providers' locations, without the satellite count.
            if (location.getExtras().getBoolean("PASSIVE_PROVIDER")) {
                return;
            }
            // Bundle.getInt gives 0 when the extras hold no SATELLITES_FIX key, so such a location
            // reads as 0 satellites in fix.
            statusView.setText("Location: " + location.getLatitude() + ", " + location.getLongitude()
                    + " (" + location.getExtras().getInt("SATELLITES_FIX") + " satellites in fix)");
        }

        @Override
        public void onLocationServicesUnavailable(TrackerServiceEvents.LocationServicesUnavailable event) {
            statusView.setText("Location services unavailable");
        }

        @Override
        public void onWaitingForLocation(TrackerServiceEvents.WaitingForLocation event) {
            statusView.setText("Waiting for location");
        }

        @Override
        public void onDetectedActivityUpdate(TrackerServiceEvents.DetectedActivityUpdate event) {
            // The activity type is shown as its raw int, for example 0.
            statusView.setText("Detected activity: " + event.activityType);
        }

        @Override
        public void onTrackerServicesStopped(TrackerServiceEvents.TrackerServiceStopped event) {
            statusView.setText("Tracker stopped");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        setContentView(statusView);
        // Registering before startService means the subscriber is already listening when the
        // service posts its first events.
        EventBus.getDefault().register(subscriber);
        startService(new Intent(this, TrackerService.class));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops events from reaching statusView once the activity is gone, while the
        // started service keeps running.
        EventBus.getDefault().unregister(subscriber);
        super.onDestroy();
    }
}
