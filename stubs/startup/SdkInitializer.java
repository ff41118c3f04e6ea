/*
 * Stand-in for the start-up hook that HorqueApplication.attachBaseContext calls. On the phone it
 * installs what the SDKs need before onCreate; on this host nothing needs installing.
 */
package startup;

import android.content.Context;

public class SdkInitializer
{
    public static void initialize(Context context)
    {
    }
}
