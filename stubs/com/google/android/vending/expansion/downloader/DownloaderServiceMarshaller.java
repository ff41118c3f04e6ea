/*
 * Stand-in for the expansion download library's service marshaller: its proxy sends the client's
 * requests to the download service through the service's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderServiceMarshaller
{
    public static IDownloaderService CreateProxy(Messenger service)
    {
        return new Proxy(service);
    }

    private static class Proxy implements IDownloaderService
    {
        private final Messenger service;

        Proxy(Messenger service)
        {
            this.service = service;
        }

        public void requestPauseDownload()
        {
            send(Message.obtain(null, DownloaderService.MSG_PAUSE));
        }

        public void requestContinueDownload()
        {
            send(Message.obtain(null, DownloaderService.MSG_RESUME));
        }

        public void setDownloadFlags(int flags)
        {
            send(Message.obtain(null, DownloaderService.MSG_SET_DOWNLOAD_FLAGS, flags, 0));
        }

        public void onClientUpdated(Messenger client)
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
}
