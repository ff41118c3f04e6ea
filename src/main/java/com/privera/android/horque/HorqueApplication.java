/*
 * Loads the native libraries in the listed order when the class initializes, before any instance
 * exists. It then starts the SDK initializer as soon as a base context is attached, which happens
 * before onCreate.
 */
package com.privera.android.horque;

import android.app.Application;
import android.content.Context;

import startup.SdkInitializer;

public class HorqueApplication extends Application
{
    // Load our native libraries
    static
    {
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        System.loadLibrary("horque");
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        SdkInitializer.initialize(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
