package com.privera.android.horque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import expansion.DownloaderHelper;

/**
 * Passes alarm and other broadcasts to the download helper so the expansion download service can
 * be restarted.
 */
public class HorqueAPKExpansionDownloaderReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            DownloaderHelper.onIntentReceived(context, intent, HorqueAPKExpansionDownloaderService.class);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
