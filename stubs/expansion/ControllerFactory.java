/*
 * Stand-in for the expansion download library's controller factory.
 */
package expansion;

import android.os.Messenger;

public class ControllerFactory
{
    public static DownloadController createController(Messenger service)
    {
        return new DownloadController(service);
    }
}
