package com.privera.android.horque;

import android.os.Environment;
import android.os.Looper;

import engine.ShadowNativeBindings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Plays the phone's and the engine's parts around HorqueActivity. */
public class Harness
{
    /** Mounted external storage with room (free 4096-byte blocks). */
    public static void mountStorage(long freeBlocks)
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, (int) freeBlocks, (int) freeBlocks);
    }

    /** A first launch of the process, as a phone starts the app. */
    public static ActivityController<HorqueActivity> start()
    {
        mountStorage(500000);
        return launch(Robolectric.buildActivity(HorqueActivity.class));
    }

    public static ActivityController<HorqueActivity> launch(ActivityController<HorqueActivity> controller)
    {
        setStatic(HorqueActivity.class, "firstLaunch", true);
        setStatic(HorqueActivity.class, "expansionReady", false);
        setStatic(NativeBindings.class, "loadingAdjunctCount", 0);
        ShadowNativeBindings.clear();
        controller.setup();
        awaitGameReady();
        return controller;
    }

    /** The asset copy runs on its own thread; its end is posted to the main looper. */
    public static void awaitGameReady()
    {
        for (int i = 0; i < 500 && !HorqueActivity.isGameReady(); i++)
        {
            idle();
            sleep(10);
        }
        idle();
    }

    public static void setStatic(Class<?> type, String name, Object value)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    public static void send(String what, Object... args)
    {
        NativeBindings.SendJavaMessage(what, args);
        idle();
    }

    public static List<String> engine()
    {
        return ShadowNativeBindings.calls();
    }

    /** Runs the main looper, with the messages due in the next two seconds. */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
