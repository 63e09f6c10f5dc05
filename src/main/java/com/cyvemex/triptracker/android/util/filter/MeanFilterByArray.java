package com.cyvemex.triptracker.android.util.filter;

import java.util.ArrayDeque;

/**
 * Smooths a stream of arrays with the per-axis mean of the last few arrays.
 */
public class MeanFilterByArray {

    private static final int WINDOW_SIZE = 5;

    private final ArrayDeque<float[]> window = new ArrayDeque<float[]>();

    /**
     * Adds a copy of the sample to the window and returns a new array with the mean of each axis.
     *
     * @param values Sample
     * @return Mean of the last few samples
     */
    public float[] filter(float[] values) {
        window.addLast(values.clone());
        if (window.size() > WINDOW_SIZE) {
            window.removeFirst();
        }

        float[] mean = new float[values.length];
        for (float[] sample : window) {
            for (int i = 0; i < mean.length; i++) {
                mean[i] += sample[i] / window.size();
            }
        }
        return mean;
    }
}
