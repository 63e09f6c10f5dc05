package com.cyvemex.triptracker.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the app's settings from its default SharedPreferences, where each is kept as a string.
 */
public class PreferenceHelper {

    private final SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private int getInt(String key, int defaultValue) {
        return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));
    }

    /** @return Minimum accuracy in metres */
    public int getMinimumAccuracy() {
        return getInt("minimum_accuracy", 25);
    }

    /** @return Seconds between TDE auto syncs */
    public int getTdeAutoSyncInterval() {
        return getInt("tde_auto_sync_interval", 60);
    }

    public boolean isSavingSyncedLocationsToDatabase() {
        return Boolean.parseBoolean(prefs.getString("save_synced_locations", "false"));
    }

    /** @return Seconds without a new point after which the ignition counts as off */
    public int getTimeGapToTurnIgnitionOff() {
        return getInt("time_gap_ignition_off", 120);
    }

    /** @return A new list of the detected activity types, comma-separated in the setting, whose points are sent */
    public List<String> getMonitoredActivities() {
        return new ArrayList<String>(Arrays.asList(prefs.getString("monitored_activities", "0").split(",")));
    }

    public String getTdeServerUrl() {
        return prefs.getString("tde_server_url", "http://127.0.0.1:8080/");
    }

    public String getTdeUserId() {
        return prefs.getString("tde_user_id", null);
    }

    public String getTdeToken() {
        return prefs.getString("tde_token", null);
    }

    public String getTdeUnitId() {
        return prefs.getString("tde_unit_id", null);
    }

    public String getTdeDriverId() {
        return prefs.getString("tde_driver_id", null);
    }
}
