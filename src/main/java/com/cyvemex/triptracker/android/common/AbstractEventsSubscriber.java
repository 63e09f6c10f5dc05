package com.cyvemex.triptracker.android.common;

import com.cyvemex.triptracker.android.service.TrackerServiceEvents;

/**
 * Extend this class to subscribe to events from the <code>TrackerService</code> using GreenRobot's EventBus. Each event is delivered
 * on the main thread and forwarded to the matching abstract handler.
 */
public abstract class AbstractEventsSubscriber {

    /**
     * Subclasses receive these callbacks on the main thread, so the handlers must not block.
     */
    public abstract void onLocationUpdate(TrackerServiceEvents.LocationUpdate event);

    public abstract void onLocationServicesUnavailable(TrackerServiceEvents.LocationServicesUnavailable event);

    public abstract void onWaitingForLocation(TrackerServiceEvents.WaitingForLocation event);

    public abstract void onDetectedActivityUpdate(TrackerServiceEvents.DetectedActivityUpdate event);

    public abstract void onTrackerServicesStopped(TrackerServiceEvents.TrackerServiceStopped event);

    /**
     * EventBus finds these methods by the name onEventMainThread and the event parameter type, so
     * renaming them or changing a parameter stops delivery without any error.
     */
    public void onEventMainThread(TrackerServiceEvents.LocationUpdate event) {
        onLocationUpdate(event);
    }

    public void onEventMainThread(TrackerServiceEvents.LocationServicesUnavailable event) {
        onLocationServicesUnavailable(event);
    }

    public void onEventMainThread(TrackerServiceEvents.WaitingForLocation event) {
        onWaitingForLocation(event);
    }

    public void onEventMainThread(TrackerServiceEvents.DetectedActivityUpdate event) {
        onDetectedActivityUpdate(event);
    }

    public void onEventMainThread(TrackerServiceEvents.TrackerServiceStopped event) {
        onTrackerServicesStopped(event);
    }
}
