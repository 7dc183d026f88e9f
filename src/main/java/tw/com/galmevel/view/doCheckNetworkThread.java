package tw.com.galmevel.view;

import android.os.Process;

import java.util.ArrayList;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Checks that the service can be reached: each run sends one GET to the site root and tells the
 * observers update(null, "INTERNET_OK") when any answer comes back, or update(null, "NO_INTERNET")
 * when the request fails (no network, host unreachable, timeout).
 */
public class doCheckNetworkThread extends Thread {
	public static final String INTERNET_OK = "INTERNET_OK";
	public static final String NO_INTERNET = "NO_INTERNET";
	public static ArrayList<Observer> observers = new ArrayList<Observer>();
	public static ReentrantLock observersLock  = new ReentrantLock();
	public static ReentrantLock runLock  = new ReentrantLock();
	public static ReentrantLock fireLock = new ReentrantLock();
    public static Thread thread = null;

	/**
	 * An observer is registered at most once; caller and description are not used.
	 */
	static public void add_observer(Observer ob, String caller, String description) {
		observersLock.lock();
		if (!observers.contains(ob)) observers.add(ob);
        observersLock.unlock();
	}

	static public boolean isUpdating() {
		boolean isUpdating = false;
		// isAlive is false before start and after run returns, so a finished check lets the next
		// one start.
		try {
			if(thread!=null)
				isUpdating = thread.isAlive();
		} catch (Exception e) { }
		return isUpdating;
	}

	/**
	 * Walks a copy, so an observer may remove itself while it is notified.
	 */
	static public void notifyObservers(String tag) {
		// Held through every callback: adds and removes from other threads wait for the round to
		// end; the notifying thread may re-enter, the lock being reentrant.
		observersLock.lock();
		for(Observer ob: new ArrayList<Observer>(observers)) {
            try {
	            ob.update(null, tag);
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
		observersLock.unlock();
	}

	/**
	 * While a check is alive nothing new starts; its result reaches observers added meanwhile.
	 */
	static public void fire_update() {
		// Makes the alive check and the start one step, so two callers cannot both start a check.
		fireLock.lock();
		if(!isUpdating()) {
			thread = new doCheckNetworkThread();
			thread.start();
		}
		fireLock.unlock();
	}

	static public void remove_observer(Observer o) {
		observersLock.lock();
		observers.remove(o);
		observersLock.unlock();
	}

    @Override
    public void run() {
    	// 10 is THREAD_PRIORITY_BACKGROUND.
    	Process.setThreadPriority(10);
    	// Keeps runs one at a time even for a thread started outside fire_update.
    	runLock.lock();
    	// HTTPGet gives null when no answer came, whatever the status of an answer
    	Object result = HttpClient.HTTPGet(GalmevelAPI.get_site_root(), 5000, 10000, new String(""));
    	notifyObservers(result != null ? INTERNET_OK : NO_INTERNET);
    	runLock.unlock();
    }
}
