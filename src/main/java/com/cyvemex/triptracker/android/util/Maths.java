package com.cyvemex.triptracker.android.util;

public class Maths {

    /** Roll in degrees, either way, that still counts as a level device. */
    private static final int LEVEL_TOLERANCE_DEGREES = 5;
    private static final int MAX_POWER = 100;

    /**
     * Converts the device's roll into a power: 100 while it is level within the tolerance, falling as it tilts, 0 at 90 degrees or more.
     *
     * @param degrees Roll in degrees
     * @return Power from 0 to 100
     */
    public static int deviceDegreesToPower(int degrees) {
        int tilt = Math.abs(degrees);
        if (tilt <= LEVEL_TOLERANCE_DEGREES) {
            return MAX_POWER;
        }
        if (tilt >= 90) {
            return 0;
        }
        // Never 100 once past the tolerance, which would read as level.
        return Math.min(MAX_POWER - 1, MAX_POWER * (90 - tilt) / 90);
    }

    /**
     * @param metresPerSecond Speed in m/s
     * @return Speed in km/h
     */
    public static double getSpeedKmPerHour(float metresPerSecond) {
        return metresPerSecond * 3.6;
    }
}
