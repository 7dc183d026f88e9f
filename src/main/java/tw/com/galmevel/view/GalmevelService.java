/*
 * Background service whose create and destroy callbacks only log, whose start handler ends the
 * process on a fresh start when no base activity is registered, and whose onBind returns no
 * interface.
 */
package tw.com.galmevel.view;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class GalmevelService extends Service
{
    public final String tag = "GalmevelService";
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.wtf(tag, "onCreate() executed");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.wtf( tag, "onDestroy() executed");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Zero flags means neither START_FLAG_REDELIVERY nor START_FLAG_RETRY is set.
        if(flags == 0)
        {
            // need reloading resource.
            if(UserData.get_base_activity() == null){
                Log.wtf( tag, "need reloading resource");
                System.exit(0);
            }
        }
        return super.onStartCommand(intent, flags,startId);
    }

    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
