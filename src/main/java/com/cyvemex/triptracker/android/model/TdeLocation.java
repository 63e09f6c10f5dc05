/*
 * A mutable value filled through setters and turned by getTdeJSON into the JSON object TDE takes,
 * with the time written by the caller's SimpleDateFormat. Unlike GpsPosition, it holds speed and
 * heading as ints and adds a GPS quality and an ignition flag.
 */
package com.cyvemex.triptracker.android.model;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GPS point in the form that TDE takes.
 */
public class TdeLocation {
	protected String unitId;
	protected String driverId;
	protected long time;
	protected double latitude;
	protected double longitude;
	protected TdeEnumGpsQuality gpsQuality;
	/** km/h */
	protected int speed;
	protected int heading;
	protected boolean ignition;
	
	public void setUnitId(String unitId){
		this.unitId = unitId;
	}
	
	public void setDriverId(String driverId){
		this.driverId = driverId;
	}
	
	public void setTime(long time){
		this.time = time;
	}
	
	public void setLatitude(double latitude){
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude){
		this.longitude = longitude;
	}
	
	public void setGpsQuality(TdeEnumGpsQuality gpsQuality){
		this.gpsQuality = gpsQuality;
	}
	
	public void setSpeed(int speed){
		this.speed = speed;
	}
	
	public void setHeading(int heading){
		this.heading = heading;
	}
	
	public void setIgnition(boolean ignition){
		this.ignition = ignition;
	}
	
	/**
	 * @param timeFormat Format of the time
	 * @return Every field as JSON
	 */
	public JSONObject getTdeJSON(SimpleDateFormat timeFormat){
		JSONObject json = new JSONObject();
		try{
			json.put("unitId", unitId);
			json.put("driverId", driverId);
			// time is epoch milliseconds. The pattern and time zone come entirely from the given
			// format.
			json.put("time", timeFormat.format(new Date(time)));
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			// gpsQuality must be set before this is called, since name() is called on it. The enum
			// name, such as Excellent, is sent as text.
			json.put("gpsQuality", gpsQuality.name());
			json.put("speed", speed);
			json.put("heading", heading);
			json.put("ignition", ignition);
		}catch(JSONException e){
			Log.e("TdeLocation", "Error building TDE JSON", e);
		}
		return json;
	}
}
