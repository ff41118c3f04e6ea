/*
 * Stand-in for the expansion download library's helpers: the expansion file check in the app's
 * OBB folder, the progress, speed and time texts, and each download state's text.
 */
package expansion;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DownloadFormatter
{
    /** A file counts only at its full size; one at another size is deleted if asked. */
    public static boolean isFilePresent(Context context, String fileName, long fileSize, boolean deleteOnMismatch)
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
    public static String formatProgress(long progress, long total)
    {
        return String.format("%.2fMB / %.2fMB", progress / 1048576f, total / 1048576f);
    }

    /** Speed in KB/s, e.g. "12.50". */
    public static String formatSpeed(float speed)
    {
        return String.format("%.2f", speed);
    }

    /** Milliseconds as minutes and seconds, e.g. "02:05". */
    public static String formatTime(long millis)
    {
        return String.format("%02d:%02d", millis / 60000, millis / 1000 % 60);
    }

    public static String stateToString(int state)
    {
        switch (state)
        {
        case 1:
            return "Waiting for the download to start";
        case 2:
            return "Looking for the files to download";
        case 3:
            return "Connecting to the download server";
        case 4:
            return "Downloading";
        case 5:
            return "Download complete";
        case 7:
            return "Download paused";
        case 8:
            return "Wi-Fi is off: download over mobile data?";
        case 9:
            return "Download paused: allow mobile data to go on";
        case 12:
            return "Download paused while roaming";
        case 14:
            return "Download paused: external storage is unavailable";
        case 15:
            return "Download failed: this app is not licensed";
        case 16:
            return "Download failed: the files could not be found";
        case 18:
            return "Download cancelled";
        case 19:
            return "Download failed";
        default:
            return "Unknown download state " + state;
        }
    }
}
