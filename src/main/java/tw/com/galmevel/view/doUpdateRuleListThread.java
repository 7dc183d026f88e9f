/*
 * Keeps the rule list in a static JSONArray and refreshes it through a Volley request. fire_update
 * starts a doUpdateRuleListThread whose run only enqueues the request and returns. The reply
 * arrives later in onRulesReceived, which parses it, stores it through setRules and notifies
 * observers. Readers get copies made under dataLock, while update_rule_data edits the stored rule
 * in place.
 */
package tw.com.galmevel.view;

import android.os.Process;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class doUpdateRuleListThread extends Thread {
	public static ArrayList<Observer> observers = new ArrayList<Observer>();
	public static ReentrantLock observersLock  = new ReentrantLock();;
    public static ReentrantLock dataLock = new ReentrantLock();
	public static ReentrantLock runLock  = new ReentrantLock();
	public static ReentrantLock fireLock = new ReentrantLock();
    public static JSONArray rules = new JSONArray();
    public static HttpGet request = null;
    public static int retryCount = 0;
    public static Thread thread = null;
    
	/**
	 * With clean false, as fire_update passes, the current rules stay. With clean true they are
	 * replaced by an empty array.
	 */
	public static void abort_update(boolean clean) {
		try {
			if(request!=null) {
				try {
					request.abort();
				} catch (Exception e) { }
			}
			if(thread!=null) {
				thread.interrupt();
				thread = null;
			}
		} catch (Exception e) {
			Log.wtf("UpdateRuleList", "[" + Thread.currentThread().getId() + "] Thread interrupt exception !");
		}
		if(clean) {
	    	dataLock.lock();
			rules = new JSONArray();
			dataLock.unlock();			
		}
	}
	
	static public void add_observer(Observer ob, String imgID, String imgType) {
		observersLock.lock();
        observers.add(ob);
        observersLock.unlock();		
	}

	/**
	 * run returns right after enqueueing, so the thread is alive only briefly. This reports false
	 * while the request is still in flight, and fire_update can then enqueue another.
	 */
	static public boolean isUpdating() {
		boolean isUpdating = false;
		try {
			if(thread!=null)
				isUpdating = thread.isAlive();		
		} catch (Exception e) { }
		return isUpdating;
	}
	
    /**
     * Called by Volley with the response text. A reply that is not a JSON array empties rules
     * without telling observers. A network error reaches only the error listener and leaves rules
     * as they were.
     */
    static public void onRulesReceived(String result) {
    	Timber.d("get rule list: %s" , result.length());
        try {
			JSONArray jTmp = new JSONArray(result);			
			rules = jTmp;
			setRules(jTmp);
			notifyObservers();
		} catch (JSONException e) {
			e.printStackTrace();            
			rules = new JSONArray();
		}            
    }

	static public void notifyObservers() {
		observersLock.lock();
		// Iterates over a copy, so an observer whose update throws can be removed from the real
		// list during the loop.
		for(Observer ob: new ArrayList<Observer>(observers)) {
            try {
	            ob.update(null, null);
            } catch (Exception e) {
            	observers.remove(ob);
            }
		}
		observersLock.unlock();
	}
	
	static public void setRules(JSONArray newRules) {		
		if(newRules==null)
			return;		
		dataLock.lock();
		rules = newRules;
		dataLock.unlock();
	}
	
	static public void fire_update() {
		fireLock.lock();
		if(!isUpdating()) {
			abort_update(false);
			thread = new doUpdateRuleListThread();
			thread.start();
		}
		fireLock.unlock();
	}

	/**
	 * Returns a copy of the first rule whose id matches, ignoring case, or an empty JSONObject if
	 * none does, so the result is never null.
	 */
	static public JSONObject get_rule_data(String id) {
		JSONObject jRecord = new JSONObject();	
		dataLock.lock();
		try {
			for(int i=0; i<rules.length(); i++) {
				JSONObject jTmp = rules.getJSONObject(i);
				String rid = jTmp.getString("id");
				if(rid.equalsIgnoreCase(id)) {
					jRecord = new JSONObject(jTmp.toString());
					break;
				}				
			}
		} catch (Exception e) { }
		dataLock.unlock();
		return jRecord;
	}
	
	static public JSONArray get_rule_list() {
		JSONArray jRules = new JSONArray();
		dataLock.lock();
		try {
			// Round-trips through text so the caller gets separate objects.
			jRules = new JSONArray(rules.toString());
		} catch (Exception e) { }
		dataLock.unlock();
		return jRules;
	}

	static public void remove_observer(Observer o) {
		observersLock.lock();
		observers.remove(o);
		observersLock.unlock();
	}
	
	/**
	 * Writes value as a string into the stored rule, so later get_rule_data and get_rule_list
	 * copies include it. Does nothing if no id matches.
	 */
	static public void update_rule_data(String id, String key, String value) {
		JSONObject jRecord = new JSONObject();	
		dataLock.lock();
		try {
			for(int i=0; i<rules.length(); i++) {
				JSONObject jTmp = rules.getJSONObject(i);
				String rid = jTmp.getString("id");
				if(rid.equalsIgnoreCase(id)) {
					jTmp.put(key, value);
					break;
				}				
			}
		} catch (Exception e) { }
		dataLock.unlock();		
	}
	
    @Override
    public void run() {
    	Process.setThreadPriority(10);
    	runLock.lock();
    	String url = GalmevelAPI.get_restful_api_url("rules");
    	Timber.d("start to get rules: %s", url);
    	    	
        // A StringRequest built from a URL alone is a GET.
        Request<String> rq = new StringRequest(url, doUpdateRuleListThread::onRulesReceived, Throwable::printStackTrace);
        // 15 s timeout, no retries, backoff multiplier 1.0.
        rq.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
        GalmevelApp.getInstance().getRequestQueue().add(rq);
        // The lock is released as soon as the request is queued, not when the reply arrives.
        runLock.unlock();
    }
}
