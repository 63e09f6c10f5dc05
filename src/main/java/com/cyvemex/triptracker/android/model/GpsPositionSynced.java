package com.cyvemex.triptracker.android.model;

/**
 * A copy of a GPS point that was sent to TDE, kept when the settings ask for it.
 */
public class GpsPositionSynced extends GpsPosition {
	protected long syncDate;
	
	public GpsPositionSynced(){
	}
	
	public GpsPositionSynced(GpsPosition position, long syncDate){
		unitId = position.unitId;
		driverId = position.driverId;
		time = position.time;
		latitude = position.latitude;
		longitude = position.longitude;
		speed = position.speed;
		heading = position.heading;
		accuracy = position.accuracy;
		activity = position.activity;
		this.syncDate = syncDate;
	}
}
