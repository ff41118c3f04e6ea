/*
 * Stand-in for the expansion download library's controller: it sends the client's requests to
 * the download service through the service's Messenger.
 */
package expansion;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloadController
{
    private final Messenger service;

    DownloadController(Messenger service)
    {
        this.service = service;
    }

    public void pause()
    {
        send(Message.obtain(null, DownloaderService.MSG_PAUSE));
    }

    public void resume()
    {
        send(Message.obtain(null, DownloaderService.MSG_RESUME));
    }

    public void setDownloadFlags(int flags)
    {
        send(Message.obtain(null, DownloaderService.MSG_SET_DOWNLOAD_FLAGS, flags, 0));
    }

    /** The service sends its state and progress to this Messenger. */
    public void attachMessenger(Messenger client)
    {
        Message msg = Message.obtain(null, DownloaderService.MSG_ATTACH_CLIENT);
        msg.replyTo = client;
        send(msg);
    }

    private void send(Message msg)
    {
        try
        {
            service.send(msg);
        }
        catch (RemoteException e)
        {
            Log.e("Horque", "Download service is gone", e);
        }
    }
}
