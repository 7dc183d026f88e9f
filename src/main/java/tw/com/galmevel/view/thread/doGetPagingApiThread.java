/*
 * Follows a chain of paged REST responses through Volley: run calls startUpdate and fetches the
 * first URL, each response goes raw to the callback's update, and a non-empty next_url in it
 * becomes the next request. The chain ends with finished when there is no next_url, a request
 * fails or 50 pages have been fetched, and stopRunning makes later requests and responses do
 * nothing.
 */
package tw.com.galmevel.view.thread;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.UserData;

public class doGetPagingApiThread extends Thread {
	
	public HashMap<String, String> params;
	
	public String startUrl;
	
	public PagingApiCallback callback;
	
	public final String nextUrlKey = "next_url";
	public final String apiKeyName = "api_key";
	
	public int pageCount;
	/**
	 * With pageCount starting at 0, pages 1 to 50 are requested and the next fetchPage call only
	 * calls finished.
	 */
	public final int maxPages = 50;
	
	/**
	 * Cleared only by stopRunning; checked before each request and when each response arrives.
	 */
	public boolean running;
	
    public RequestQueue requestQueue;
	
	public doGetPagingApiThread(Context context, String u, HashMap<String, String> p, PagingApiCallback c) {
		startUrl = u;
		callback = c;
		params = p;
		pageCount = 0;
		running = true;
        // Requests go to the app's shared queue, so the pages are fetched on Volley's threads
        // rather than on this one.
        requestQueue= GalmevelApp.getInstance().getRequestQueue();
	}

	public final String buildUrl (String method, HashMap<String, String> params) {
		return GalmevelAPI.get_restful_api_url(method, params);
	}
	
	public final void fetchPage(String fullUrl) {
		// After stopRunning no further page is requested or delivered and finished is not called.
		if (running == false) {
			return;
		} else if (pageCount >= maxPages) {
			callback.finished();
			return;
		}
		
		pageCount++;
		
		StringRequest stringRequest = new StringRequest(Request.Method.GET, fullUrl,
	            new Response.Listener<String>() {
	                @Override
	                public void onResponse(String response) {
	                	// A page that arrives after stopRunning is not delivered.
	                	if (running == false) return;
    					try {
		                	getCallback(doGetPagingApiThread.this).update(response);
			    			// Parsed after update has received the text, so a body that is not a
			    			// JSON object is still delivered but ends the chain without finished
			    			// being called.
			    			JSONObject json = new JSONObject(response);
			    			if (json.has(nextUrlKey) == true && json.optString(nextUrlKey, "").equals("") == false) {
			    				String nextUrl = json.getString(nextUrlKey);
			    				// Adds the api_key parameter unless the URL already contains it:
			    				// "/list?page=2" becomes "/list?page=2&api_key=" plus the user's
			    				// key, while "/list" gets "?api_key=" instead.
			    				if (nextUrl.contains(apiKeyName) == false) {
				    				if (nextUrl.contains("?") == true)
				    					nextUrl = String.format("%s&%s=%s", nextUrl, apiKeyName, UserData.get_api_key());
				    				else
				    					nextUrl = String.format("%s?%s=%s", nextUrl, apiKeyName, UserData.get_api_key());
			    				}
			    				// next_url is treated as a path and prefixed with the site root.
			    				nextUrl = GalmevelAPI.get_site_root() + nextUrl;
			    				requestPage(doGetPagingApiThread.this, nextUrl);
			    			} else {
			    				getCallback(doGetPagingApiThread.this).finished();
			    			}
    					} catch (JSONException e) { e.printStackTrace(); }
	                }
	            }, new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
		    			// Errors get logged; the chain stops and finished is called.
		    			Log.d("PagingAPiThread", "request error: "+error.getMessage());
		    			error.printStackTrace();
		    			getCallback(doGetPagingApiThread.this).finished();
	                }
	            });

        // 60 s timeout, no retries, backoff multiplier 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        requestQueue.add(stringRequest);
	}
	
	public static void requestPage(doGetPagingApiThread thread, String url) {
		thread.fetchPage(url);
	}
	
	public static PagingApiCallback getCallback(doGetPagingApiThread thread) {
		return thread.callback;
	}
	
	@Override
	public void run() {
		super.run();
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		callback.startUpdate();
		// startUrl holds a method name, turned into a full URL by get_restful_api_url with the
		// given parameters.
		fetchPage(buildUrl(startUrl, params));
	}
	
	public void stopRunning() {
		running = false;
	}
	
	public interface PagingApiCallback {
		void startUpdate();
		void update(String data);
		void finished();
	}
}
