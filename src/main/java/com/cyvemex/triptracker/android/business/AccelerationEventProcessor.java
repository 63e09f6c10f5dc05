/*
 * Turns accelerometer and magnetometer readings into harsh acceleration and braking detections.
 * processNewSensorEvent keeps the latest reading of each sensor and derives device roll into
 * currentPower; accelerometer samples then go through processNewAcceleration, which scales them to
 * g, smooths them and, once enough samples have passed, posts an AccelerationUpdate and runs
 * detectHarshEvent. detectHarshEvent is a counter-driven state machine held in instance fields, so
 * its outcome depends on samples arriving in order. A finished event is written to the Session
 * singleton and read back from there to post a HarshAccelerationUpdate.
 */
package com.cyvemex.triptracker.android.business;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;
import com.cyvemex.triptracker.android.util.Maths;
import com.cyvemex.triptracker.android.util.StandardDeviation;
import com.cyvemex.triptracker.android.util.filter.LowPassFilter;
import com.cyvemex.triptracker.android.util.filter.MeanFilterByArray;
import com.cyvemex.triptracker.android.util.filter.MeanFilterByValue;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AccelerationEventProcessor
{
	/**
	 * Counters are compared with strict greater-than, so four samples are needed, not three.
	 */
	private static final int ACCELERATION_EVENTS_TO_START_TRACK = 3;
	private static final int ACCELERATION_EVENTS_TO_STOP_TRACK = ACCELERATION_EVENTS_TO_START_TRACK;
	/**
	 * Detection runs only while currentPower equals exactly this value; any other value blocks and
	 * resets tracking.
	 */
	private static final int VALID_POWER = 100;

	/**
	 * Both thresholds are compared with the filtered magnitude ad; values between 0.1 and 0.15
	 * neither start nor end an event.
	 */
	public static float GRAVITY_VARIATION_TO_START_TRACK = 0.15f;
	private static float GRAVITY_VARIATION_TO_STOP_TRACK = 0.1f;
	/**
	 * Milliseconds from tracking start to the first sample below the stop threshold, measured with
	 * the wall clock.
	 */
	private static final int ACCELERATION_MIN_DURATION = 450;

	private long harshAccelerationStartTime;
	private long harshAccelerationTimeToMaxValue;

	private int accelerationEventsTracked;
	private int accelerationEventsBelowThreshold;
	private float maxTrackedMagnitude;
	private boolean trackingAcceleration;

	private float[] lastAccelerationValues;
	private float[] lastGeomagneticValues;

	private int currentPower;

	private float[] acceleration = new float[3];
	private float[] lpfAcceleration = new float[3];
	private LowPassFilter lowPassFilter;
	private MeanFilterByValue meanFilterMagnitude;
	private MeanFilterByArray meanFilterAcceleration;

	private static final int MIN_SAMPLES = 50;

	/**
	 * filterReady turns true on the 51st accelerometer sample and is never reset, so the filters
	 * warm up once per instance.
	 */
	private boolean filterReady;
	private boolean blockHarshEvents;
	private int filterCount;

	private final DecimalFormat df = new DecimalFormat("#.####");
	private StandardDeviation varianceAccel = new StandardDeviation();

	/**
	 * Holds the chosen axis force of each tracked sample; its sum decides brake versus
	 * acceleration and it feeds getVariance.
	 */
	private List<Float> accelerationDerivative = new ArrayList<Float>();

	public AccelerationEventProcessor()
	{
		resetAccelerationTrackers();
		initFilters();
		filterCount = 0;
		filterReady = false;
		blockHarshEvents = false;
	}

	private void initFilters()
	{
		lowPassFilter = new LowPassFilter();
		meanFilterMagnitude = new MeanFilterByValue();
		meanFilterAcceleration = new MeanFilterByArray();
	}

	public void processNewSensorEvent(int sensorType, long timestamp, float[] values)
	{
		boolean isAcceleration = true;
		switch (sensorType)
		{
		case Sensor.TYPE_ACCELEROMETER:
			// The array reference is stored, not copied, so it reflects whatever the caller later
			// writes into it.
			lastAccelerationValues = values;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			lastGeomagneticValues = values;
			isAcceleration = false;
			break;
		default:
			return;
		}

		// Nothing is computed until both sensors have reported at least once.
		if (lastAccelerationValues == null)
			return;

		if (lastGeomagneticValues == null)
			return;

		float[] R = new float[9];
		// getRotationMatrix returns false when it cannot build a matrix; currentPower then keeps
		// its previous value.
		if (!SensorManager.getRotationMatrix(R, null, lastAccelerationValues, lastGeomagneticValues))
			return;

		float[] orientation = new float[9];
		SensorManager.getOrientation(R, orientation);

		double roll = Math.toDegrees(orientation[2]);
		int integerRoll = (int) (Math.round(roll));
		currentPower = Maths.deviceDegreesToPower(integerRoll);

		// Magnetometer events only refresh currentPower.
		if(!isAcceleration)
			return;

		processNewAcceleration(timestamp, values);
	}

	private void processNewAcceleration(long timestamp, float[] values)
	{
		float ax = values[0], ay = values[1], az = values[2];
		float g = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		// angle is between the device z axis and the measured vector; if g is 0 the division gives
		// NaN, Math.round turns it into 0 and the y axis is used.
		double angle = Math.acos(az / g);
		int integerAngle = (int) (Math.round(Math.toDegrees(angle)));
		System.arraycopy(values, 0, acceleration, 0, values.length);
		acceleration[0] = acceleration[0] / SensorManager.GRAVITY_EARTH;
		acceleration[1] = acceleration[1] / SensorManager.GRAVITY_EARTH;
		acceleration[2] = acceleration[2] / SensorManager.GRAVITY_EARTH;

		// filtro el valor
		acceleration = meanFilterAcceleration.filter(acceleration);
		lpfAcceleration = lowPassFilter.addSamples(acceleration);

		float gForce = 0;
		// Example: flat on a table az is about 9.81, angle is 0 and the y axis is used; held
		// upright angle is near 90 and the z axis is used.
		if (integerAngle >= 25 && integerAngle <= 155)
		{
			gForce = lpfAcceleration[2];
		}
		else
		{
			gForce = lpfAcceleration[1];
		}

		// Magnitude of the low-pass vector, then smoothed again by a scalar mean filter.
		float ad = (float) Math.sqrt(Math.pow(lpfAcceleration[0], 2) + Math.pow(lpfAcceleration[1], 2) + Math.pow(lpfAcceleration[2], 2));
		ad = meanFilterMagnitude.filter(ad);
		if (!filterReady)
			filterCount++;
		if (filterCount > MIN_SAMPLES)
			filterReady = true;
		if (filterReady)
		{
			EventBus.getDefault().post(new TrackerServiceEvents.AccelerationUpdate(timestamp, ad, lpfAcceleration[0], lpfAcceleration[1], lpfAcceleration[2]));
			if (detectHarshEvent(ad, gForce, values))
			{
				EventBus.getDefault().post(
						new TrackerServiceEvents.HarshAccelerationUpdate(Session.getInstance().getLastHarshAccelerationMagnitude(), Session.getInstance().getLastHarshAccelerationDuration(), Session
								.getInstance().getLastHarshAccelerationIsBrake()));
			}
		}
	}

	public boolean detectHarshEvent(float ad, float force, float[] values)
	{
		Session.getInstance().setCurrentAccelerationMagnitude(ad);
		boolean result = false;
		long timeNow = System.currentTimeMillis();

		// While blocked, the block lifts only after more than three samples below the stop
		// threshold with valid power; any invalid-power sample resets that count through
		// resetAccelerationTrackers.
		if (currentPower != VALID_POWER)
		{
			// Phone is being tilted or tilt is exceeding
			blockHarshEvents = true;
			Log.d("AccelerationProcessor", "Tilting detected, cancelling harsh event! Power :" + currentPower);
			resetAccelerationTrackers();
		}
		else if (blockHarshEvents)
		{
			// Check if magnitude falls back below the gravity variation to stop
			// track
			if (ad < GRAVITY_VARIATION_TO_STOP_TRACK)
			{
				accelerationEventsBelowThreshold++;
				if (accelerationEventsBelowThreshold > ACCELERATION_EVENTS_TO_STOP_TRACK)
				{
					blockHarshEvents = false;
					resetAccelerationTrackers();
				}
			}
		}

		// After unblocking, the same sample still runs through the checks below.
		if (blockHarshEvents)
		{
			return result;
		}

		// Example: the fourth sample above 0.15 starts tracking and records the start time; later
		// samples raise maxTrackedMagnitude, and the first one that does not raise it fixes the
		// time to maximum.
		if (ad > GRAVITY_VARIATION_TO_START_TRACK)
		{
			// Gravity variation exceeded, start track
			accelerationEventsTracked++;
			if (!trackingAcceleration && accelerationEventsTracked > ACCELERATION_EVENTS_TO_START_TRACK)
			{
				trackingAcceleration = true;
				accelerationEventsBelowThreshold = 0;
				harshAccelerationStartTime = timeNow;
			}

			if (trackingAcceleration)
			{
				if (ad > maxTrackedMagnitude)
				{
					maxTrackedMagnitude = ad;
				}
				else
				{
					if (harshAccelerationTimeToMaxValue == 0 && harshAccelerationStartTime != 0)
					{
						harshAccelerationTimeToMaxValue = timeNow - harshAccelerationStartTime;
					}
				}

				accelerationDerivative.add(force);

			}
		}
		else if (ad < GRAVITY_VARIATION_TO_STOP_TRACK)
		{
			if (trackingAcceleration)
			{
				// Gravity variation goes below exceeded, stop tracking previous
				// event and resume
				accelerationEventsBelowThreshold++;

				// Only the first low sample after the start checks the duration; clearing the
				// start time skips the check on later low samples.
				if (harshAccelerationStartTime != 0)
				{
					long harshDuration = timeNow - harshAccelerationStartTime;

					// Example: tracking started at 1000 ms and the first low sample comes at 1600
					// ms, so 600 is at least 450 and is kept; at 1300 ms the event is discarded.
					if (checkValidAcceleration(harshDuration))
					{
						Session.getInstance().setLastHarshAccelerationDuration(harshDuration);
						// Clear the start time; it is set again for the next acceleration event
						harshAccelerationStartTime = 0;
					}
					else
					{
						resetAccelerationTrackers();
						return result;
					}
				}

				// The fourth low sample ends the event and makes the method return true, only on
				// that sample.
				if (accelerationEventsBelowThreshold > ACCELERATION_EVENTS_TO_STOP_TRACK)
				{
					result = true;
					// The variance is only logged.
					double variance = getVariance();
					Log.e("AccelerationProcessor", "Harsh acceleration detected: " + maxTrackedMagnitude + " / Variance: " + df.format(variance) + " / Power :"+currentPower);
					// The brake flag is set when the collected force samples are negative on average.
					float forceSum = 0;
					for (Float sample : accelerationDerivative)
					{
						forceSum += sample;
					}
					Session.getInstance().setLastHarshAccelerationIsBrake(forceSum < 0);
					Session.getInstance().setLastHarshAccelerationMagnitude(maxTrackedMagnitude);
					resetAccelerationTrackers();
				}
			}
		}

		return result;
	}

	private double getVariance()
	{
		varianceAccel.clear();
		// The window is sized to the sample count so every tracked sample enters the variance.
		varianceAccel.setWindowSize(accelerationDerivative.size());
		for (int i = 0; i < accelerationDerivative.size(); i++)
		{
			varianceAccel.addSample(accelerationDerivative.get(i));
		}

		return varianceAccel.getVariance();
	}

	private boolean checkValidAcceleration(long accelerationDurationInMs)
	{
		boolean result = true;
		if (accelerationDurationInMs < ACCELERATION_MIN_DURATION)
		{
			result = false;
		}

		Log.d("AccelerationProcessor", "Acceleration total time " + accelerationDurationInMs + "ms / Is valid: " + result);
		return result;
	}

	/**
	 * Leaves blockHarshEvents, the filters and currentPower untouched.
	 */
	private void resetAccelerationTrackers()
	{
		trackingAcceleration = false;
		accelerationEventsBelowThreshold = 0;
		accelerationEventsTracked = 0;
		maxTrackedMagnitude = 0;
		harshAccelerationStartTime = 0;
		harshAccelerationTimeToMaxValue = 0;
		accelerationDerivative.clear();
	}
}
