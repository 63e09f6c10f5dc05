package com.cyvemex.triptracker.android.model;

/**
 * GPS quality of a location sent to TDE.
 */
public enum TdeEnumGpsQuality {
	Excellent,
	Unreliable
}
