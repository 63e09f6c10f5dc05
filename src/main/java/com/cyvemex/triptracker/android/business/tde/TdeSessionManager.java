package com.cyvemex.triptracker.android.business.tde;

import com.cyvemex.triptracker.android.common.PreferenceHelper;

/**
 * Holds the open TDE session, if any.
 */
public class TdeSessionManager {
	private static final TdeSessionManager instance = new TdeSessionManager();
	
	protected TdeSession session;
	
	public static TdeSessionManager getInstance(){
		return instance;
	}
	
	/**
	 * Opens the session from the TDE user id, token, unit id and driver id in the settings, or closes it when one is missing.
	 */
	public void openSession(PreferenceHelper preferenceHelper){
		String userId = preferenceHelper.getTdeUserId();
		String token = preferenceHelper.getTdeToken();
		String unitId = preferenceHelper.getTdeUnitId();
		String driverId = preferenceHelper.getTdeDriverId();
		
		if(userId == null || token == null || unitId == null || driverId == null){
			session = null;
		}else{
			session = new TdeSession(userId, token, unitId, driverId);
		}
	}
	
	public boolean hasSession(){
		return session != null;
	}
	
	public TdeSession getSession(){
		return session;
	}
}
