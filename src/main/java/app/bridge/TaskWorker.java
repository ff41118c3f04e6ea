/*
 * Runs the consumer side of HeliosBridge's task queue on its own thread. The constructor runs on
 * the creating thread, stores the config values and reads the Android ID, device model and OS
 * release once. run then takes bundles off the shared queue in order until it sees
 * HELIOS_ON_DESTROY or a take fails, and HeliosBridge.onDestroy joins the thread, waiting for run
 * to return.
 */
package app.bridge;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class TaskWorker implements Runnable 
{
    // Config values
    private String appId;
    private String apiKey;

    // Context values
    private String androidId = null;
    private String deviceModel = null;
    private String osVersion = null;
    private String userId = null;
    private String googleId = null;
    private String facebookId = null;
    private String email = null;
    private String eventName = null;
    
    private boolean started = false;

    // Thread/processing values
    private BlockingQueue taskQueue = null;
    private Context appContext = null;
    private HorqueActivity activity = null;
    private Map extras = null;

    public TaskWorker(HorqueActivity activity, String appId, String apiKey, BlockingQueue taskQueue)
    {
        this.appId = appId;
        this.apiKey = apiKey;

        this.androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ID is stored as "".
        if (this.androidId == null)
        {
            this.androidId = "";
        }

        this.deviceModel = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;

        this.appContext = activity.getApplicationContext();

        this.activity = activity;
        this.taskQueue = taskQueue;
        this.extras = new HashMap();
    }

    @Override
    public void run()
    {
        boolean quit = false;
        while(!quit)
        {
            Bundle bundle = null;
            try
            {
                bundle = (Bundle) this.taskQueue.take();
            }
            catch (Exception ex)
            {
                Log.d("Horque", "<<< HELIOS >>> Failed to take task off of queue, aborting thread.");
            }

            // A failed take leaves bundle null and ends the loop, while any bundle other than
            // HELIOS_ON_DESTROY just moves on to the next take.
            quit = bundle != null ? bundle.getString("what").equals("HELIOS_ON_DESTROY") : true;

        }
    }
}
