/*
 * Stand-in for the expansion download library's client callbacks, called on the main thread.
 */
package expansion;

import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public interface DownloadStatusListener
{
    void onServiceConnected(Messenger m);

    void onStateChanged(int newState);

    void onProgress(DownloadProgressInfo progress);
}
