/*
 * Stand-in for the expansion download library's client marshaller. A download is needed until the
 * service has completed it for this app version; then the service is started to check the licence
 * and the answer is LVL_CHECK_REQUIRED. Its stub binds to the download service and passes the
 * service's Messenger and its state and progress messages to the client on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notification, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        if (context.getSharedPreferences(DownloaderService.PREFS, Context.MODE_PRIVATE).getInt(DownloaderService.DONE_VERSION, -1) == version)
        {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notification);
        intent.putExtra(DownloaderService.EXTRA_VERSION, version);
        context.startService(intent);
        return LVL_CHECK_REQUIRED;
    }

    /** The alarm receiver's broadcast: restart the service if the download is still needed. */
    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        PendingIntent notification = intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, notification, serviceClass);
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass)
    {
        return new Stub(client, serviceClass);
    }

    private static class Stub implements IStub
    {
        private final IDownloaderClient client;
        private final Class<?> serviceClass;
        private boolean bound;

        private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == DownloaderService.MSG_STATE_CHANGED)
                {
                    client.onDownloadStateChanged(msg.arg1);
                }
                else if (msg.what == DownloaderService.MSG_PROGRESS)
                {
                    Bundle data = msg.getData();
                    client.onDownloadProgress(new DownloadProgressInfo(data.getLong("total"), data.getLong("progress"),
                            data.getLong("timeRemaining"), data.getFloat("speed")));
                }
            }
        });

        private final ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // A service that gives no binder cannot take requests: no connection to report.
                if (service != null)
                {
                    client.onServiceConnected(new Messenger(service));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        };

        Stub(IDownloaderClient client, Class<?> serviceClass)
        {
            this.client = client;
            this.serviceClass = serviceClass;
        }

        public Messenger getMessenger()
        {
            return messenger;
        }

        public void connect(Context context)
        {
            if (!bound)
            {
                bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }
        }

        public void disconnect(Context context)
        {
            if (bound)
            {
                context.unbindService(connection);
                bound = false;
            }
        }
    }
}
