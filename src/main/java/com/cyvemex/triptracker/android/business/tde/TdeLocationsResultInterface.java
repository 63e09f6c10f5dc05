package com.cyvemex.triptracker.android.business.tde;

import com.android.volley.VolleyError;

/**
 * Told how a sync of locations to TDE goes.
 */
public interface TdeLocationsResultInterface {
	void onProgressUpdate(int totalToSend, int totalSent);
	
	void onComplete(int amountSynced);
	
	void onError(VolleyError error);
}
