/*
 * Stand-in for the expansion download library's requests to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
    /** Download flag: the download may go on over mobile data. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** The service sends its state and progress to this Messenger. */
    void onClientUpdated(Messenger clientMessenger);
}
