/*
 * Uploads locally stored GPS points to TDE in batches and can repeat the upload on a timer.
 * setupAutoSync builds a runnable that checks the sessions and calls sendPendingLocations. That
 * method loads the pending points, turns them into TdeLocation objects with capped speed and
 * heading, an inferred ignition flag and a quality grade, then hands them to
 * sendPendingLocationsBatch. Each batch of up to 30 is posted, and each successful response
 * deletes its points and starts the next batch. finishSync posts an event and resets the shared
 * state (active, currentPositions). The runnable reposts itself from onComplete or onError until
 * cancelAutoSync nulls the handler and runner.
 */
package com.cyvemex.triptracker.android.business.tde;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyvemex.triptracker.android.common.Session;
import com.cyvemex.triptracker.android.model.GpsPosition;
import com.cyvemex.triptracker.android.model.GpsPositionSynced;
import com.cyvemex.triptracker.android.model.TdeEnumGpsQuality;
import com.cyvemex.triptracker.android.model.TdeLocation;
import com.cyvemex.triptracker.android.service.TrackerServiceEvents;
import com.cyvemex.triptracker.android.util.Maths;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides the ability of sending GPS points to TDE.
 */
public class TdeLocationsClient extends TdeBaseClient{
	protected static final String LOG_TAG = "TdeLocationsClient";
	
	/** Endpoint for sending Locations via REST API*/
	protected final String ENDPOINT_LOCATIONS = "locations";

	/** Max amount of locations allowed for request*/
	protected final int MAX_LOCATIONS_PER_REQUEST = 30;

	/**
	 * Caps applied in getPendingLocations: heading in degrees, speed after conversion to km/h.
	 */
	protected final int MAX_HEADING_VALUE = 359;
	protected final int MAX_SPEED_VALUE = 159;

	/**
	 * Key of the error text, both in server error bodies and in the error built when TDE accepts
	 * nothing; the auto-sync onError reads it back.
	 */
	protected final String RESPONSE_ERROR_KEY = "errorText";
	
	// Auto-sync variables
	protected boolean active;
	/**
	 * Handler and runnable of the auto-sync loop; both are null until setupAutoSync and again
	 * after cancelAutoSync.
	 */
	protected Handler currentAutoSyncHandler;
	protected Runnable currentAutoSyncRunner;
	
	/**
	 * Instance fields, so they carry over between syncs and steer the ignition rule for the first
	 * points of the next sync; lastPosition only moves to points that were actually sent.
	 */
	protected GpsPosition lastPosition = null;
	protected GpsPosition lastPositionWithSpeed = null;
	/**
	 * Half the minimum-accuracy preference, using integer division: a preference of 51 gives 25.
	 */
	protected int GOOD_ACCURACY;
	protected SimpleDateFormat timeFormat;
	
	/**
	 * Points behind the current sync, index-aligned with the TdeLocation list being sent; null
	 * outside a sync.
	 */
	protected List<GpsPosition> currentPositions;
	
	
	public TdeLocationsClient(Context context){
		super(context);
		
		// Read once here, so a later change to the preference does not affect this instance.
		GOOD_ACCURACY = preferenceHelper.getMinimumAccuracy()/2;
		
		// The literal 'Z' is only correct because the zone is forced to UTC on the next line.
		timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public boolean isRunning(){
		return active;
	}
	
	protected boolean validate(){
		boolean success = true;
		
		// Both a started session and a TDE session are required
		if(!Session.getInstance().isStarted()
				|| !TdeSessionManager.getInstance().hasSession()){
			success = false;
		}
		
		return success;
	}
	
	public void setupAutoSync(){
		// Interval preference in seconds turned into ms, e.g. 60 gives 60000; it is captured when
		// setup is called and used for every reschedule.
		final long delay = TimeUnit.SECONDS.toMillis(preferenceHelper.getTdeAutoSyncInterval());

		// Handler() binds to the calling thread's Looper, so this must be called on a thread that
		// has one.
		if(currentAutoSyncHandler == null){
			currentAutoSyncHandler = new Handler();
		}
		
		// Drops the old runner's pending post so only one loop stays scheduled.
		if(currentAutoSyncRunner != null){
			currentAutoSyncHandler.removeCallbacks(currentAutoSyncRunner);
		}
		
		currentAutoSyncRunner = new Runnable(){
			public void run(){
				Log.i(LOG_TAG, "Trying to run TDE auto sync...");
				
				if(validate()){
					Log.i(LOG_TAG, "Running TDE auto sync...");
				
					TdeLocationsResultInterface resultInterface = new TdeLocationsResultInterface(){

						@Override
						public void onProgressUpdate(int totalToSend,	int totalSent) {
							Log.i(LOG_TAG, "Sending locations. Sent: "+totalSent+" / Total: "+totalToSend);
						}

						@Override
						public void onComplete(int amountSynced) {
							Log.i(LOG_TAG, "TDE auto sync finished, all locations were sent.");
							
							// The null checks stop rescheduling once cancelAutoSync has cleared
							// the loop while a request was in flight.
							if(currentAutoSyncHandler != null && currentAutoSyncRunner != null){
								currentAutoSyncHandler.postDelayed(currentAutoSyncRunner, delay);
							}
						}

						@Override
						public void onError(VolleyError error) {
							// The message holds the JSON text built in sendPendingLocationsBatch;
							// a null or plain message makes the JSONObject constructor throw, and
							// that is caught.
							String errorMsg = error.getMessage();
							
							try{
								JSONObject root = new JSONObject(errorMsg);
								errorMsg = root.getString(RESPONSE_ERROR_KEY);
								
								Log.e(LOG_TAG, "TDE auto sync failed: " + errorMsg);
							} catch(Exception e){
								// Not a JSON error message, nothing is logged
							}
							
							// Rescheduling after errors too keeps the loop alive through failed
							// requests.
							if(currentAutoSyncHandler != null && currentAutoSyncRunner != null){
								currentAutoSyncHandler.postDelayed(currentAutoSyncRunner, delay);
							}
						}
						
					};
					
					sendPendingLocations(resultInterface);
				}else{
					Log.e(LOG_TAG, "TDE auto sync can't start");
					
					cancelAutoSync();
				}
			}
		};
		
		// If a sync is still running, the update will take effect on the next run.
		if(!isRunning()){
			// If a sync is already active, this is not run now; setupAutoSync is retried after one
			// interval instead.
			currentAutoSyncRunner.run();
		}else{
			currentAutoSyncHandler.postDelayed(new Runnable(){public void run(){ setupAutoSync(); }}, delay);
		}
	}
	
	public boolean cancelAutoSync(){
		// Starts true when a sync is already in flight.
		boolean sent = isRunning();
		
		if(currentAutoSyncRunner != null){
			currentAutoSyncHandler.removeCallbacks(currentAutoSyncRunner);
		}
		
		// A last sync is started before teardown; its network reply arrives later, when the
		// handler is already null, so it does not reschedule.
		if(validate() && !isRunning() && currentAutoSyncRunner != null){
			Log.i(LOG_TAG, "Trying to send locations to TDE before cancelling auto sync...");
			currentAutoSyncRunner.run();
			sent = true;
		}
		
		// Also drops a pending setup retry and the reschedule that a synchronous last sync posted.
		if(currentAutoSyncHandler != null){
			currentAutoSyncHandler.removeCallbacksAndMessages(null);
			currentAutoSyncHandler = null;
		}

		currentAutoSyncRunner = null;
		
		return sent;
	}

	/**
	 * Calls onComplete(0) and finishSync(0) at once when validation fails or nothing is pending;
	 * otherwise completion comes later from the batch listeners.
	 */
	public void sendPendingLocations(TdeLocationsResultInterface delegate){
		boolean pending = true;

		// Resets state from any earlier sync before starting.
		clearContext();
		
		if(validate()){
			active = true;
			startRequest();
			
			List<TdeLocation> locations = getPendingLocations();
			int totalLocations = locations.size();
			
			if(totalLocations > 0){
				delegate.onProgressUpdate(totalLocations, 0);
				// First batch covers indexes 0 to 30.
				sendPendingLocationsBatch(delegate, locations, 0, MAX_LOCATIONS_PER_REQUEST);
			}else{
				pending = false;
			}
		}else{
			pending = false;
		}
		
		if(!pending){
			// Nothing to sync
			delegate.onComplete(0);
			
			finishSync(0);
		}
	}
		
	/**
	 * Sends locations[startAt, min(endAt, size)) and chains the next batch from the response, so
	 * batches go one after another: 75 points go as 0-30, 30-60 and 60-75.
	 */
	protected void sendPendingLocationsBatch(final TdeLocationsResultInterface delegate, final List<TdeLocation> locations, final int startAt, final int endAt){
		final int totalLocations = locations.size();
		
		JSONArray array = new JSONArray();
		int realEndAt = endAt;
		if(realEndAt > totalLocations){
			realEndAt = totalLocations;
		}
		
		// Exclusive end index, which is also the count sent once this batch succeeds.
		final int totalSent = realEndAt;
		
		List<TdeLocation> batch = locations.subList(startAt, realEndAt);
		
		for(TdeLocation loc : batch){
			JSONObject jsonObject = loc.getTdeJSON(timeFormat);
			
			array.put(jsonObject);
		}
		
		createArrayRequest(Request.Method.POST, getUserBasedURL(ENDPOINT_LOCATIONS), array, true, 
		
			new Response.Listener<JSONObject>(){
				public void onResponse(JSONObject response){
					Log.i(LOG_TAG, "Response: "+response.toString());

					int accepted = 0;
					// A missing or non-integer "accepted" leaves 0 and is treated as a rejection.
					try{ accepted = response.getInt("accepted"); } catch(Exception e){}
					
					if(accepted > 0){
						// All ok, we need to continue sending
						delegate.onProgressUpdate(totalLocations, totalSent);
						
						// The points of each accepted batch are deleted at once, so an error on a
						// later batch leaves only the unsent points pending.
						if(currentPositions != null){
							markGpsPositionsAsSynced(currentPositions.subList(startAt, totalSent));
						}
						
						if(totalSent >= totalLocations){
							// We finished sending all locations
							Session.getInstance().getTdeSession().setLastSync(new Date());
							
							delegate.onComplete(totalLocations);
							finishSync(totalLocations);
						}else{
							// Next window starts where this one ended: after 30 of 45 it is 30 to
							// 45.
							int newEndAt = totalSent + MAX_LOCATIONS_PER_REQUEST;
							
							if(newEndAt > totalLocations){
								newEndAt = totalLocations;
							}

							sendPendingLocationsBatch(delegate, locations, totalSent, newEndAt);
						}
					}else{
						try {
							JSONObject json = new JSONObject();
							// Wrapped in the same JSON shape the auto-sync onError parses.
							json.put(RESPONSE_ERROR_KEY, "The GPS points were not accepted by TDE.");
							
							delegate.onError(new VolleyError(json.toString()));
							
							finishSync(0);
						} catch (JSONException e) {
							e.printStackTrace();
							
							delegate.onError(new VolleyError());
							
							finishSync(0);
						}									
					}
				}
			},
			
			new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error){
					VolleyError finalError = error;
					
					// Replaces the error with the raw response body so the server's JSON error
					// text reaches the delegate.
					if(error.networkResponse != null && error.networkResponse.data != null){
						finalError = new VolleyError(new String(error.networkResponse.data));
					}
					
					delegate.onError(finalError);
				
					finishSync(0);
				}
			}
		);
		
		
		// Logged after the request has been created.
		Log.i(LOG_TAG, "Sending GPS Points to TDE ("+startAt+" to "+realEndAt+")...");
	}
	
	/**
	 * Deletes the points first, then optionally stores copies with one shared sync time; any
	 * exception is only logged, so the batch chain continues.
	 */
	protected void markGpsPositionsAsSynced(List<GpsPosition> positions){
		try{
			// Delete the synced points
			GpsPosition.deleteInTx(positions);
			
			if(preferenceHelper.isSavingSyncedLocationsToDatabase()){
				long syncDate = new Date().getTime();
				List<GpsPositionSynced> syncedPositions = new ArrayList<GpsPositionSynced>();
				
				for(GpsPosition position : positions){
					syncedPositions.add(new GpsPositionSynced(position, syncDate));
				}
				
				Log.i(LOG_TAG, "Marked "+positions.size()+" GPS points as synced...");
				
				// Mark the synced
				GpsPositionSynced.saveInTx(syncedPositions);
			}
		}catch(Exception ex){
			Log.e(LOG_TAG, "Error deleting GPS points", ex);
		}
	
	}
	
	protected List<TdeLocation> getPendingLocations(){
		// Kept so the batch handler can delete the rows matching each accepted batch.
		currentPositions = queryPendingPoints();
		
		List<TdeLocation> locations = new ArrayList<TdeLocation>();
		
		// Points newer than now minus the idle gap are held back: with 300 s at 12:00:00, points
		// after 11:55:00 wait, because their ignition state cannot be settled yet.
		long idle = preferenceHelper.getTimeGapToTurnIgnitionOff();
		long idleDelta = new Date().getTime() - TimeUnit.SECONDS.toMillis(idle);
		
		for(int i = 0; i < currentPositions.size(); ++i){
			GpsPosition gps = currentPositions.get(i);
			TdeLocation loc = new TdeLocation();
		
			double spd = Math.min(Maths.getSpeedKmPerHour(gps.getSpeed()), MAX_SPEED_VALUE);
			int hdg = Math.min((int)gps.getHeading(), MAX_HEADING_VALUE);
			
			long endTime;
			
			// secsAhead is the gap to the next point, or to now for the last point.
			if((i + 1) < currentPositions.size()){
				endTime = currentPositions.get(i + 1).getTime();
			}else{
				// If it's the last one use the current time
				endTime = new Date().getTime();
			}
			
			long secsAhead = TimeUnit.MILLISECONDS.toSeconds(endTime - gps.getTime());

			long secsSinceLast = 0L; 
			
			if(lastPosition != null){
				secsSinceLast = TimeUnit.MILLISECONDS.toSeconds(gps.getTime() - lastPosition.getTime());
			}
			
			// MAX_VALUE means no moving point has been seen yet, which counts as long ago.
			long secsSinceLastWithSpeed = Long.MAX_VALUE; 
			
			if(lastPositionWithSpeed != null){
				secsSinceLastWithSpeed = TimeUnit.MILLISECONDS.toSeconds(gps.getTime() - lastPositionWithSpeed.getTime());
			}
			
			boolean ign = true;
			
			// Work out the ignition based on the data and idle
			if(idle != 0){
				// If it's stopped for longer than our limit, the ignition goes false
				if(secsAhead > idle){
					// E.g. with idle 300 s, a point followed 400 s later by the next one is sent
					// as ignition off with speed 0.
					ign = false;
					spd = 0;
				}else if(spd <= 0 && secsSinceLast <= idle && secsSinceLastWithSpeed > idle){
					// A stationary point 60 s after the last sent one, with the last moving point
					// 600 s back, is also off.
					ign = false;
				}
			}
			
			// Uses speed after the zeroing above, so a point followed by a long gap does not count
			// as moving.
			if(spd > 0){
				lastPositionWithSpeed = gps;
			}
			
			if(gps.getTime() <= idleDelta){
				loc.setUnitId(gps.getUnitId());
				loc.setDriverId(gps.getDriverId());
				loc.setTime(gps.getTime());
				loc.setLatitude(gps.getLatitude());
				loc.setLongitude(gps.getLongitude());
				loc.setGpsQuality(getGpsQuality(gps));
				loc.setSpeed((int)spd);
				loc.setHeading(hdg);
				loc.setIgnition(ign);
				
				locations.add(loc);
				
				lastPosition = gps;
			}else{
				// We are newer than the idle delta, we should stop sending points
				Log.i(LOG_TAG, "Delaying "+(currentPositions.size() - i)+" GPS points sync for now...");
				
				// Cut our list
				if(i > 0){
					// Trims to i entries so currentPositions stays aligned with the i locations
					// built.
					currentPositions = currentPositions.subList(0, i);
				}else{
					currentPositions.clear();
				}
				
				break;
			}
		}

		return locations;
	}
	
	protected List<GpsPosition> queryPendingPoints(){
		// -1 is appended, so the IN list always has at least one placeholder.
		List<String> monitorFor = preferenceHelper.getMonitoredActivities();
		
		// Activity -1 is always included
		monitorFor.add(String.valueOf(-1));
		
		StringBuffer where = new StringBuffer("activity IN (");
		
		// One placeholder per activity, closed after the last: 3 activities give "(?,?,?)".
		for(int i = 0; i < monitorFor.size(); i++){
			where.append("?");
			where.append((i == (monitorFor.size() - 1)) ? ")" : ",");
		}

		where.append(" AND unit_id = ?");
		where.append(" AND driver_id = ?");
		where.append(" ORDER BY time ASC");
		
		// Set up our where args
		List<String> whereArgs = new ArrayList<String>(monitorFor);
		// Argument order matches the placeholders: activities, then unit, then driver.
		whereArgs.add(TdeSessionManager.getInstance().getSession().getUnitId());
		whereArgs.add(TdeSessionManager.getInstance().getSession().getDriverId());
		String[] args = whereArgs.toArray(new String[whereArgs.size()]);
		
		// Ascending time order is what the next-point gaps in getPendingLocations depend on.
		List<GpsPosition> positions = GpsPosition.find(GpsPosition.class, where.toString(), args);
	
		Log.i(LOG_TAG, positions.size() + " pending positions to sync");
		
		return positions;
	}
	
	protected TdeEnumGpsQuality getGpsQuality(GpsPosition position){
		TdeEnumGpsQuality quality = TdeEnumGpsQuality.Excellent;
		
		// A larger accuracy value means a worse fix; anything above GOOD_ACCURACY is Unreliable.
		if(position.getAccuracy() > GOOD_ACCURACY){
			quality = TdeEnumGpsQuality.Unreliable;
		}
		
		return quality;
	}
	
	protected void finishSync(int totalToSend){
		// The event count is 0 for failed and empty syncs.
		EventBus.getDefault().post(new TrackerServiceEvents.TdeLocationsSynced(totalToSend));
		
		clearContext();
	}
	
	/**
	 * Called both before and after a sync; it clears the point list and the active flag.
	 */
	protected void clearContext(){
		currentPositions = null;
		
		stopRequest();
		
		active = false;
	}
}
