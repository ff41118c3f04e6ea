/*
 * Exercises HorqueActivity and GameView under Robolectric by checking the calls the activity makes
 * into the engine bindings. Each test starts the activity through Harness, then either reads
 * Harness.engine(), the engine calls recorded as strings, or sends engine messages with
 * Harness.send and inspects the dialogs, intents and views that result. Many assertions compare
 * whole lists or list tails, so a change in which engine calls happen, or in their order, fails as
 * a list mismatch. Static state that a test depends on, such as the GL-initialized flag and the
 * call record, is reset inside that test.
 */
package com.privera.android.horque;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest
{
    /**
     * Launch must hand the engine its directories, locale, version and device identifiers, copy
     * the three .hha archives, mark the game ready and close the loading dialog; teardown must
     * pause the engine and clear the static activity instance.
     */
    @Test
    public void startHandsDeviceInfoToEngineCopiesAssetsAndRunsLifecycle() throws Exception
    {
        ActivityController<HorqueActivity> controller = Harness.start();
        HorqueActivity activity = controller.get();
        assertTrue(Harness.engine().contains("Init"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), NativeBindings.GetInternalDir());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), NativeBindings.GetExternalDir());
        assertEquals(Locale.getDefault().toString(), NativeBindings.GetLanguage());
        String mac = NativeBindings.GetDeviceMAC();
        // The device id is rebuilt rather than hard-coded: MD5 of "0" followed by the MAC, or of
        // "00" when the MAC is empty.
        assertEquals(NativeBindings.GetMD5("0" + (mac.isEmpty() ? "0" : mac)), NativeBindings.GetDeviceId());
        // A non-ASCII input fixes the digest GetMD5 must give, so the byte encoding it hashes
        // can't change unnoticed.
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", NativeBindings.GetMD5("\u00e9"));
        assertEquals("4.1.7", NativeBindings.GetAppVersion());
        // The advertising id arrives asynchronously, so this polls up to 100 times at 20 ms, about
        // two seconds, before requiring a 36-character value.
        for (int i = 0; i < 100 && NativeBindings.GetGoogleAdvertisingID().isEmpty(); i++)
            Harness.sleep(20);
        assertEquals(36, NativeBindings.GetGoogleAdvertisingID().length());
        // Each archive must exist in the external files directory with a nonzero length.
        for (String name : new String[] {"scripts", "content", "extra_app_data"})
            assertTrue(new File(activity.getExternalFilesDir(null), name + ".hha").length() > 0);
        assertTrue(HorqueActivity.isGameReady());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The GameView is always child 0 of rootLayout; overlays such as the in-app web view and
        // the ad banner layout land at index 1.
        assertTrue(activity.rootLayout.getChildAt(0) instanceof GameView);
        controller.pause().stop().destroy();
        assertTrue(Harness.engine().contains("Pause"));
        assertEquals(null, HorqueActivity.getActivityInstance());
    }

    /**
     * Calls the GL callbacks by hand: the first onSurfaceCreated takes the VideoInit branch, the
     * second is treated as a new context and takes InvalidateGLState, and RunEntryScript comes
     * only before the first Tick.
     */
    @Test
    public void gameViewDrivesEngineAndLeavesMessagesToMainThread() throws Exception
    {
        HorqueActivity activity = Harness.start().get();
        GameView view = (GameView) activity.rootLayout.getChildAt(0);
        // videoInitialized is static and survives earlier activities in the same process, so it is
        // forced to false to make the next call take the VideoInit branch.
        Harness.setStatic(GameView.class, "videoInitialized", false);
        // With the record cleared, the expected list holds only the calls made by the five
        // callbacks below.
        engine.ShadowNativeBindings.clear();
        view.onSurfaceCreated(null, null);
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 800, 480);
        view.onDrawFrame(null);
        view.onDrawFrame(null);
        assertEquals(List.of("VideoInit", "ContextAcquired", "InvalidateGLState", "ContextAcquired",
                "SurfaceChanged 800 480", "RunEntryScript", "Tick", "Tick"), Harness.engine());
        // The test thread takes the activity lock first, so the thread started below blocks in
        // waitForLock exactly as onDrawFrame would.
        assertTrue(HorqueActivity.tryAcquireLock());
        // The GL thread waits for the lock while a message box is due; the main thread shows it.
        NativeBindings.SendJavaMessage("SHOW_MESSAGEBOX", new Object[] {"Script error", "Break?"});
        Thread glThread = new Thread(() -> {
            HorqueActivity.waitForLock();
            HorqueActivity.releaseLock();
        });
        glThread.start();
        // The 100 ms sleep lets the thread reach waitForLock before the lock is released; join
        // then shows it got through.
        Harness.sleep(100);
        HorqueActivity.releaseLock();
        glThread.join();
        // The dialog is checked only after the main looper is idled, because the message box
        // appears on the main thread.
        Harness.idle();
        assertEquals("Break?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /**
     * A deep link in the launch intent is returned once by GetDeepLinkString and then reads as
     * empty; a later intent is forwarded as a PROCESS_DEEPLINK message.
     */
    @Test
    public void deepLinkIsReadOnceAndNewIntentIsForwarded()
    {
        Uri link = Uri.parse("horque://open/cup");
        ActivityController<HorqueActivity> controller = Robolectric.buildActivity(HorqueActivity.class, new Intent(Intent.ACTION_VIEW, link));
        // buildActivity is called directly so the intent can carry the link, so storage is mounted
        // here with a value that passes the check that 1000 fails in the next test.
        Harness.mountStorage(500000);
        Harness.launch(controller);
        assertEquals(link.toString(), NativeBindings.GetDeepLinkString());
        assertEquals("", NativeBindings.GetDeepLinkString());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("horque://open/league")));
        assertTrue(Harness.engine().contains("SendNativeMessage PROCESS_DEEPLINK horque://open/league"));
    }

    /**
     * With no storage the launch shows an Error dialog, with too little storage an
     * insufficient-space dialog; the game never becomes ready, and the neutral button finishes the
     * activity.
     */
    @Test
    public void storageCheckShowsErrorWhoseExitFinishes()
    {
        ActivityController<HorqueActivity> controller = Robolectric.buildActivity(HorqueActivity.class);
        controller.setup();
        // Nothing has mounted storage before this launch, so the check reports it as not
        // available.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("External storage not available"));

        Harness.mountStorage(1000);
        controller = Robolectric.buildActivity(HorqueActivity.class).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Insufficient external storage space available"));
        assertFalse(HorqueActivity.isGameReady());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Harness.idle();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Loading adjuncts nest by count: two starts need two ends to hide the dialog, and a third end
     * leaves the count at 0, not negative. The splash flag from the first start stays true after a
     * second start with false.
     */
    @Test
    public void loadingAdjunctsNest()
    {
        Harness.start();
        NativeBindings.StartLoadingAdjunct(true);
        NativeBindings.StartLoadingAdjunct(false);
        Harness.idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(NativeBindings.ShouldShowLoadingAdjunctSplash());
        NativeBindings.EndLoadingAdjunct();
        Harness.idle();
        assertTrue(loading.isShowing());
        NativeBindings.EndLoadingAdjunct();
        NativeBindings.EndLoadingAdjunct();
        Harness.idle();
        assertFalse(loading.isShowing());
        assertEquals(0, NativeBindings.GetLoadingAdjunctCount().intValue());
    }

    /**
     * Covers the outward actions: a browser intent, an in-app web view closed with the back key,
     * an email chooser whose outcome is reported on resume, and a message box whose buttons post a
     * result.
     */
    @Test
    public void browserWebViewEmailAndMessageBox()
    {
        ActivityController<HorqueActivity> controller = Harness.start();
        HorqueActivity activity = controller.get();
        Harness.send("LAUNCH_WEBBROWSER", "https://example.com/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());

        Harness.send("LAUNCH_WEB_IN_APP", "about:blank", "news");
        WebView web = (WebView) activity.rootLayout.getChildAt(1);
        // Back on the web view must remove it from rootLayout and report IN_APP_WEB_CLOSED with
        // the tag "news" passed at launch.
        web.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, activity.rootLayout.getChildCount());
        assertTrue(Harness.engine().contains("SendNativeMessage IN_APP_WEB_CLOSED news true"));

        Harness.send("LAUNCH_EMAILCLIENT", "help@example.com", "Hi", "<b>Body</b>");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("help@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Pausing and resuming mimics leaving for the email app and coming back; the resume is
        // what sends EMAIL_CLIENT_FINISHED.
        controller.pause().resume();
        assertTrue(Harness.engine().contains("SendNativeMessage EMAIL_CLIENT_FINISHED true"));

        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE})
        {
            Harness.send("SHOW_MESSAGEBOX", "Script error", "Break?");
            AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Break?", shadowOf(box).getMessage().toString());
            box.getButton(button).performClick();
            Harness.idle();
            assertFalse(box.isShowing());
        }
        List<String> engine = Harness.engine();
        // The positive button posts 0 and the negative button 1, in the order they were clicked.
        assertEquals(List.of("PostNativeResult 0", "PostNativeResult 1"), engine.subList(engine.size() - 2, engine.size()));
    }

    /**
     * Sends SHOW_KEYBOARD with the given arguments and pulls the text field out of the newest
     * dialog's view tree.
     */
    private static EditText keyboard(Object... args)
    {
        Harness.send("SHOW_KEYBOARD", args);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree holds none.
     */
    private static EditText findEditText(View view)
    {
        if (view instanceof EditText)
            return (EditText) view;
        // The instanceof check in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The arguments are initial text, a label, a maximum length and a numeric flag. OK, Cancel,
     * the back key on the field and pausing the activity must each send exactly one KEYBOARD
     * message.
     */
    @Test
    public void keyboardFiltersAndEachExitAnswersOnce()
    {
        ActivityController<HorqueActivity> controller = Harness.start();
        EditText field = keyboard("ab", "Name", 5, false);
        // The appended chunk containing a quote is dropped whole, and the next chunk is cut at the
        // five-character limit: "ab" plus "cdefg" keeps "abcde".
        field.append("x\"y");
        field.append("cdefg");
        assertEquals("abcde", field.getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();

        keyboard("", "Name", 5, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle();

        field = keyboard("12", "Age", 3, true);
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType() & InputType.TYPE_MASK_CLASS);
        // Back delivered to the field before the input method counts as a cancel.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        keyboard("", "Name", 5, false);
        // Pausing with the dialog open closes it and sends a cancel.
        controller.pause();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<String> engine = Harness.engine();
        assertEquals(List.of("SendNativeMessage KEYBOARD_COMPLETED abcde", "SendNativeMessage KEYBOARD_CANCELED",
                "SendNativeMessage KEYBOARD_CANCELED", "SendNativeMessage KEYBOARD_CANCELED"),
                engine.stream().filter(call -> call.contains("KEYBOARD")).toList());
    }

    /**
     * DISABLE_IDLE_TIMER keeps the game view's screen on; the image download reports false with
     * two empty fields; back and window focus become engine messages; an unknown message is logged
     * as not consumed; FINISH finishes the activity.
     */
    @Test
    public void smallMessagesKeysFocusAndUnhandled()
    {
        HorqueActivity activity = Harness.start().get();
        Harness.send("DISABLE_IDLE_TIMER", true);
        assertTrue(activity.rootLayout.getChildAt(0).getKeepScreenOn());
        Harness.send("DOWNLOAD_IMAGE", "https://example.com/a.png");
        activity.onBackPressed();
        activity.onWindowFocusChanged(true);
        assertEquals(List.of("SendNativeMessage DOWNLOAD_IMAGE_FINISHED false  ", "SendNativeMessage TOUCH_BACK",
                "SendNativeMessage RESUME_AUDIO"), Harness.engine().subList(Harness.engine().size() - 3, Harness.engine().size()));
        Harness.send("NO_SUCH_MESSAGE", 7);
        assertTrue(ShadowLog.getLogsForTag("Horque").stream().anyMatch(log -> log.msg.contains("NO_SUCH_MESSAGE was not consumed")));
        Harness.send("FINISH");
        assertTrue(activity.isFinishing());
    }

    /**
     * HTTP results arrive asynchronously, so this polls the record up to 500 times at 10 ms, about
     * five seconds, for the HTTPPostComplete call with the given id, and fails if none appears.
     */
    private static String awaitComplete(long id)
    {
        for (int i = 0; i < 500; i++)
        {
            for (String call : Harness.engine())
                if (call.startsWith("HTTPPostComplete " + id + " "))
                    return call;
            Harness.sleep(10);
        }
        throw new AssertionError("no HTTPPostComplete for " + id);
    }

    /**
     * A local server checks that a GET to /old follows the 302 to /news, that a POST to /echo has
     * its gzip body inflated, and that a request to a closed port completes with the error flag
     * set and status 0.
     */
    @Test
    public void httpGetRedirectedPostGzippedAndRefusalIsError() throws Exception
    {
        Harness.start();
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/old", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/news");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/news", exchange -> {
            byte[] body = "headlines".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // A length of 0 makes this server send the body chunked, because the gzipped size
            // isn't known in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody()))
            {
                out.write(("got " + new String(body)).getBytes());
            }
        });
        server.start();
        try
        {
            // Base and path are passed separately; the "headlines" data for id 1 shows they were
            // joined to reach /old and the redirect was followed.
            NativeBindings.HTTPSendJSONRequest(1, base, "old", "GET", null);
            // The fields after the id are the error flag and the HTTP status.
            assertEquals("HTTPPostComplete 1 false 200", awaitComplete(1));
            NativeBindings.HTTPSendJSONRequest(2, base, "echo", "POST", "{\"a\":1}".getBytes());
            assertEquals("HTTPPostComplete 2 false 200", awaitComplete(2));
            assertTrue(Harness.engine().contains("HTTPPostData 1 headlines"));
            assertTrue(Harness.engine().contains("HTTPPostData 2 got {\"a\":1}"));
        }
        finally
        {
            server.stop(0);
        }
        int closedPort;
        // Binding a socket and closing it yields a port with nothing listening, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        NativeBindings.HTTPSendJSONRequest(3, "http://127.0.0.1:" + closedPort, "x", "GET", null);
        assertEquals("HTTPPostComplete 3 true 0", awaitComplete(3));
    }
}
