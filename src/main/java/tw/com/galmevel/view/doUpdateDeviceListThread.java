/*
 * Keeps one process-wide, in-memory copy of the device, group and model lists as static JSON
 * arrays, plus per-camera lock statuses and a list of dirty device ids, and tells registered
 * observers when that data changes. fire_update starts at most one refresh thread; its run method
 * fetches groups, models and devices in that order, stores each through the setters, and then
 * compares a content hash to choose between a full-reset notification and NO_UPDATE. The query
 * helpers read or copy the arrays under deviceLock, and several of them add summaries of parent
 * devices to their results. Observer lists and lock statuses each have their own lock, and a
 * failing observer is dropped from the list as soon as it is notified.
 */
package tw.com.galmevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.object.SimpleObservable;

public class doUpdateDeviceListThread extends Thread {
	
	/**
	 * Sent as the update argument when a refresh finishes and the hash of devices and groups has
	 * not changed.
	 */
	public static final String NO_UPDATE = "NoUpdatedData";
	/**
	 * Sent for single-device changes, and by every notify method whose exact-message flag is
	 * false.
	 */
	public static final String PARTIAL_UPDATE = "PartialUpdate";
	
	/**
	 * Latest lock status for each camera id, guarded by lockStatusLock; keys are matched exactly,
	 * so case matters here, unlike the device lookups.
	 */
	public static HashMap<String, String> lockStatuses = new HashMap<String, String>();

	/**
	 * Device ids marked as changed, guarded by deviceLock; ids are compared ignoring case and are
	 * never stored twice.
	 */
	public static ArrayList<String> dirtyDevices = new ArrayList<String>();
	/**
	 * Registered listeners, guarded by observersLock; an observer is added only once, and any
	 * observer whose update throws is removed while notifications are sent.
	 */
	public static ArrayList<Observer> observers = new ArrayList<Observer>();
	public static ReentrantLock observersLock = new ReentrantLock();
	
	/**
	 * Guards devices, groups, models and dirtyDevices. Methods that hold it call other lookups
	 * that lock it again, which works only because a ReentrantLock lets the owning thread relock
	 * it.
	 */
	public static ReentrantLock deviceLock = new ReentrantLock();			// data access
	/**
	 * Held for the whole of run, so two refresh threads never fetch and store data at the same
	 * time.
	 */
	public static ReentrantLock runLock = new ReentrantLock();				// synchronized thread run
	/**
	 * Makes the check-and-start in fire_update atomic, so two callers cannot both see no refresh
	 * running and both start one.
	 */
	public static ReentrantLock fireLock = new ReentrantLock();
	public static ReentrantLock lockStatusLock = new ReentrantLock();		// lock status access
	

	/**
	 * Devices sorted by name; each record is read through keys such as id, parent, active,
	 * device_type, model_id and audio_id.
	 */
	public static JSONArray devices = new JSONArray();
	/**
	 * Groups sorted by name; each holds an id, a name, an armed flag and a cameras array of
	 * objects with an id.
	 */
	public static JSONArray groups = new JSONArray();
	/**
	 * Models stored in the order received; each holds an id, show_active and show_arm flags and
	 * image paths.
	 */
	public static JSONArray models = new JSONArray();
	
	/**
	 * Live request handles kept only while run is fetching, so abort_update can cancel them; run
	 * sets each one back to null after its fetch.
	 */
	public static HttpGet devicesRequest = null;
	public static HttpGet groupsRequest = null;
	public static HttpGet modelsRequest = null;
	
	/**
	 * Hash of the last stored devices and groups, as computed by computeDataHash; cleanup resets
	 * it to zero.
	 */
	public static int dataHash = 0;
	
	// Singular instance
	public static Thread updateThread = null;
	
	// Utility
	// called on single device parameter update
	public static void update_device_params(final String deviceID) {
		// 剃除device的圖像快取
		String keyString = "image_" + deviceID;
		// Removes the cached image so the device picture is rebuilt with the new parameters, then
		// marks the device dirty and sends PARTIAL_UPDATE with the device id to every observer.
		ImageCache.removeImage(keyString);
		
		doUpdateDeviceListThread.insert_dirty_device(deviceID);
		
		doUpdateDeviceListThread.notifyUpdateWithData(doUpdateDeviceListThread.PARTIAL_UPDATE, false, deviceID);
	}
	
	/**
	 * Performs the same three steps as the single-argument form: clear the image cache entry, mark
	 * the device dirty, and notify with the device id.
	 */
	public static void update_device_params(final String deviceID, JSONObject deviceParams) {
		String keyString = "image_" + deviceID;
		ImageCache.removeImage(keyString);
		
		doUpdateDeviceListThread.insert_dirty_device(deviceID);
		
		doUpdateDeviceListThread.notifyUpdateWithData(doUpdateDeviceListThread.PARTIAL_UPDATE, false, deviceID);
	}
	
	/**
	 * Builds a 31-based rolling hash over the serialized devices and then the groups, so a change
	 * in either array normally gives a new value, while a change to models does not. Int overflow
	 * simply wraps around. For example, with both arrays empty the text is "[]" twice: 91, then
	 * 31*91+93=2914, then 90425, then 2803268.
	 */
	public static int computeDataHash() {
		doUpdateDeviceListThread.deviceLock.lock();
		int hash = 0;
		byte[] devBytes = doUpdateDeviceListThread.devices.toString().getBytes();
		for (int i = 0; i < devBytes.length; i++) hash = 31*hash + devBytes[i];
		byte[] grpBytes = doUpdateDeviceListThread.groups.toString().getBytes();
		for (int i = 0; i < grpBytes.length; i++) hash = 31*hash + grpBytes[i];
		doUpdateDeviceListThread.deviceLock.unlock();
		return hash;
	}
	
	/**
	 * Cancels the device and group fetches in flight, interrupts the refresh thread and drops its
	 * reference, so isUpdating reports false and fire_update may start a new thread. Each abort
	 * swallows its own errors, so a failed abort does not stop the rest. When clearData is true
	 * the arrays are emptied, but dataHash is left as it was.
	 */
	public static void abort_update(boolean clearData) {
		try {
			
			if (devicesRequest != null) {
				try { devicesRequest.abort();
				} catch (Exception e) {}
			}
			
			if (groupsRequest != null) {
				try { groupsRequest.abort();
				} catch (Exception e) {}
			}
			
			if (updateThread != null) {
				updateThread.interrupt();
				updateThread = null;
			}
		} catch (Exception e) {
			Log.wtf("UpdateDeviceList", "[" + Thread.currentThread().getId() + "] Thread interrupt exception !");
		}
		
		if (clearData == true) {
			doUpdateDeviceListThread.deviceLock.lock();
			devices = new JSONArray();
			groups = new JSONArray();
			doUpdateDeviceListThread.deviceLock.unlock();
		}
	}
	
	/**
	 * The caller and description arguments are not used; membership follows the observer's equals,
	 * so adding the same observer again does nothing.
	 */
	public static void add_observer(Observer ob, String caller, String description) {
		observersLock.lock();
		if (!observers.contains(ob)) observers.add(ob);
		observersLock.unlock();
	}
	
	/**
	 * Has a side effect: when the hash differs, the new hash is stored, so calling this twice in a
	 * row on the same data returns false and then true.
	 */
	public static boolean isDataUnchanged() {
		int newHash = computeDataHash();
		
		if (dataHash == newHash) {
			return true;
		}
		
		dataHash = newHash;
		
		return false;
	}
	
	/**
	 * A leftover is_running flag is ignored once updateThread is null, so after abort_update this
	 * always returns false.
	 */
	public static boolean isUpdating() {
		boolean isUpdating = false;
		try {
			isUpdating = ((doUpdateDeviceListThread.updateThread != null) ? (doUpdateDeviceListThread.is_running) : false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUpdating;
	}
	
	public static boolean is_running = false;
	
	/**
	 * Clearing dataHash as well as the arrays means the next refresh that stores non-empty data
	 * sees a changed hash and sends a full reset.
	 */
	public static void cleanup() {
		doUpdateDeviceListThread.deviceLock.lock();
		dataHash = 0;
		devices = new JSONArray();
		groups = new JSONArray();
		doUpdateDeviceListThread.deviceLock.unlock();
	}
	
	/**
	 * The iterator's own remove is used so that dropping a failing observer during the loop does
	 * not throw a ConcurrentModificationException.
	 */
	public static void notifyUnauthorized() {
		observersLock.lock();
		for (Iterator<Observer> i = observers.iterator(); i.hasNext();) {
			Observer o = i.next();
			try { o.update(null, "401 Unauthorized");
			} catch (Exception e) {
				i.remove();	// Remove abnormal observer
			}
		}
		observersLock.unlock();
	}
	
	/**
	 * When setExactMessage is false the given arg is ignored and PARTIAL_UPDATE is sent instead;
	 * the Observable argument is always null.
	 */
	public static void notifyUpdate(String arg, boolean setExactMessage) {
		observersLock.lock();
		for (Iterator<Observer> i = observers.iterator(); i.hasNext();) {
			Observer o = i.next();
			try { if (setExactMessage) o.update(null, arg);
				else o.update(null, doUpdateDeviceListThread.PARTIAL_UPDATE);
			} catch (Exception e) {
				i.remove();	// Remove abnormal observer
			}
		}
		observersLock.unlock();
	}
	
	/**
	 * Each observer receives its own SimpleObservable holding the device id, so an observer that
	 * changes it does not affect the others.
	 */
	public static void notifyUpdateWithData(String action, boolean setExactMessage, final String deviceID) {
		observersLock.lock();
		for (Iterator<Observer> i = observers.iterator(); i.hasNext();) {
			Observer o = i.next();
			try {
				SimpleObservable data = new SimpleObservable();
				data.setData(deviceID);
				if (setExactMessage)
					o.update(data, action);
				else
					o.update(data, doUpdateDeviceListThread.PARTIAL_UPDATE);
			} catch (Exception e) {
				i.remove();	// Remove abnormal observer
			}
		}
		observersLock.unlock();
	}
	
	/**
	 * Returns true only when this call started a new thread. abort_update(false) first clears any
	 * stale thread reference and request handles while keeping the current data.
	 */
	public static boolean fire_update() {
		boolean updating = false;
		fireLock.lock();
		if (!isUpdating()) {
			abort_update(false);
			updateThread = new doUpdateDeviceListThread();
			updateThread.start();
			updating = true;
		}
		fireLock.unlock();
		return updating;
	}
	
	/**
	 * A null argument is what run sends after a change, and observers receive it as a full reset;
	 * otherwise PARTIAL_UPDATE is sent.
	 */
	public static void notifyObserversNoData(boolean isResetAtInit) {
		observersLock.lock();
		for (Iterator<Observer> i = observers.iterator(); i.hasNext();) {
			Observer o = i.next();
			try {
				if (isResetAtInit) {
					o.update(null, null);
				} else {
					o.update(null, doUpdateDeviceListThread.PARTIAL_UPDATE);
				}
			} catch (Exception e) {
				i.remove();	// Remove abnormal observer
			}
		}
		observersLock.unlock();
	}
	
	/**
	 * Collects the ids of devices whose parent equals gatewayID, ignoring case, and leaves out the
	 * gateway itself. A record without id or parent ends the scan, so only the ids found before it
	 * are returned.
	 */
	public static ArrayList<String> get_all_sensors(String gatewayID) {
		ArrayList<String> sensorsList = new ArrayList<String>();
		
		deviceLock.lock();
		try {
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.getJSONObject(i);
				String deviceID = device.getString("id");
				String parentID = device.getString("parent");
				if (! deviceID.equalsIgnoreCase(gatewayID)) {
					if (parentID.equalsIgnoreCase(gatewayID)) {
						sensorsList.add(deviceID);
					}
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
		deviceLock.unlock();
		return sensorsList;
	}
	
	/**
	 * Returns "" when the device is not found; a match with no audio_id key also gives "" because
	 * the exception skips the assignment.
	 */
	public static String get_audio_id(String device_id) {
		String audioID = "";
		
		deviceLock.lock();
		try {
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.getJSONObject(i);
				String deviceID = device.getString("id");
				if (deviceID.equalsIgnoreCase(device_id)) {
					audioID = device.getString("audio_id");
					break;
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
		deviceLock.unlock();
		
		return audioID;
	}
	
	/**
	 * Deleted means active equals "0". For each deleted device whose parent is another device, a
	 * summary of the parent (id, name, type, device_type, model) is appended unless its id is
	 * already in the result. The whole method, including the nested get_parent_id and
	 * get_device_data calls, runs under deviceLock.
	 */
	public static JSONArray get_deleted_devices() {
		JSONArray deleted = new JSONArray();
		
		deviceLock.lock();
		try {
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.getJSONObject(i);
				String active = device.getString("active");
				if (active.equalsIgnoreCase("0")) {
					deleted.put(device);
				}
			}
		} catch (Exception e) {}
		// Tracing the parent devices
		ArrayList<JSONObject> parentList = new ArrayList<JSONObject>();
		// A parent record missing any of the five copied keys throws and is skipped, so that
		// parent is not added.
		for (int i = 0; i < deleted.length(); i++) {
			try {
				JSONObject device;
				device = deleted.getJSONObject(i);
				String deviceID = device.getString("id");
				String parentID = doUpdateDeviceListThread.get_parent_id(deviceID);
				if (! deviceID.equalsIgnoreCase(parentID)) {
					JSONObject rawDevice = doUpdateDeviceListThread.get_device_data(parentID);
					JSONObject parentDevice = new JSONObject();
					parentDevice.put("id", parentID);
					parentDevice.put("name", rawDevice.getString("name"));
					parentDevice.put("type", rawDevice.getString("type"));
					parentDevice.put("device_type", rawDevice.getString("device_type"));
					parentDevice.put("model", rawDevice.getString("model"));
					parentList.add(parentDevice);
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		// Merge the parent list
		for (int i = 0; i < parentList.size(); i++) {
			JSONObject aParent = parentList.get(i);
			boolean found = false;
			for (int p = 0; p < deleted.length(); p++) {
				try {
					JSONObject device = deleted.getJSONObject(p);
					if (device.getString("id").equalsIgnoreCase(aParent.getString("id"))) {
						found = true;
						break;
					}
				} catch (Exception e) {}
			}
			if (found == false) {
				deleted.put(parentList.get(i));
			}
		}
		
		deviceLock.unlock();
		
		return deleted;
	}
	
	/**
	 * Returns the id of the first group, in name order, that lists any id from gatewayList as a
	 * camera, or "" if none does. gatewayList.contains is case-sensitive, unlike the other id
	 * comparisons in this class.
	 */
	public static String get_device_current_group_id(ArrayList<String> gatewayList) {
		deviceLock.lock();
		
		String groupID = "";
		try {
			for (int i = 0; i < groups.length(); i++) {
				try {
					JSONObject group = groups.getJSONObject(i);
					String gid = group.getString("id");
					
					JSONArray cameras = group.getJSONArray("cameras");
					for (int j = 0; j < cameras.length(); j++) {
						String camera_id = cameras.getJSONObject(j).getString("id");
						if (gatewayList.contains(camera_id)) {
							groupID = gid;
							break;
						}
					}
					// The inner break only leaves the cameras loop; this check stops the group
					// loop once a match is set.
					if (groupID.length() > 0) {
						break;
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		
		deviceLock.unlock();
		return groupID;
	}
	
	/**
	 * Uses the same search as get_device_current_group_id but returns the matching group's name.
	 */
	public static String get_device_current_group_name(ArrayList<String> gatewayList) {
		deviceLock.lock();
		
		String groupName = "";
		try {
			for (int i = 0; i < groups.length(); i++) {
				try {
					JSONObject group = groups.getJSONObject(i);
					String name = group.getString("name");
					
					JSONArray cameras = group.getJSONArray("cameras");
					for (int j = 0; j < cameras.length(); j++) {
						String camera_id = cameras.getJSONObject(j).getString("id");
						if (gatewayList.contains(camera_id)) {
							groupName = name;
							break;
						}
					}
					if (groupName.length() > 0) {
						break;
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		
		deviceLock.unlock();
		return groupName;
	}
	
	// Deep copying of the raw source data
	public static JSONObject get_device_data(String deviceID) {
		// Serializing and parsing again makes a separate object, so the caller may edit it without
		// touching the shared array; an unknown id gives an empty object.
		JSONObject deviceData = new JSONObject();
		
		deviceLock.lock();
		try {
			for (int i = 0; i < doUpdateDeviceListThread.devices.length(); i++) {
				JSONObject device = doUpdateDeviceListThread.devices.getJSONObject(i);
				String ID = device.getString("id");
				if (ID.equalsIgnoreCase(deviceID)) {
					// Found
					deviceData = new JSONObject(device.toString());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		deviceLock.unlock();
		return deviceData;
	}
	
	/**
	 * Despite the parameter name, this looks up the record for gatewayID and returns the name of
	 * its parent device. It returns "" when the record is its own parent, is unknown, or has no
	 * parent key. The nested get_device_data call relocks deviceLock, which the reentrant lock
	 * allows.
	 */
	public static String get_device_gateway_name(String gatewayID) {
		String gatewayName = "";
		
		deviceLock.lock();
		try {
			JSONObject device = doUpdateDeviceListThread.get_device_data(gatewayID);
			String parentID = device.getString("parent");
			if (! parentID.equalsIgnoreCase(gatewayID)) {
				for (int i = 0; i < doUpdateDeviceListThread.devices.length(); i++) {
					JSONObject temp = doUpdateDeviceListThread.devices.getJSONObject(i);
					String ID = temp.getString("id");
					if (ID.equalsIgnoreCase(parentID)) {
						gatewayName = temp.getString("name");
						break;
					}
				}
			}
		} catch (Exception e) {}
		deviceLock.unlock();
		
		return gatewayName;
	}
	
	// Deep copying of the raw source data
	public static JSONArray get_device_list() {
		JSONArray deviceList = new JSONArray();
		
		deviceLock.lock();
		try {
			deviceList = new JSONArray(devices.toString());
		} catch (Exception e) {}
		deviceLock.unlock();
		return deviceList;
	}
	
	/**
	 * Two passes: first read the sensor's parent id, then copy the record with that id. An unknown
	 * sensor or parent gives an empty object.
	 */
	public static JSONObject get_gateway_of_a_sensor(String sensorID) {
		JSONObject parent = new JSONObject();
		
		deviceLock.lock();
		try {
			String theParent = "";
			for (int i = 0; i < doUpdateDeviceListThread.devices.length(); i++) {
				JSONObject device = doUpdateDeviceListThread.devices.getJSONObject(i);
				String ID = device.getString("id");
				if (ID.equalsIgnoreCase(sensorID)) {
					theParent = device.getString("parent");
					break;
				}
			}
			for (int i = 0; i < doUpdateDeviceListThread.devices.length(); i++) {
				JSONObject device = doUpdateDeviceListThread.devices.getJSONObject(i);
				String ID = device.getString("id");
				if (ID.equalsIgnoreCase(theParent)) {
					parent = new JSONObject(device.toString());
					break;
				}
			}
		} catch (Exception e) {
			// Nothing
		}
		deviceLock.unlock();
		return parent;
	}
	
	// Deep copying of the raw source data
	public static JSONArray get_group_list() {
		JSONArray groupList = new JSONArray();
		
		deviceLock.lock();
		try {
			groupList = new JSONArray(groups.toString());
		} catch (Exception e) {}
		deviceLock.unlock();
		return groupList;
	}
	
	/**
	 * Returns the groups that contain none of deviceIds, in name order, sharing the live group
	 * objects. If any group did contain one of them, an extra entry built from resource values is
	 * appended last.
	 */
	public static JSONArray get_group_list_to_move(Context context, ArrayList<String> deviceIds) {
		JSONArray moveGroups = new JSONArray();
		
		deviceLock.lock();
		boolean myDevice = false;
		try {
			for (int i = 0; i < groups.length(); i++) {
				try {
					JSONObject group = groups.getJSONObject(i);
					JSONArray cameras = group.getJSONArray("cameras");
					boolean found = false;
					for (int p = 0; p < cameras.length(); p++) {
						String deviceId = cameras.getJSONObject(p).getString("id");
						
						if (deviceIds.contains(deviceId)) {
							found = true; myDevice = true; break;
						}
						
					}
					
					if (!found)
						moveGroups.put(group);
				} catch (Exception ex) {}
			}
			// Add my device
			if (myDevice) {
				JSONObject myDevices = new JSONObject();
				myDevices.put("id", R.id.MY_DEVICE_ID);
				myDevices.put("name", context.getString(R.string.MyDevice));
				
				moveGroups.put(myDevices);
			}
		} catch (Exception e) {}
		deviceLock.unlock();
		return moveGroups;
	}
	
	/**
	 * Same lookup with an empty exclusion list.
	 */
	public static JSONArray get_group_member_ids(String groupID) {
		return get_group_member_ids_exclude(groupID, new ArrayList<String>());
	}
	
	/**
	 * Reads only the first group whose id matches, ignoring case, and returns its camera ids in
	 * order, skipping empty ids and those in exclude; the exclude check is case-sensitive.
	 */
	public static JSONArray get_group_member_ids_exclude(String groupID, ArrayList<String> exclude) {
		JSONArray list = new JSONArray();
		deviceLock.lock();
		try {
			for (int g = 0; g < doUpdateDeviceListThread.groups.length(); g++) {
				JSONObject group = doUpdateDeviceListThread.groups.getJSONObject(g);
				String ID = group.getString("id");
				if (ID.equalsIgnoreCase(groupID)) {
					JSONArray cameras = new JSONArray(group.getJSONArray("cameras").toString());
					for (int c = 0; c < cameras.length(); c++) {
						String camera_id = cameras.getJSONObject(c).getString("id");
						try {
							if ((camera_id.length() > 0) && (!exclude.contains(camera_id))) {
								list.put(camera_id);
							}
						} catch (Exception e) {
							// Do nothing
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
		deviceLock.unlock();
		return list;
	}
	
	// Deep copying of the raw source data
	public static JSONArray get_group_members(String groupID) {
		JSONArray members = new JSONArray();
		
		deviceLock.lock();
		try {
			for (int i = 0; i < doUpdateDeviceListThread.groups.length(); i++) {
				JSONObject group = doUpdateDeviceListThread.groups.getJSONObject(i);
				String ID = group.getString("id");
				if (ID.equalsIgnoreCase(groupID)) {
					// Found
					members = new JSONArray(group.getJSONArray("cameras").toString());
					break;
				}
			}
		} catch (Exception e) {
			// Nothing
		}
		
		// Tracing the parent devices
		ArrayList<JSONObject> parentList = new ArrayList<JSONObject>();
		
		for (int i = 0; i < members.length(); i++) {
			try {
				JSONObject device = members.getJSONObject(i);
				String deviceID = device.getString("id");
				String parentID = doUpdateDeviceListThread.get_parent_id(deviceID);
				if (! deviceID.equalsIgnoreCase(parentID)) {
					JSONObject rawDevice = doUpdateDeviceListThread.get_device_data(parentID);
					JSONObject parentDevice = new JSONObject();
					parentDevice.put("id", parentID);
					parentDevice.put("name", rawDevice.getString("name"));
					parentDevice.put("type", rawDevice.getString("type"));
					parentDevice.put("device_type", rawDevice.getString("device_type"));
					parentDevice.put("model", rawDevice.getString("model"));
					parentList.add(parentDevice);
				}
			} catch (Exception e) {}
		}
		// Merge the parent list
		for (int i = 0; i < parentList.size(); i++) {
			JSONObject aParent = parentList.get(i);
			boolean found = false;
			for (int p = 0; p < members.length(); p++) {
				try {
					JSONObject device = members.getJSONObject(p);
					if (device.getString("id").equalsIgnoreCase(aParent.getString("id"))) {
						found = true;
						break;
					}
				} catch (Exception e) {}
			}
			if (found == false) {
				members.put(parentList.get(i));
			}
		}
		
		// The comparator uses String.compareTo, so the order is case-sensitive and missing names
		// sort first. For example, "", "Zed" and "abc" come out in that order, because uppercase
		// letters have lower codes.
		members = Utility.JsonArraySorter(members, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				String lName = ((JSONObject)lhs).optString("name", "");
				String rName = ((JSONObject)rhs).optString("name", "");
				return lName.compareTo(rName);
			}
		});
		deviceLock.unlock();
		return members;
	}
	
	/**
	 * Returns null when no status is stored for the camera.
	 */
	public static String get_lock_status(String cameraID) {
		String lockStatus = null;
		lockStatusLock.lock();
		if (lockStatuses.containsKey(cameraID)) {
			lockStatus = lockStatuses.get(cameraID);
		}
		lockStatusLock.unlock();
		return lockStatus;
	}
	
	/**
	 * The key prefixes match those written by setModels' download threads; null is returned until
	 * the image has been cached.
	 */
	public static Bitmap get_model_arm_image(String modelID, boolean isArmedImage) {
		Bitmap noImage = null;
		String keyString = (isArmedImage ? "model_arm_" : "model_disarm_") + modelID;
		Bitmap modelArmImage = ImageCache.getImage(keyString);
		if (modelArmImage != null) { return modelArmImage; } else { return noImage; }
	}
	
	public static Bitmap get_model_rule_image(String modelID) {
		Bitmap noImage = null;
		String keyString = "model_rule_" + modelID;
		Bitmap modelRuleImage = ImageCache.getImage(keyString);
		if (modelRuleImage != null) { return modelRuleImage; } else { return noImage; }
	}
	
	// Deep copying of the raw source data
	public static JSONArray get_my_devices() {
		JSONArray gateways = new JSONArray();
		
		deviceLock.lock();
		try {
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.getJSONObject(i);
				String active = device.getString("active");
				if (active.equalsIgnoreCase("1")) {
					boolean theDevice = true;
					// Check if the device is a gateway, and is in any groups
					if (device.getString("device_type").equalsIgnoreCase("gateway")) {
						// Skipping index i keeps a gateway that is its own parent from being
						// tested as one of its own children.
						for (int p = 0; p < devices.length(); p++) {
							if (i != p) {
								try {
									JSONObject sensor = devices.getJSONObject(p);
									if (sensor.getString("parent").equalsIgnoreCase(device.getString("id"))) {
										if (if_in_any_group(sensor.getString("id"))) {
											theDevice = false;
											break;
										}
									}
								} catch (Exception ex) {
									// Do nothing
								}
							}
						}
					}
					// Check if the device itself is in any group
					if (if_in_any_group(device.getString("id"))) {
						theDevice = false;
					}
					
					if (theDevice) {
						gateways.put(device);
					}
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
		
		// Tracing the parent devices
		ArrayList<JSONObject> parentList = new ArrayList<JSONObject>();
		
		for (int i = 0; i < gateways.length(); i++) {
			try {
				JSONObject device = gateways.getJSONObject(i);
				String deviceID = device.getString("id");
				String parentID = doUpdateDeviceListThread.get_parent_id(deviceID);
				if (! deviceID.equalsIgnoreCase(parentID)) {
					JSONObject rawDevice = doUpdateDeviceListThread.get_device_data(parentID);
					JSONObject parentDevice = new JSONObject();
					parentDevice.put("id", parentID);
					parentDevice.put("name", rawDevice.getString("name"));
					parentDevice.put("type", rawDevice.getString("type"));
					parentDevice.put("device_type", rawDevice.getString("device_type"));
					parentDevice.put("model", rawDevice.getString("model"));
					parentList.add(parentDevice);
				}
			} catch (Exception e) {}
		}
		// Merge the parent list
		for (int i = 0; i < parentList.size(); i++) {
			JSONObject aParent = parentList.get(i);
			boolean found = false;
			for (int p = 0; p < gateways.length(); p++) {
				try {
					JSONObject device = gateways.getJSONObject(p);
					if (device.getString("id").equalsIgnoreCase(aParent.getString("id"))) {
						found = true;
						break;
					}
				} catch (Exception e) {}
			}
			if (found == false) {
				gateways.put(parentList.get(i));
			}
		}
		
		deviceLock.unlock();
		return gateways;
	}
	
	/**
	 * Returns deviceID itself when the device is unknown or has no parent key, so callers treat
	 * parent equal to id as having no separate parent.
	 */
	public static String get_parent_id(String deviceID) {
		String parent = deviceID;
		deviceLock.lock();
		for (int i = 0; i < devices.length(); i++) {
			try {
				JSONObject device = devices.getJSONObject(i);
				String deviceIDNow = device.getString("id");
				if (deviceIDNow.equalsIgnoreCase(deviceID)) {
					parent = device.getString("parent");
					break;
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		deviceLock.unlock();
		return parent;
	}
	
	
	/**
	 * A null array is ignored and the previous list kept; run relies on this, so a failed fetch
	 * keeps the old data instead of clearing it.
	 */
	public static void setDevices(JSONArray newDevices) {
		if(newDevices == null) return;
		deviceLock.lock();
		devices = Utility.JsonArraySorter(newDevices, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				String lName = ((JSONObject)lhs).optString("name", "");
				String rName = ((JSONObject)rhs).optString("name", "");
				return lName.compareTo(rName);
			}
		});
		deviceLock.unlock(); 
	}
	
	/**
	 * Same null rule and name sort as setDevices; a group without a name sorts first.
	 */
	public static void setGroups(JSONArray newGroups) {
		if(newGroups == null) return;
		deviceLock.lock(); 
		groups = Utility.JsonArraySorter(newGroups, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				String lName = ((JSONObject)lhs).optString("name", "");
				String rName = ((JSONObject)rhs).optString("name", "");
				return lName.compareTo(rName);
			}
		});
		deviceLock.unlock(); 
	}
	
	/**
	 * Matches ids ignoring case; a record without an id stops the scan and gives false unless a
	 * match came earlier.
	 */
	public static boolean if_contain_device(String deviceId) {
		boolean find = false;
		deviceLock.lock();
		try {
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.getJSONObject(i);
				if (device.getString("id").equalsIgnoreCase(deviceId)) {
					find = true; break;
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
		deviceLock.unlock();
		return find;
	}
	
	/**
	 * Compares the argument against each device's model_id, ignoring case.
	 */
	public static boolean if_contain_model(String modelName) {
		boolean contain = false;
		deviceLock.lock();
		try {
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.getJSONObject(i);
				if (device.getString("model_id").equalsIgnoreCase(modelName)) {
					contain = true; break;
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
		deviceLock.unlock();
		return contain;
	}
	
	/**
	 * The argument is a group id; only the first matching group is checked, and an armed value
	 * other than "1", or a missing one, gives false.
	 */
	public static boolean if_group_armed(String get_group_member_ids) {
		boolean isArmed = false;
		deviceLock.lock();
		try {
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.getJSONObject(i);
				String ID = group.getString("id");
				if (ID.equalsIgnoreCase(get_group_member_ids)) {
					String armed = group.getString("armed");
					if (armed.equalsIgnoreCase("1")) isArmed = true;
					break;
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
		deviceLock.unlock();
		return isArmed;
	}
	
	/**
	 * The labeled break leaves both loops at the first match. A group without a cameras array ends
	 * the whole scan, so later groups are not checked.
	 */
	public static boolean if_in_any_group(String deviceID) {
		boolean inside = false;
		deviceLock.lock();
		try {
			group_loop:
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.getJSONObject(i);
				JSONArray cameras = group.getJSONArray("cameras");
				for (int p = 0; p < cameras.length(); p++) {
					JSONObject camera = cameras.getJSONObject(p);
					String camera_id = camera.getString("id");
					if (camera_id.equalsIgnoreCase(deviceID)) {
						inside = true;
						break group_loop;
					}
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
		deviceLock.unlock();
		return inside;
	}
	
	/**
	 * Maps the device to its model_id and then checks that model's show_active flag; an unknown
	 * device leaves modelID empty, so the model scan normally finds no match and returns false.
	 */
	public static boolean if_show_active(String deviceId) {
		boolean showActive = false;
		deviceLock.lock();
		try {
			String modelID = "";
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.getJSONObject(i);
				String ID = device.getString("id");
				if (ID.equalsIgnoreCase(deviceId)) {
					// Found
					modelID = device.getString("model_id");
					break;
				}
			}
			for (int i = 0; i < models.length(); i++) {
				JSONObject model = models.getJSONObject(i);
				String ID = model.getString("id");
				if (ID.equalsIgnoreCase(modelID)) {
					if (model.getString("show_active").equalsIgnoreCase("1"))
						showActive = true;
					break;
				}
			}
		} catch (Exception e) {}
		deviceLock.unlock();
		return showActive;
	}
	
	/**
	 * Same two-step lookup as if_show_active, reading the show_arm flag.
	 */
	public static boolean if_show_arm(String deviceId) {
		boolean showArm = false;
		deviceLock.lock();
		try {
			String modelID = "";
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.getJSONObject(i);
				String ID = device.getString("id");
				if (ID.equalsIgnoreCase(deviceId)) {
					// Found
					modelID = device.getString("model_id");
					break;
				}
			}
			for (int i = 0; i < models.length(); i++) {
				JSONObject model = models.getJSONObject(i);
				String ID = model.getString("id");
				if (ID.equalsIgnoreCase(modelID)) {
					if (model.getString("show_arm").equalsIgnoreCase("1"))
						showArm = true;
					break;
				}
			}
		} catch (Exception e) {}
		deviceLock.unlock();
		return showArm;
	}
	
	/**
	 * The check and the add run under one hold of deviceLock (the nested relock is reentrant), so
	 * two threads cannot insert the same id.
	 */
	public static void insert_dirty_device(String deviceID) {
		deviceLock.lock();
		if (!is_dirty_device(deviceID)) {
			dirtyDevices.add(deviceID);
		}
		deviceLock.unlock();
	}
	
	/**
	 * The map keeps one status per camera; a new status replaces the old one.
	 */
	public static void insert_lock_status(String cameraID, String lockStatus) {
		lockStatusLock.lock();
		if (lockStatuses.containsKey(cameraID)) lockStatuses.remove(cameraID);
		lockStatuses.put(cameraID, lockStatus);
		lockStatusLock.unlock();
	}
	
	/**
	 * Searches the full get_deleted_devices result, so the parent of a deleted device also counts
	 * as deleted here.
	 */
	public static boolean is_deleted_device(String device_id) {
		boolean deleted = false;
		
		JSONArray list = get_deleted_devices();
		for (int i = 0; i < list.length(); i++) {
			try {
				if (list.getJSONObject(i).getString("id").equalsIgnoreCase(device_id)) {
					deleted = true;
					break;
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		return deleted;
	}
	
	public static boolean is_dirty_device(String ID) {
		boolean dirty = false;
		deviceLock.lock();
		for (int i = 0; i < dirtyDevices.size(); i++) {
			if (dirtyDevices.get(i).equalsIgnoreCase(ID)) {
				dirty = true;
				break;
			}
		}
		deviceLock.unlock();
		return dirty;
	}
	
	/**
	 * Models are stored in the order given, without sorting. For each model a separate thread
	 * fetches three images and caches them under model_arm_, model_disarm_ and model_rule_ plus
	 * the model id. A model missing any of the four keys is skipped without a thread.
	 */
	public static void setModels(JSONArray newModels) {
		if(newModels == null) return;
		deviceLock.lock(); 
		models = newModels;
		
		for (int i = 0; i < models.length(); i++) {
			try {
				JSONObject temp = models.getJSONObject(i);
				final String modelID = temp.getString("id");
				final String armURL = GalmevelAPI.get_site_root() + temp.getString("arm_image");
				final String disarmURL = GalmevelAPI.get_site_root() + temp.getString("disarm_image");
				final String ruleURL = GalmevelAPI.get_site_root() + temp.getString("rule_image");
				
				// The URLs are captured as final values, so the downloads run after this method
				// has released deviceLock and do not hold it.
				Runnable downloadModelImage = new Runnable() {
					@Override
					public void run() {
						Bitmap armImage = (Bitmap) HttpClient.HTTPGet(armURL, 5000, 15000, Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
						ImageCache.putImage("model_arm_" + modelID, armImage);
						
						Bitmap disarmImage = (Bitmap) HttpClient.HTTPGet(disarmURL, 5000, 15000, Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
						ImageCache.putImage("model_disarm_" + modelID, disarmImage);
						
						Bitmap ruleImage = (Bitmap) HttpClient.HTTPGet(ruleURL, 5000, 15000, Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
						ImageCache.putImage("model_rule_" + modelID, ruleImage);
					}
				};
				new Thread(downloadModelImage).start();
			} catch (Exception e) {}
		}
		
		deviceLock.unlock(); 
	}
	
	/**
	 * Removes only the first match, ignoring case; insert_dirty_device never stores duplicates, so
	 * at most one entry matches.
	 */
	public static void remove_dirty_device(String ID) {
		deviceLock.lock();
		int target = -1;
		for (int i = 0; i < dirtyDevices.size(); i++) {
			if (dirtyDevices.get(i).equalsIgnoreCase(ID)) {
				target = i; break;
			}
		}
		if (target >= 0) {
			dirtyDevices.remove(target);
		}
		deviceLock.unlock();
	}
	
	public static void remove_lock_status(String cameraID) {
		lockStatusLock.lock();
		if (lockStatuses.containsKey(cameraID)) lockStatuses.remove(cameraID);
		lockStatusLock.unlock();
	}
	
	public static void remove_observer(Observer ob) {
		observersLock.lock();
		observers.remove(ob);
		observersLock.unlock();
	}
	
	/**
	 * Fetches groups on the calling thread with a 5 s connect and 50 s read timeout; a request or
	 * parse exception returns false and leaves the groups unchanged.
	 */
	public static boolean request_group_list() {
		JSONArray newGroupList = new JSONArray();
		boolean success = false;
		String Response = new String();
		try {
			String groupURL = GalmevelAPI.get_restful_api_url("groups");
			int connTimeout = 5000;		// msec
			int readTimeout = 50000;	// msec
			Response = (String) HttpClient.HTTPGet(groupURL, connTimeout, readTimeout, Response);
			newGroupList = (Response != null) ? new JSONArray(Response) : null;
			setGroups(newGroupList);
			success = true;
		} catch (Exception e) {
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Edits the shared record in place, so later reads and copies see the new audio_id; nothing is
	 * marked dirty and no observer is notified.
	 */
	public static void set_audio_id(String deviceID, String audioID) {
		deviceLock.lock();
		try {
			for (int i = 0; i < doUpdateDeviceListThread.devices.length(); i++) {
				JSONObject deviceNow = doUpdateDeviceListThread.devices.getJSONObject(i);
				if (deviceNow.getString("id").equalsIgnoreCase(deviceID)) {
					deviceNow.put("audio_id", audioID);
					break;
				}
			}
		} catch (Exception e) {}
		deviceLock.unlock();
	}
	
	/**
	 * Writes the value in place on the first device whose id matches, ignoring case; an unknown id
	 * changes nothing.
	 */
	public static void update_device_data(String deviceID, String key, String val) {
		JSONObject device = new JSONObject();
		deviceLock.lock();
		try {
			for (int i = 0; i < devices.length(); i++) {
				JSONObject deviceNow = devices.getJSONObject(i);
				if (deviceNow.getString("id").equalsIgnoreCase(deviceID)) {
					deviceNow.put(key, val);
					break;
				}
			}
		} catch (Exception e) {}
		deviceLock.unlock();
	}

	/**
	 * Same in-place edit for the first matching group.
	 */
	public static void update_group_data(String groupID, String key, String val) {
		JSONObject group = new JSONObject();
		deviceLock.lock();
		try {
			for (int i = 0; i < doUpdateDeviceListThread.groups.length(); i++) {
				JSONObject groupNow = groups.getJSONObject(i);
				if (groupNow.getString("id").equalsIgnoreCase(groupID)) {
					groupNow.put(key, val);
					break;
				}
			}
		} catch (Exception e) {}
		deviceLock.unlock();
	}
	
	/**
	 * Fetches groups, then models, then devices. Each fetch that throws or fails to parse gives
	 * null, which the setter ignores, so that part keeps its old data. A 401 body at any step
	 * notifies observers, unlocks runLock, clears is_running and stops. Once the devices are
	 * stored, observers get a null argument if the devices and groups hash changed, or NO_UPDATE
	 * if not.
	 */
	@Override public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		runLock.lock();
		is_running = true;
		
		// Set up HttpGet
		doUpdateDeviceListThread.devicesRequest = new HttpGet(GalmevelAPI.get_restful_api_url("devices"));
		doUpdateDeviceListThread.groupsRequest = new HttpGet(GalmevelAPI.get_restful_api_url("groups"));
		doUpdateDeviceListThread.modelsRequest = new HttpGet(GalmevelAPI.get_restful_api_url("models"));
		
		// Update groups list data
		JSONArray newGroupList = new JSONArray();
		try {
			String groupResponse = HttpClient.HTTPGet(doUpdateDeviceListThread.groupsRequest, 5000, 50000);
			// The early return has to unlock runLock itself, or later refresh threads would block
			// forever on runLock.lock().
			if (groupResponse.contains("401 Unauthorized")) { notifyUnauthorized(); runLock.unlock(); is_running = false; return; }
			JSONArray rawList = new JSONArray(groupResponse);
			newGroupList = rawList;
		} catch (Exception e) {
			newGroupList = null;
		}
		
		// Release groupsRequest
		doUpdateDeviceListThread.groupsRequest = null;
		
		// Set up groups list data
		setGroups(newGroupList);
		
		// Update models list data
		JSONArray newModelsList = new JSONArray();
		try {
			String modelResponse = HttpClient.HTTPGet(doUpdateDeviceListThread.modelsRequest, 5000, 50000);
			if (modelResponse.contains("401 Unauthorized")) { notifyUnauthorized(); runLock.unlock(); is_running = false; return; }
			JSONArray rawList = new JSONArray(modelResponse);
			newModelsList = rawList;
		} catch (Exception e) {
			newModelsList = null;
		}
		
		// Release modelsRequest
		doUpdateDeviceListThread.modelsRequest = null;
		
		// Set up models list data
		setModels(newModelsList);

		// Update device list data
		JSONArray rawList = new JSONArray();
		try {
			String deviceResponse = HttpClient.HTTPGet(doUpdateDeviceListThread.devicesRequest, 5000, 50000);
			if (deviceResponse.contains("401 Unauthorized")) { notifyUnauthorized(); runLock.unlock(); is_running = false; return; }
			rawList = new JSONArray(deviceResponse);
		} catch (Exception e) {
			rawList = null;
		}
		
		// Release devicesRequest
		doUpdateDeviceListThread.devicesRequest = null;
		
		// Set up devices list data
		setDevices(rawList);
		
		// Notify observers
		if (!isDataUnchanged()) {
			// A change in models alone is not part of the hash, so it leads to NO_UPDATE.
			notifyObserversNoData(true);
		} else {
			doUpdateDeviceListThread.notifyUpdate(doUpdateDeviceListThread.NO_UPDATE, true);
		}
		
		// Done
		runLock.unlock();
		is_running = false;
	}
}
