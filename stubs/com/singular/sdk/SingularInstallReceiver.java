/*
 * Stand-in for the attribution SDK's install-referrer receiver: hands the broadcast's install
 * referrer (the intent's "referrer" extra) to Singular.
 */
package com.singular.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SingularInstallReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Singular.setInstallReferrer(intent.getStringExtra("referrer"));
    }
}
