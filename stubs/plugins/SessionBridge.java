/*
 * Stand-in for a plug-in bridge whose code is not in these sources: the lifecycle members that
 * HorqueActivity calls, keeping the activity that it is given.
 */
package plugins;

import android.app.Activity;

public class SessionBridge
{
    private Activity activity;

    public void onCreate(Activity activity)
    {
        this.activity = activity;
    }

    public void onStart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
        activity = null;
    }
}
