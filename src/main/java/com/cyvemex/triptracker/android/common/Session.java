/*
 * Process-wide singleton holding the tracker's live state. It keeps the started flag, which
 * TrackerService sets on create and clears on destroy, plus satellite and acceleration figures
 * written through setters and read for display. Fields are plain unsynchronized values that start
 * at false or zero until first set. The TDE session is not stored here but fetched from
 * TdeSessionManager on each call.
 */
package com.cyvemex.triptracker.android.common;

import com.cyvemex.triptracker.android.business.tde.TdeSession;
import com.cyvemex.triptracker.android.business.tde.TdeSessionManager;

/**
 * The tracker's current state, shared by the service, its listeners and the screens.
 */
public class Session {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final Session instance = new Session();

    private boolean started;
    private int visibleSatelliteCount;
    private float currentAccelerationMagnitude;
    private float lastHarshAccelerationMagnitude;
    private long lastHarshAccelerationDuration;
    private boolean lastHarshAccelerationIsBrake;

    public static Session getInstance() {
        return instance;
    }

    /**
     * @return Whether the TrackerService is running
     */
    public boolean isStarted() {
        // TrackerService sets this true in onCreate and false in onDestroy.
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * @return The TDE session that TdeSessionManager holds, or null
     */
    public TdeSession getTdeSession() {
        // Because this delegates on every call, a session reopened by
        // TdeSessionManager.openSession is seen at once. Callers get null while no session is
        // open.
        return TdeSessionManager.getInstance().getSession();
    }

    public int getVisibleSatelliteCount() {
        return visibleSatelliteCount;
    }

    public void setVisibleSatelliteCount(int visibleSatelliteCount) {
        this.visibleSatelliteCount = visibleSatelliteCount;
    }

    public float getCurrentAccelerationMagnitude() {
        return currentAccelerationMagnitude;
    }

    public void setCurrentAccelerationMagnitude(float currentAccelerationMagnitude) {
        this.currentAccelerationMagnitude = currentAccelerationMagnitude;
    }

    public float getLastHarshAccelerationMagnitude() {
        return lastHarshAccelerationMagnitude;
    }

    public void setLastHarshAccelerationMagnitude(float lastHarshAccelerationMagnitude) {
        this.lastHarshAccelerationMagnitude = lastHarshAccelerationMagnitude;
    }

    public long getLastHarshAccelerationDuration() {
        return lastHarshAccelerationDuration;
    }

    public void setLastHarshAccelerationDuration(long lastHarshAccelerationDuration) {
        this.lastHarshAccelerationDuration = lastHarshAccelerationDuration;
    }

    public boolean getLastHarshAccelerationIsBrake() {
        return lastHarshAccelerationIsBrake;
    }

    public void setLastHarshAccelerationIsBrake(boolean lastHarshAccelerationIsBrake) {
        this.lastHarshAccelerationIsBrake = lastHarshAccelerationIsBrake;
    }
}
