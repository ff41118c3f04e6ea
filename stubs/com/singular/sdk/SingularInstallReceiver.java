/*
 * Stand-in for the attribution SDK's install-referrer receiver: hands the broadcast's install
 * referrer (the intent's "referrer" extra) to the tracker.
 */
package com.singular.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tracking.Tracker;

public class SingularInstallReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Tracker.setInstallReferrer(intent.getStringExtra("referrer"));
    }
}
