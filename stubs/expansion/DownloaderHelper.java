/*
 * Stand-in for the expansion download library's helper. A download is needed until the service
 * has completed it for this app version; then the service is started and the answer is non-zero.
 */
package expansion;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderHelper
{
    public static int startDownloadIfNeeded(Context context, PendingIntent notification, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        if (context.getSharedPreferences(DownloaderService.PREFS, Context.MODE_PRIVATE).getInt(DownloaderService.DONE_VERSION, -1) == version)
        {
            return 0;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notification);
        intent.putExtra(DownloaderService.EXTRA_VERSION, version);
        context.startService(intent);
        return 1;
    }

    public static DownloaderClient createDownloaderClient(DownloadStatusListener listener, Class<?> serviceClass)
    {
        return new DownloaderClient(listener, serviceClass);
    }

    /** The alarm receiver's broadcast: restart the service if the download is still needed. */
    public static void onIntentReceived(Context context, Intent intent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        PendingIntent notification = intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        startDownloadIfNeeded(context, notification, serviceClass);
    }
}
