/*
 * A location row persisted through Sugar ORM. TrackerService builds and saves one for each
 * non-passive location, with the current TDE unit and driver ids. The no-argument constructor lets
 * the ORM rebuild rows, and GpsPositionSynced copies these protected fields.
 */
package com.cyvemex.triptracker.android.model;

import android.location.Location;

import com.orm.SugarRecord;

/**
 * A recorded GPS point that is waiting to be sent to TDE.
 */
public class GpsPosition extends SugarRecord {
	protected String unitId;
	protected String driverId;
	protected long time;
	protected double latitude;
	protected double longitude;
	/** Metres per second */
	protected float speed;
	protected float heading;
	protected float accuracy;
	/** Detected activity type, -1 when none is known */
	protected int activity;
	
	public GpsPosition(){
	}
	
	/**
	 * unitId and driverId are null when no TDE session is open. Speed is kept in m/s, as Location
	 * gives it, and heading is the bearing in degrees.
	 */
	public GpsPosition(String unitId, String driverId, Location location, int activity){
		this.unitId = unitId;
		this.driverId = driverId;
		this.time = location.getTime();
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.speed = location.getSpeed();
		this.heading = location.getBearing();
		this.accuracy = location.getAccuracy();
		this.activity = activity;
	}
	
	public String getUnitId(){
		return unitId;
	}
	
	public String getDriverId(){
		return driverId;
	}
	
	public long getTime(){
		return time;
	}
	
	public double getLatitude(){
		return latitude;
	}
	
	public double getLongitude(){
		return longitude;
	}
	
	public float getSpeed(){
		return speed;
	}
	
	public float getHeading(){
		return heading;
	}
	
	public float getAccuracy(){
		return accuracy;
	}
}
