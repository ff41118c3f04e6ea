/*
 * Forwards analytics bundles from the activity to a worker thread through a shared unbounded
 * queue. onCreate builds the queue, starts a TaskWorker on it, and enqueues HELIOS_ON_CREATE
 * before it registers as a listener, so that bundle is queued ahead of any listener bundle;
 * handleBundle then queues each accepted bundle, and onPause and onResume queue their own markers.
 * onDestroy unregisters, queues HELIOS_ON_DESTROY, which is the bundle that ends the worker loop,
 * and joins the thread before dropping its references, so onCreate must run again before any other
 * method is used.
 */
package app.bridge;

import android.os.Bundle;
import android.util.Log;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.NativeBindings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import listeners.BundleListener;

public class HeliosBridge implements BundleListener
{
    private HorqueActivity activity = null;
    private Thread thread = null;
    /**
     * The worker thread only takes from this queue and this class only puts into it.
     */
    private BlockingQueue taskQueue = null;

    private void logQueueFailure(Bundle bundle)
    {
        String type = bundle.getString("what");
        Log.d("Horque", "<<< HELIOS >>> Failed to put " + (type == null ? "?" : type) + " task on queue.");
    }

    /**
     * Claims a bundle only when its "what" is one of the HELIOS_ event names listed below. The
     * caller's own Bundle object is queued, not a copy, and it is read later on the worker thread.
     * A failed put is only logged and the method still returns true, so the bundle counts as
     * handled either way.
     */
    @Override
    public boolean handleBundle(Bundle bundle)
    {
        String type = bundle.getString("what");
        if (type != null && (
            type.equals("HELIOS_GAME_LAUNCH") ||
            type.equals("HELIOS_GAME_CLOSE") ||
            type.equals("HELIOS_MISSION_START") ||
            type.equals("HELIOS_MISSION_END") ||
            type.equals("HELIOS_FTUE_STEP") ||
            type.equals("HELIOS_TUTORIAL_COMPLETE") ||
            type.equals("HELIOS_PURCHASE_IAP") ||
            type.equals("HELIOS_TAPJOY_REWARD") ||
            type.equals("HELIOS_SUPERSONIC_REWARD") ||
            type.equals("HELIOS_USER_LEVEL_UP") ||
            type.equals("HELIOS_CAMPAIGN_PROGRESSION") ||
            type.equals("HELIOS_UI_VIEW") ||
            type.equals("HELIOS_UI_CLICK") ||
            type.equals("HELIOS_ADVERTISEMENT_REWARD") ||
            type.equals("HELIOS_PURCHASE") ||
            type.equals("HELIOS_PROGRESSION") ||
            type.equals("HELIOS_COLLECT_EARNINGS") ||
            type.equals("HELIOS_NEW_EVENT") ||
            type.equals("HELIOS_ADD_EVENT_TRANSACTION") ||
            type.equals("HELIOS_ADD_EVENT_PURCHASE") ||
            type.equals("HELIOS_ADD_EVENT_INT_PARAMETER") ||
            type.equals("HELIOS_ADD_EVENT_STRING_PARAMETER") ||
            type.equals("HELIOS_SET_USER_ID") ||
            type.equals("HELIOS_SET_GOOGLE_ID") ||
            type.equals("HELIOS_SET_FACEBOOK_ID") ||
            type.equals("HELIOS_SET_EMAIL") ||
            type.equals("HELIOS_RECORD_EVENT")))
        {
            try
            {
                this.taskQueue.put(bundle);
            }
            catch (Exception e)
            {
                this.logQueueFailure(bundle);
            }

            return true;
        }

        return false;
    }

    public void onCreate(HorqueActivity activity)
    {
        this.activity = activity;

        String appId = NativeBindings.GetThirdpartyId("HELIOS_APP_ID");
        String apiKey = NativeBindings.GetThirdpartyId("HELIOS_API_KEY");

        Log.d("Horque", "<<< HELIOS >>> OnCreate with appid = " + appId);

        // LinkedBlockingQueue is unbounded here, so put never waits for space; it can still throw
        // if the thread is interrupted, and each catch block logs that.
        this.taskQueue = new LinkedBlockingQueue();
        this.thread = new Thread(new TaskWorker(activity, appId, apiKey, this.taskQueue));
        this.thread.start();

        Bundle bundle = new Bundle();
        bundle.putString("what", "HELIOS_ON_CREATE");
        try
        {
            this.taskQueue.put(bundle);
        }
        catch (Exception e)
        {
            this.logQueueFailure(bundle);
        }

        this.activity.addBundleListener(this);
    }

    public void onDestroy()
    {
        // Unregistering first keeps new bundles from landing behind HELIOS_ON_DESTROY, after which
        // the worker takes nothing more.
        this.activity.removeBundleListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("what", "HELIOS_ON_DESTROY");
        try
        {
            this.taskQueue.put(bundle);
        }
        catch (Exception e)
        {
            this.logQueueFailure(bundle);
        }

        try
        {
            // Waits for the worker to take HELIOS_ON_DESTROY and leave its loop.
            this.thread.join();
        }
        catch (Exception ex)
        {
            Log.d("Horque", "<<< HELIOS >>> Failed to join task thread.");
        }

        // Cleared after the join, so an onPause or onResume called afterwards hits a null queue,
        // and that exception is caught and logged like a failed put.
        this.taskQueue = null;
        this.thread = null;
        this.activity = null;
    }

    public void onPause()
    {
        Bundle bundle = new Bundle();
        bundle.putString("what", "HELIOS_ON_PAUSE");
        try
        {
            this.taskQueue.put(bundle);
        }
        catch (Exception e)
        {
            this.logQueueFailure(bundle);
        }
    }

    public void onResume()
    {
        Bundle bundle = new Bundle();
        bundle.putString("what", "HELIOS_ON_RESUME");
        try
        {
            this.taskQueue.put(bundle);
        }
        catch (Exception e)
        {
            this.logQueueFailure(bundle);
        }
    }

}
