/*
 * Stand-in for the expansion download library's download service. Once started it checks the
 * licence with the key and salt its subclass gives (the licence server here always refuses) and
 * reports its state to the connected clients through a Messenger; it takes pause, resume,
 * download-flag and client-attach requests. An allowed licence would list the files to fetch;
 * the policy here lists none, so there is nothing to fetch.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import license.ExpansionPolicy;
import license.LicenseCallback;
import license.LicenseVerifier;
import license.SaltedObfuscator;

public abstract class DownloaderService extends Service
{
    public static final String EXTRA_PENDING_INTENT = "expansion.pendingIntent";
    public static final String EXTRA_VERSION = "expansion.version";
    /** Preferences holding the app version whose download is complete. */
    public static final String PREFS = "expansion.downloader";
    public static final String DONE_VERSION = "doneVersion";

    /** Requests from clients (a Message's what; flags in arg1, the client's Messenger in replyTo). */
    public static final int MSG_PAUSE = 1;
    public static final int MSG_RESUME = 2;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    public static final int MSG_ATTACH_CLIENT = 4;
    /** Reports to clients: the state in arg1; progress in the data bundle. */
    public static final int MSG_STATE_CHANGED = 10;
    public static final int MSG_PROGRESS = 11;

    public static final int STATE_IDLE = 1;
    public static final int STATE_FETCHING_URL = 2;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_PAUSED_BY_REQUEST = 7;
    public static final int STATE_FAILED_UNLICENSED = 15;
    public static final int STATE_FAILED = 19;

    private final List<Messenger> clients = new ArrayList<Messenger>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MSG_PAUSE:
                setState(STATE_PAUSED_BY_REQUEST);
                break;
            case MSG_RESUME:
                checkLicence();
                break;
            case MSG_SET_DOWNLOAD_FLAGS:
                downloadFlags = msg.arg1;
                break;
            case MSG_ATTACH_CLIENT:
                clients.add(msg.replyTo);
                send(msg.replyTo, Message.obtain(null, MSG_STATE_CHANGED, state, 0));
                break;
            }
        }
    });
    private int state = STATE_IDLE;
    private int downloadFlags;
    private int version;
    private PendingIntent notification;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent)
    {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            notification = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
            version = intent.getIntExtra(EXTRA_VERSION, 0);
        }
        checkLicence();
        return START_NOT_STICKY;
    }

    private void checkLicence()
    {
        setState(STATE_FETCHING_URL);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ExpansionPolicy policy = new ExpansionPolicy(this, new SaltedObfuscator(getSALT(), getPackageName(), deviceId));
        new LicenseVerifier(this, policy, getPublicKey()).verify(new LicenseCallback()
        {
            public void onAllowed(int reason)
            {
                // The policy lists no file to fetch: the download for this version is complete.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(DONE_VERSION, version).apply();
                setState(STATE_COMPLETED);
            }

            public void onDenied(int reason)
            {
                setState(STATE_FAILED_UNLICENSED);
            }

            public void onError(int errorCode)
            {
                // The server could not answer: the alarm receiver restarts the service in a minute.
                Intent retry = new Intent().setClassName(DownloaderService.this, getAlarmReceiverClassName()).putExtra(EXTRA_PENDING_INTENT, notification);
                ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                        PendingIntent.getBroadcast(DownloaderService.this, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                setState(STATE_FAILED);
            }
        });
    }

    private void setState(int newState)
    {
        state = newState;
        for (Messenger client : new ArrayList<Messenger>(clients))
        {
            send(client, Message.obtain(null, MSG_STATE_CHANGED, state, 0));
        }
    }

    private void send(Messenger client, Message msg)
    {
        try
        {
            client.send(msg);
        }
        catch (RemoteException e)
        {
            clients.remove(client);
        }
    }
}
