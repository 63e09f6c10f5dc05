/*
 * Defines the event classes exchanged over EventBus. Subscribers choose events by the parameter
 * type of their handler, so each class is the message's identity and carries only final public
 * fields. TrackerService posts WaitingForLocation, LocationServicesUnavailable and
 * TrackerServiceStopped, and handles LocationUpdate, DetectedActivityUpdate and the two Request
 * events.
 */
package com.cyvemex.triptracker.android.service;

import android.location.Location;

/**
 * The events that the tracker posts on EventBus.
 */
public class TrackerServiceEvents {

    public static class AccelerationUpdate {
        public final long timestamp;
        public final float magnitude, x, y, z;

        public AccelerationUpdate(long timestamp, float magnitude, float x, float y, float z) {
            this.timestamp = timestamp;
            this.magnitude = magnitude;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static class HarshAccelerationUpdate {
        public final float magnitude;
        public final long duration;
        public final boolean isBrake;

        public HarshAccelerationUpdate(float magnitude, long duration, boolean isBrake) {
            this.magnitude = magnitude;
            this.duration = duration;
            this.isBrake = isBrake;
        }
    }

    public static class LocationUpdate {
        public final Location location;

        public LocationUpdate(Location location) {
            this.location = location;
        }
    }

    public static class DetectedActivityUpdate {
        public final int activityType;

        public DetectedActivityUpdate(int activityType) {
            this.activityType = activityType;
        }
    }

    public static class SatellitesVisible {
        public final int count;

        public SatellitesVisible(int count) {
            this.count = count;
        }
    }

    /**
     * count is the number of locations in a finished sync. TripReplay waits for this event after
     * stopping the service.
     */
    public static class TdeLocationsSynced {
        public final int count;

        public TdeLocationsSynced(int count) {
            this.count = count;
        }
    }

    /**
     * These carry no data; the type alone is the message.
     */
    public static class LocationServicesUnavailable {
    }

    public static class WaitingForLocation {
    }

    public static class TrackerServiceStopped {
    }

    /**
     * Handled as a sticky event: the service removes it after acting on it, so a later
     * registration does not replay it.
     */
    public static class RequestSetAlarmNextPoint {
    }

    /**
     * Acted on only when the enabled providers differ from those at the last request, and removed
     * as a sticky event either way.
     */
    public static class RequestRestartLocationManager {
    }
}
