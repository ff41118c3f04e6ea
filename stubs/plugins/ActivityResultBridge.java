/*
 * Stand-in for a plug-in bridge whose code is not in these sources: the lifecycle members that
 * HorqueActivity calls, keeping the activity that it is given.
 */
package plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityResultBridge
{
    private Activity activity;

    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        this.activity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void onRestart()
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
