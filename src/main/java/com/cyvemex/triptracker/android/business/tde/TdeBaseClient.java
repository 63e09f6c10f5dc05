package com.cyvemex.triptracker.android.business.tde;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.cyvemex.triptracker.android.common.PreferenceHelper;
import com.cyvemex.triptracker.android.common.Session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends requests to the TDE REST API with Volley.
 */
public class TdeBaseClient {
	protected Context context;
	protected PreferenceHelper preferenceHelper;
	protected RequestQueue requestQueue;
	
	public TdeBaseClient(Context context){
		this.context = context;
		preferenceHelper = new PreferenceHelper(context);
	}
	
	/** Makes and starts the request queue for one sync. */
	protected void startRequest(){
		requestQueue = Volley.newRequestQueue(context);
	}
	
	protected void stopRequest(){
		if(requestQueue != null){
			requestQueue.stop();
			requestQueue = null;
		}
	}
	
	/** @return The TDE server URL + users/(user id)/ + endpoint */
	protected String getUserBasedURL(String endpoint){
		return preferenceHelper.getTdeServerUrl() + "users/" + Session.getInstance().getTdeSession().getUserId() + "/" + endpoint;
	}
	
	/**
	 * Queues a request that sends the array as its JSON body and parses the answer as a JSON object.
	 */
	protected void createArrayRequest(int method, String url, JSONArray body, final boolean authenticated, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
		JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(method, url, body.toString(), listener, errorListener){
			@Override
			protected Response<JSONObject> parseNetworkResponse(NetworkResponse response){
				try{
					String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
					return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
				}catch(Exception e){
					return Response.error(new ParseError(e));
				}
			}
			
			@Override
			public Map<String, String> getHeaders(){
				Map<String, String> headers = new HashMap<String, String>();
				if(authenticated){
					headers.put("Authorization", Session.getInstance().getTdeSession().getToken());
				}
				return headers;
			}
		};
		// Each request sends new points: an earlier answer must not stand for it.
		request.setShouldCache(false);
		requestQueue.add(request);
	}
}
