package com.cyvemex.triptracker.android.util.filter;

/**
 * Estimates gravity with a low-pass filter and gives the linear acceleration: the sample less that estimate.
 */
public class LowPassFilter {

    /**
     * Weight of the previous gravity estimate. Close to 1 so that a braking car, which lasts a second or two,
     * barely moves the estimate.
     */
    private static final float ALPHA = 0.98f;

    private float[] gravity;

    /**
     * @param values Acceleration sample
     * @return A new array with the linear acceleration of each axis
     */
    public float[] addSamples(float[] values) {
        // The first sample is taken as gravity, so a device at rest gives 0 from the start.
        if (gravity == null) {
            gravity = values.clone();
        }

        float[] linear = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            gravity[i] = ALPHA * gravity[i] + (1 - ALPHA) * values[i];
            linear[i] = values[i] - gravity[i];
        }
        return linear;
    }
}
