/*
 * Holds process-wide session and settings state in static fields: credentials, the API key,
 * push-token values, the device id, the fetched user JSON and a few feature flags. Most getters
 * and setters wrap a single field access in synchronized(lock), and their catch repeats the same
 * access without the lock if the guarded one throws. load_user_data fills the fields from the
 * "GALMEVEL_VIEW" preferences and the token kept under FcmMessageService.KEY_FCM. save_user_data
 * writes a subset of the fields back, and both hold lock for the whole pass. Values changed
 * through setters live only in memory until save_user_data runs.
 */
package tw.com.galmevel.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import tw.com.galmevel.view.fcm.FcmMessageService;

public class UserData{
	/**
	 * Set under lock by set_base_activity, but get_base_activity reads it without taking the lock.
	 */
	public static Activity baseActivity = null;
	
	public static String apiKey = "";
	public static String deviceId;
	
	/**
	 * Persisted as "lastTokenUpdateTime" and loaded as 0 when absent. Being a boxed Long, a null
	 * passed to set_stored_gcm_token_timestamp would make putLong in do_save_user_data fail on
	 * unboxing.
	 */
	public static Long storedGcmTokenTimestamp = 0L;
	public static String storedGcmToken = "";
	/**
	 * Loaded from the messaging service's own preferences rather than "GALMEVEL_VIEW", and
	 * do_save_user_data never writes it back.
	 */
	public static String currentGcmToken="";
	
	public static String username = "";
	public static String password = "";
    
	/**
	 * Holds the account JSON that isReadOnlyAccount checks for a "keyholder" value of "1".
	 */
	public static JSONObject userData = new JSONObject();
    /**
     * Holds the JSON whose "id" entry get_user_id returns.
     */
    public static JSONObject userInfo = new JSONObject();
    
    public static boolean useHttps = false;
    public static boolean useGps = false;
    public static boolean useOldTlsPort = false;
    public static boolean enableNotification = false;
    
    public static boolean showFirstLoginTip = false;
    public static String language = "";
    /**
     * The single monitor shared by every synchronized accessor, so a reader never sees a load or
     * save pass half done.
     */
    public static Object lock = new Object();
    
    /**
     * Each locked getter follows this shape: read under lock, and if that throws, read the same
     * field again unguarded.
     */
    public static String get_api_key() {
    	try{
    		synchronized(lock){
    			return apiKey;
    		}
    	}
    	catch(Exception e){
    		return apiKey;
    	}
    }
    
    public static Activity get_base_activity() {
    	return baseActivity;
    }
    
    public static String get_current_gcm_token() {
    	try{
    		synchronized(lock){
    			return currentGcmToken;
    		}
    	}
    	catch(Exception e){
    		return currentGcmToken;
    	}
    }
    
    public static String get_device_id() {
    	try{
    		synchronized(lock){
    			return deviceId;
    		}
    	}
    	catch(Exception e){
    		return deviceId;
    	}
    }
    
    public static boolean get_enable_notification() {
    	try{
    		synchronized(lock){
    			return enableNotification;
    		}
    	}
    	catch(Exception e){
    		return enableNotification;
    	}
    }
    
    /**
     * Derived from the default Locale on each call, not from the language field: a language of
     * "zh" gives "tw", and anything else, such as "ja", gives "en".
     */
    public static String get_language() {
    	if (Locale.getDefault().getLanguage().equals("zh")) {
    		return "tw";
    	} else {
    		return "en";
    	}
    }
    
    public static String get_password() {
    	try{
    		synchronized(lock){
    			return password;
    		}
    	}
    	catch(Exception e){
    		return password;
    	}
    }
   
    public static boolean get_show_first_login_tip() {
    	try{
    		synchronized(lock){
    			return showFirstLoginTip;
    		}
    	}
    	catch(Exception e){
    		return showFirstLoginTip;
    	}
    }
    
    public static String get_stored_gcm_token() {
    	try{
    		synchronized(lock){
    			return storedGcmToken;
    		}
    	}
    	catch(Exception e){
    		return storedGcmToken;
    	}
    }
    
    public static Long get_stored_gcm_token_timestamp() {
    	try{
    		synchronized(lock){
    			return storedGcmTokenTimestamp;
    		}
    	}
    	catch(Exception e){
    		return storedGcmTokenTimestamp;
    	}
    }
    
    public static boolean get_use_gps() {
    	try{
    		synchronized(lock){
    			return useGps;
    		}
    	}
    	catch(Exception e){
    		return useGps;
    	}
    }
    
    /**
     * Returns true on every call, independent of the useHttps value set by set_use_https or loaded
     * from "ssl".
     */
    public static boolean get_use_https() {
    	return true;
    }
    
    public static boolean get_use_old_tls_port() {
    	try{
    		synchronized(lock){
    			return useOldTlsPort;
    		}
    	}
    	catch(Exception e){
    		return useOldTlsPort;
    	}
    }
    
    /**
     * Hands back the shared JSONObject itself, so changes a caller makes to it are not covered by
     * lock.
     */
    public static JSONObject get_user_data() {
    	try{
    		synchronized(lock){
    			return userData;
    		}
    	}
    	catch(Exception e){
    		return userData;
    	}
    }
    
    /**
     * A userInfo without an "id" entry makes getString throw a JSONException, so the catch returns
     * "" instead.
     */
    public static String get_user_id() {
    	try{
    		synchronized(lock){
    			return userInfo.getString("id");
    		}
    	}
    	catch(Exception e){
    		return "";
    	}
    }
    
    public static JSONObject get_user_info() {
    	try{
    		synchronized(lock){
    			return userInfo;
    		}
    	}
    	catch(Exception e){
    		return userInfo;
    	}
    }
    
    public static String get_username() {
    	try{
    		synchronized(lock){
    			return username;
    		}
    	}
    	catch(Exception e){
    		return username;
    	}
    }
    
    /**
     * Only a "keyholder" value of exactly "1" counts as writable; a missing key reads as "" and so
     * reports read-only.
     */
    public static boolean isReadOnlyAccount() {
    	if (get_user_data().optString("keyholder", "").equals("1")) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    public static void set_api_key(String value) {
    	try{
    		synchronized(lock){
    			apiKey = value;
    		}
    	}
    	catch(Exception e){
    		apiKey = value;
    	}
    }
    
    public static void set_base_activity(Activity activity) {
    	try{
    		synchronized(lock){
    			baseActivity = activity;
    		}
    	}
    	catch(Exception e){
    		baseActivity = activity;
    	}
    }
    
    public static void set_current_gcm_token(String token) {
    	try{
    		synchronized(lock){
    			currentGcmToken = token;
    		}
    	}
    	catch(Exception e){
    		currentGcmToken = token;
    	}
    }
    
    public static void set_device_id(String token) {
    	try{
    		synchronized(lock){
    			deviceId = token;
    		}
    	}
    	catch(Exception e){
    		deviceId = token;
    	}
    }
    
    public static void set_enable_notification(boolean value) {
    	try{
    		synchronized(lock){
    			enableNotification = value;
    		}
    	}
    	catch(Exception e){
    		enableNotification = value;
    	}
    }
    
    public static void set_language(String lang) {
    	try{
    		synchronized(lock){
    			language = lang;
    		}
    	}
    	catch(Exception e){
    		language = lang;
    	}
    }
    
    public static void set_password(String value) {
    	try{
    		synchronized(lock){
    			password = value;
    		}
    	}
    	catch(Exception e){
    		password = value;
    	}
    }
    
    public static void set_show_first_login_tip(boolean show) {
    	try{
    		synchronized(lock){
    			showFirstLoginTip = show;
    		}
    	}
    	catch(Exception e){
    		showFirstLoginTip = show;
    	}
    }
    
    public static void set_stored_gcm_token(String token) {
    	try{
    		synchronized(lock){
    			storedGcmToken = token;
    		}
    	}
    	catch(Exception e){
    		storedGcmToken = token;
    	}
    }
    
    public static void set_stored_gcm_token_timestamp(Long timestamp) {
    	try{
    		synchronized(lock){
    			storedGcmTokenTimestamp = timestamp;
    		}
    	}
    	catch(Exception e){
    		storedGcmTokenTimestamp = timestamp;
    	}
    }
    
    public static void set_use_gps(boolean value) {
    	try{
    		synchronized(lock){
    			useGps = value;
    		}
    	}
    	catch(Exception e){
    		useGps = value;
    	}
    }
    
    public static void set_use_https(boolean value) {
    	try{
    		synchronized(lock){
    			useHttps = value;
    		}
    	}
    	catch(Exception e){
    		useHttps = value;
    	}
    }
    
    public static void set_use_old_tls_port(boolean value) {
    	try{
    		synchronized(lock){
    			useOldTlsPort = value;
    		}
    	}
    	catch(Exception e){
    		useOldTlsPort = value;
    	}
    }
   
    public static void set_user_data(JSONObject data) {
    	try{
    		synchronized(lock){
    			userData = data;
    		}
    	}
    	catch(Exception e){
    		userData = data;
    	}
    }
    
    public static void set_user_info(JSONObject info) {
    	try{
    		synchronized(lock){
    			userInfo = info;
    		}
    	}
    	catch(Exception e){
    		userInfo = info;
    	}
    }
    
    public static void set_username(String token) {
    	try{
    		synchronized(lock){
    			username = token;
    		}
    	}
    	catch(Exception e){
    		username = token;
    	}
    }

    public static ArrayList<String> recently_added_rule_id=new ArrayList<String>();
    
    /**
     * Performs the load without locking; load_user_data wraps it in lock. Missing keys fall back
     * to the given defaults.
     */
    public static void do_load_user_data(Context context) {
    	SharedPreferences settings = context.getSharedPreferences("GALMEVEL_VIEW", Context.MODE_PRIVATE);
    	storedGcmTokenTimestamp=settings.getLong("lastTokenUpdateTime", 0);
    	storedGcmToken=settings.getString("StoredLastToken", "");
    	// If the messaging preferences hold no "token", the in-memory currentGcmToken is kept
    	// instead of being cleared.
    	currentGcmToken=context.getSharedPreferences(FcmMessageService.KEY_FCM, Context.MODE_PRIVATE).getString("token", currentGcmToken);
    	username=settings.getString("username", "");
    	password=settings.getString("password", "");
    	apiKey=settings.getString("apiKey", "");
    	useHttps=settings.getBoolean("ssl", false);
    	useGps=settings.getBoolean("gps", false);
    	// Notifications default to on when nothing is stored, although the field starts as false
    	// before a load.
    	enableNotification=settings.getBoolean("notification", true);
    	// The device id is recomputed through Utility on every load instead of being read from
    	// preferences.
    	deviceId=Utility.getUniqueDeviceToken(context);
    }
    
    /**
     * useOldTlsPort, showFirstLoginTip, language, currentGcmToken, deviceId and the JSON objects
     * are not written, so they do not survive a restart through this path.
     */
    public static void do_save_user_data(Context context) {
    	SharedPreferences settings = context.getSharedPreferences("GALMEVEL_VIEW", Context.MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putLong("lastTokenUpdateTime", storedGcmTokenTimestamp);
    	editor.putString("StoredLastToken", storedGcmToken);
    	editor.putString("username", username);
    	editor.putString("password", password);
    	editor.putString("apiKey", apiKey);
    	editor.putBoolean("ssl", useHttps);
    	editor.putBoolean("gps", useGps);
    	editor.putBoolean("notification", enableNotification);
    	// commit() writes synchronously on the calling thread before returning.
    	editor.commit();
    }
    
    /**
     * Holds lock so that no setter can interleave with the field-by-field reload.
     */
    public static void load_user_data(Context context){
    	try{
    		synchronized(lock){
    			do_load_user_data(context);
    		}
    	}
    	catch(Exception e){
    		do_load_user_data(context);
    	}
    }
    
    /**
     * Clears the credentials in memory only; the stored values remain until save_user_data is
     * called.
     */
    public static void log_out() {
        set_api_key("");
        set_username("");
        set_password("");
    }
   
    public static void save_user_data(Context context){
    	
    	try{
    		synchronized(lock){
    			do_save_user_data(context);
    		}
    	}
    	catch(Exception e){
    		do_save_user_data(context);
    	}
    }


}
