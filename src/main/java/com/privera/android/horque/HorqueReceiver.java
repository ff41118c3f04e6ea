/*
 * Passes every broadcast it receives to a new SingularInstallReceiver created for that call.
 */
package com.privera.android.horque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.singular.sdk.SingularInstallReceiver;

public class HorqueReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        SingularInstallReceiver install = new SingularInstallReceiver();

        install.onReceive(context, intent);
    }
}
