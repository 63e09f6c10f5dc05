package com.cyvemex.triptracker.android.util.filter;

import java.util.ArrayDeque;

/**
 * Smooths a stream of values with the mean of the last few values.
 */
public class MeanFilterByValue {

    private static final int WINDOW_SIZE = 5;

    private final ArrayDeque<Float> window = new ArrayDeque<Float>();
    private float sum;

    /**
     * Adds the value to the window and returns the mean of the window.
     *
     * @param value Sample
     * @return Mean of the last few samples
     */
    public float filter(float value) {
        window.addLast(value);
        sum += value;
        if (window.size() > WINDOW_SIZE) {
            sum -= window.removeFirst();
        }
        return sum / window.size();
    }
}
