/*
 * On each connectivity broadcast, rates the network as -1 for none, 0 for other, 1 for mobile or 2
 * for Wi-Fi. If that rating differs from the static last one, it resets
 * doLocalCameraExplorerThread and starts a new one for mobile or Wi-Fi.
 */
package tw.com.galmevel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
	public final String logTag = "ConnectionChange";
	public static int lastConnectionType = -1;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connAct = conn.getActiveNetworkInfo();
		NetworkInfo mobileInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Later checks overwrite earlier ones, so with mobile and Wi-Fi both connected the result
		// is 2.
		int checkType = -1;
		
		if ((connAct != null) && (connAct.isConnected() == true))
			checkType = 0;
		if ((mobileInfo != null) && (mobileInfo.isConnected() == true))
			checkType = 1;
		if ((wifiInfo != null) && (wifiInfo.isConnected() == true))
			checkType = 2;
		
		// lastConnectionType starts at -1, so a first broadcast with no network changes nothing.
		if (checkType != lastConnectionType)
		{
			Log.wtf(logTag, "Connection type changed.");
			
			/*
			 * Notify camera explorer thread that the connection has been changed.
			 */
			doLocalCameraExplorerThread.reset();
			
			/*
			 * Restart the camera explorer thread.
			 */
			if (checkType > 0)
			{
				doLocalCameraExplorerThread cameraExplorerThread = new doLocalCameraExplorerThread();
				cameraExplorerThread.start();
			}
			
			lastConnectionType = checkType;
		}
	}
}
