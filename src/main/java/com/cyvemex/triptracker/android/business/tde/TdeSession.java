/*
 * Holds the TDE user, token, unit and driver ids, fixed at construction. lastSync is the only
 * changeable field and stays null until setLastSync is called.
 */
package com.cyvemex.triptracker.android.business.tde;

import java.util.Date;

/**
 * A TDE user's session: who sends the points, for which unit and driver.
 */
public class TdeSession {
	protected String userId;
	protected String token;
	protected String unitId;
	protected String driverId;
	protected Date lastSync;
	
	public TdeSession(String userId, String token, String unitId, String driverId){
		this.userId = userId;
		this.token = token;
		this.unitId = unitId;
		this.driverId = driverId;
	}
	
	public String getUserId(){
		return userId;
	}
	
	public String getToken(){
		return token;
	}
	
	public String getUnitId(){
		return unitId;
	}
	
	public String getDriverId(){
		return driverId;
	}
	
	public Date getLastSync(){
		return lastSync;
	}
	
	public void setLastSync(Date lastSync){
		this.lastSync = lastSync;
	}
}
