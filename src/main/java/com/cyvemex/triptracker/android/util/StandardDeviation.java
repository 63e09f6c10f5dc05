package com.cyvemex.triptracker.android.util;

import java.util.ArrayDeque;

/**
 * Variance of the samples in a sliding window.
 */
public class StandardDeviation {

    private final ArrayDeque<Float> samples = new ArrayDeque<Float>();
    private int windowSize;

    public void clear() {
        samples.clear();
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    /**
     * Adds a sample, dropping the oldest ones beyond the window size.
     */
    public void addSample(float value) {
        samples.addLast(value);
        while (samples.size() > windowSize) {
            samples.removeFirst();
        }
    }

    /**
     * @return Population variance of the samples in the window, 0 when it is empty
     */
    public double getVariance() {
        if (samples.isEmpty()) {
            return 0;
        }
        double mean = 0;
        for (float sample : samples) {
            mean += sample;
        }
        mean /= samples.size();

        double variance = 0;
        for (float sample : samples) {
            variance += (sample - mean) * (sample - mean);
        }
        return variance / samples.size();
    }
}
