/*
 * Stand-in for the expansion download library's client: it binds to the download service and
 * passes the service's Messenger and its state and progress messages to the listener on the main
 * thread.
 */
package expansion;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClient
{
    private final DownloadStatusListener listener;
    private final Class<?> serviceClass;
    private boolean bound;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == DownloaderService.MSG_STATE_CHANGED)
            {
                listener.onStateChanged(msg.arg1);
            }
            else if (msg.what == DownloaderService.MSG_PROGRESS)
            {
                Bundle data = msg.getData();
                listener.onProgress(new DownloadProgressInfo(data.getLong("total"), data.getLong("progress"),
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
                listener.onServiceConnected(new Messenger(service));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    DownloaderClient(DownloadStatusListener listener, Class<?> serviceClass)
    {
        this.listener = listener;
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
