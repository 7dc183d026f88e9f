/*
 * Registers or unregisters push notifications on a background thread, then reports back through a
 * Handler. run first waits for a messaging token, then calls Utility's enable or disable steps
 * according to notifyMode, and finally posts CHANGE_NOTIFY_OK.
 */
package tw.com.galmevel.view;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import timber.log.Timber;

public class doUpdateNotificationThread extends Thread {
	public static final String TAG = "GCM";
	public static final int CHANGE_NOTIFY_OK = 101;
	public static final int ENABLE_NOTIFY    = 102;
	public static final int DISABLE_NOTIFY   = 103;
	public static final int REENABLE_NOTIFY  = 104;
	public int notifyMode        = -1;
	public String notifyKey      = "";
	public Handler handler = null;		
	
	public doUpdateNotificationThread(Handler handler, int notifyMode, String notifyKey) {
		this.handler 	= handler;
		this.notifyMode = notifyMode;
		this.notifyKey	= notifyKey;			
	}
	
	/**
	 * A null handler throws inside the try, and nothing is sent.
	 */
	public final void sendOk() { 
		try {
			handler.sendEmptyMessage(CHANGE_NOTIFY_OK);
		} catch (Exception e) { }				
	}
	
	/**
	 * Checks UserData's current token every 200 ms, up to 50 times (about 10 s). After that it
	 * stores "Unsupported" and asks Firebase for a token asynchronously. The listener overwrites
	 * the value only on success, which may happen after this method and run have finished.
	 */
	public final void fetchGcmToken() {
		int cnt = 0;
		while(UserData.get_current_gcm_token().equals("")){
			if(++cnt<=50) {
				try { 
					Thread.sleep(200);  
				} catch (InterruptedException e) {
			        e.printStackTrace();
				}
			} else {
				UserData.set_current_gcm_token("Unsupported");
				try {
					FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
				        @Override
				        public void onComplete(@NonNull Task<String> task) {
				          if (!task.isSuccessful()) {
				            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
				            return;
				          }
	
				          // Get new FCM registration token
				          String token = task.getResult();
				          Timber.d("fcm token: %s", token);
				          UserData.set_current_gcm_token(token);
				        }
				    });
				} catch (Exception e) {
			        e.printStackTrace();
				}
				break;
			}
		}
		Log.wtf(TAG, "Token to register : "+UserData.get_current_gcm_token());
	}
	
	@Override
	public void run() {
		fetchGcmToken();		
		
		// REENABLE_NOTIFY disables notifyKey first and then enables. Any other mode, including the
		// default -1, does neither but still reports OK.
		if(notifyMode==ENABLE_NOTIFY) {
			Log.wtf(TAG, "Enable notify");
		    Utility.enableNotify();
		} else if(notifyMode==DISABLE_NOTIFY) {
			Log.wtf(TAG, "Disable notify");
		    Utility.disableNotify(notifyKey);
		} else if(notifyMode==REENABLE_NOTIFY) {
			Log.wtf(TAG, "Reenable notify");
		    Utility.disableNotify(notifyKey);
		    Utility.enableNotify();
		}		
		sendOk();
	}
}
