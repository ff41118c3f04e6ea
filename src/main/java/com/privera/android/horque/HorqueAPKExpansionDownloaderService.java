/*
 * Configures the expansion downloader service with its key, salt and alarm receiver, and holds the
 * static helpers the activity calls before and after a download. expansionFiles is a shared static
 * list that both helpers walk. With an empty list, areAllFilesPresent returns true and
 * sendFilesAvailable sends only the completion message.
 */
package com.privera.android.horque;

import android.app.Activity;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.util.ArrayList;
import java.util.List;

public class HorqueAPKExpansionDownloaderService extends DownloaderService
{
    public static final byte[] SALT = new byte[]
    {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    public static final List<ExpansionFile> expansionFiles = new ArrayList<ExpansionFile>();

    /**
     * Read by the activity on creation. When true, the activity shows the retry view instead of
     * checking the files.
     */
    public static boolean sDownloadStarted = false;

    public static class ExpansionFile
    {
        public final String fileName;
        /**
         * Expected length in bytes that the existence check compares against.
         */
        public final long fileSize;

        ExpansionFile(String strFileName, long fileSize)
        {
            this.fileName = strFileName;
            this.fileSize = fileSize;
        }

    }

    /**
     * Stops at the first file that is missing or has the wrong size, and returns false for it.
     */
    public static boolean areAllFilesPresent(Activity activity)
    {
        boolean allFilesPresent = true;
        for (HorqueAPKExpansionDownloaderService.ExpansionFile expansionFile : expansionFiles)
        {
            if (!Helpers.doesFileExist(activity, expansionFile.fileName, expansionFile.fileSize, false))
            {
                allFilesPresent = false;
                break;
            }
        }
        return allFilesPresent;
    }

    /**
     * Builds each path as external storage, then Android/obb, then the package name, then the file
     * name. A file that fails the check is skipped, but the completion message is still sent
     * afterwards.
     */
    public static void sendFilesAvailable(Activity activity)
    {
        for (HorqueAPKExpansionDownloaderService.ExpansionFile expansionFile : expansionFiles)
        {
            if (Helpers.doesFileExist(activity, expansionFile.fileName, expansionFile.fileSize, false))
            {
                String fileName = Environment.getExternalStorageDirectory() + "/Android/obb/" + activity.getPackageName() + "/" + expansionFile.fileName;
                NativeBindings.SendNativeMessage("HANDLE_APK_EXPANSION", fileName);
            }
        }
        NativeBindings.SendNativeMessage("APK_EXPANSION_FILES_DOWNLOADED");
    }
    
    public static String getBase64PublicKey()
    {
        return "YOUR_BASE64_PUBLIC_KEY";
    }

    public static byte[] getSalt()
    {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName()
    {
        return HorqueAPKExpansionDownloaderReceiver.class.getName();
    }

    @Override
    public String getPublicKey()
    {
        return getBase64PublicKey();
    }

    @Override
    public byte[] getSALT()
    {
        return getSalt();
    }
}
