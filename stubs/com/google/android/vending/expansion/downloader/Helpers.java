/*
 * Stand-in for the expansion download library's helpers: the expansion file check in the app's
 * OBB folder, the progress, speed and time texts, and each download state's text (its string
 * resource, in the app's values/strings.xml).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
    /** A file counts only at its full size; one at another size is deleted if asked. */
    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteOnMismatch)
    {
        File file = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName(), fileName);
        if (file.exists())
        {
            if (file.length() == fileSize)
            {
                return true;
            }
            if (deleteOnMismatch)
            {
                file.delete();
            }
        }
        return false;
    }

    /** Bytes as MB, e.g. "150.00MB / 600.00MB". */
    public static String getDownloadProgressString(long progress, long total)
    {
        return String.format("%.2fMB / %.2fMB", progress / 1048576f, total / 1048576f);
    }

    /** Speed in KB/s, e.g. "12.50". */
    public static String getSpeedString(float speed)
    {
        return String.format("%.2f", speed);
    }

    /** Milliseconds as minutes and seconds, e.g. "02:05". */
    public static String getTimeRemaining(long millis)
    {
        return String.format("%02d:%02d", millis / 60000, millis / 1000 % 60);
    }

    public static int getDownloaderStringResourceIDFromState(int state)
    {
        switch (state)
        {
        case IDownloaderClient.STATE_IDLE:
            return R.string.state_idle;
        case IDownloaderClient.STATE_FETCHING_URL:
            return R.string.state_fetching_url;
        case IDownloaderClient.STATE_CONNECTING:
            return R.string.state_connecting;
        case IDownloaderClient.STATE_DOWNLOADING:
            return R.string.state_downloading;
        case IDownloaderClient.STATE_COMPLETED:
            return R.string.state_completed;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            return R.string.state_paused_by_request;
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            return R.string.state_paused_wifi_disabled_need_cellular_permission;
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            return R.string.state_paused_need_cellular_permission;
        case IDownloaderClient.STATE_PAUSED_ROAMING:
            return R.string.state_paused_roaming;
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            return R.string.state_paused_sdcard_unavailable;
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
            return R.string.state_failed_unlicensed;
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            return R.string.state_failed_fetching_url;
        case IDownloaderClient.STATE_FAILED_CANCELED:
            return R.string.state_failed_canceled;
        case IDownloaderClient.STATE_FAILED:
            return R.string.state_failed;
        default:
            return R.string.state_unknown;
        }
    }
}
