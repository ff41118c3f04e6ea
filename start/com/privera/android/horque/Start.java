/*
 * Boots HorqueActivity through Robolectric's lifecycle one step at a time, then replays a script
 * of engine messages against it, printing the app's state after each step. Creation is kept apart
 * from the rest of the lifecycle so the state right after onCreate can be reported. The run then
 * waits for the game-ready flag that the off-thread asset copy posts back. Each script line is
 * split, its arguments typed by parse, and sent through Harness.send. The run then waits 200 ms
 * and idles the main looper before report prints the activity state, the engine calls, the latest
 * dialog and any started activities or services.
 */
package com.privera.android.horque;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a phone would, then plays the engine: each line of the file
 * named by -Dmessages is one engine message, "WHAT | arg | arg ...", where an argument written
 * i:12, f:0.5 or b:true is an int, a float or a boolean and anything else is text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void run() throws Exception
    {
        // Routes Robolectric's Log output to stdout, so the app's own log lines appear between the
        // report lines.
        ShadowLog.stream = System.out;
        // 500000 free blocks of 4096 bytes is 2,048,000,000 bytes, so a free-space check on
        // external storage sees room.
        Harness.mountStorage(500000);
        // Only create() runs here, so the first report shows the state after onCreate and before
        // onStart and onResume.
        ActivityController<HorqueActivity> controller = Robolectric.buildActivity(HorqueActivity.class).create();
        HorqueActivity activity = controller.get();
        report(activity, "created");
        controller.start().postCreate(null).resume().visible();
        // Polls up to 500 times, 10 ms apart, idling the main looper each time, because the asset
        // copy ends on another thread and only posts its result back.
        Harness.awaitGameReady();
        report(activity, "started");
        System.out.println("asset copies: " + Arrays.toString(activity.getExternalFilesDir(null).list()));
        // With no -Dmessages property there are no lines to send, so only the two launch steps are
        // reported.
        String file = System.getProperty("messages", "");
        List<String> lines = file.isEmpty() ? new ArrayList<String>() : Files.readAllLines(Paths.get(file));
        for (String line : lines)
        {
            // Only a # in the first column marks a comment; an indented # line is sent as a
            // message.
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            // The separator is space, bar, space, so "SHOW | i:3 | hi" gives ["SHOW", "i:3",
            // "hi"]; a bar without spaces stays inside its argument, and a bare "SHOW" gives an
            // empty argument array.
            String[] parts = line.split(" \\| ");
            Object[] args = new Object[parts.length - 1];
            for (int i = 1; i < parts.length; i++)
                args[i - 1] = parse(parts[i]);
            // The message name is trimmed but arguments are not, so a trailing space stays part of
            // a text argument.
            Harness.send(parts[0].trim(), args);
            // The pause lets work started on other threads by the message run, and the idle after
            // it delivers whatever those threads posted to the main looper.
            Harness.sleep(200);
            Harness.idle();
            report(activity, parts[0].trim());
        }
    }

    private static Object parse(String arg)
    {
        // The prefix picks the type: "i:12" gives Integer 12, "f:0.5" gives Float 0.5. A malformed
        // number, even one with a trailing space, throws NumberFormatException and ends the run.
        if (arg.startsWith("i:"))
            return Integer.valueOf(arg.substring(2));
        if (arg.startsWith("f:"))
            return Float.valueOf(arg.substring(2));
        // Boolean.valueOf is true only for "true" in any case, so "b:yes" gives false.
        if (arg.startsWith("b:"))
            return Boolean.valueOf(arg.substring(2));
        // Anything else, including an unknown prefix, stays a String.
        return arg;
    }

    private static void report(HorqueActivity activity, String step)
    {
        // Needs rootLayout to hold at least one child, since getChildAt(0) is dereferenced for its
        // class name.
        System.out.println("== " + step + ": HorqueActivity " + (activity.isResumed() ? "resumed" : activity.isFinishing() ? "finishing" : "not resumed")
                + ", game ready " + HorqueActivity.isGameReady() + ", views " + activity.rootLayout.getChildCount() + " (first "
                + activity.rootLayout.getChildAt(0).getClass().getSimpleName() + ")");
        // Prints and then clears the calls recorded since the last report, so each step lists only
        // the engine calls it caused.
        for (String call : Harness.engine())
            System.out.println("engine received: " + call);
        engine.ShadowNativeBindings.clear();
        // Only the most recently created dialog is checked, and only while it shows.
        // ProgressDialog is tested first because it extends AlertDialog and would otherwise match
        // the AlertDialog branch.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof ProgressDialog && dialog.isShowing())
            System.out.println("dialog: loading");
        else if (dialog instanceof AlertDialog && dialog.isShowing())
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
        else if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + dialog.getClass().getSimpleName());
        // Each getNextStartedActivity call removes the intent it returns, so this loop drains the
        // queue and the next report shows only new starts.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity())
            System.out.println("started activity: " + intent.toUri(0));
        // Services are read from the application's shadow, where Robolectric records startService
        // calls made through the application context.
        for (Intent intent = shadowOf(activity.getApplication()).getNextStartedService(); intent != null; intent = shadowOf(activity.getApplication()).getNextStartedService())
            System.out.println("started service: " + intent.toUri(0));
    }
}
