/*
 * Covers the expansion file screen, its download service and the alarm receiver. The service's
 * list of expected files and its download-started flag are static, so reset clears them before and
 * after every test. When the file on disk has its listed size, the screen hands its path to the
 * engine and closes; otherwise the screen starts the service and shows what it reports, here a
 * licence refusal, along with progress figures.
 */
package com.privera.android.horque;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import engine.ShadowNativeBindings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset()
    {
        HorqueAPKExpansionDownloaderService.expansionFiles.clear();
        HorqueAPKExpansionDownloaderService.sDownloadStarted = false;
        ShadowNativeBindings.clear();
    }

    /** Lists an expansion file of 600 bytes and writes it to the OBB folder at the given length. */
    private String listFile(int written) throws IOException
    {
        // The file is written to the package's OBB folder under external storage, where the screen
        // looks for it.
        File file = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + app.getPackageName(), "main.1.obb");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // The file is zeros; only its length is compared with the listed 600.
            out.write(new byte[written]);
        }
        HorqueAPKExpansionDownloaderService.expansionFiles.add(new HorqueAPKExpansionDownloaderService.ExpansionFile("main.1.obb", 600));
        return file.getPath();
    }

    private static String text(android.app.Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * START_APK_EXPANSION_DOWNLOAD opens the downloader screen; opened with that intent it shows
     * the retry label, and its button sends APK_EXPANSION_RETRY and finishes the screen.
     */
    @Test
    public void refusedLicenceOpensTheRetryScreenWhoseButtonSendsRetry()
    {
        HorqueActivity game = Harness.start().get();
        ShadowNativeBindings.clear();
        Harness.send("START_APK_EXPANSION_DOWNLOAD");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(HorqueAPKExpansionDownloaderActivity.class.getName(), intent.getComponent().getClassName());
        HorqueAPKExpansionDownloaderActivity screen = Robolectric.buildActivity(HorqueAPKExpansionDownloaderActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.retryLabel), text(screen, R.id.statusText));
        screen.findViewById(R.id.toggleButton).performClick();
        assertEquals(Arrays.asList("SendNativeMessage APK_EXPANSION_RETRY"), Harness.engine());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void presentFilesGoToTheEngineAndTheScreenCloses() throws IOException
    {
        // Nothing listed: only the end message.
        assertTrue(Robolectric.buildActivity(HorqueAPKExpansionDownloaderActivity.class).setup().get().isFinishing());
        assertEquals(Arrays.asList("SendNativeMessage APK_EXPANSION_FILES_DOWNLOADED"), Harness.engine());
        ShadowNativeBindings.clear();
        // At the full 600 bytes the file counts as present, so its path goes to the engine before
        // the end message.
        String path = listFile(600);
        assertTrue(Robolectric.buildActivity(HorqueAPKExpansionDownloaderActivity.class).setup().get().isFinishing());
        assertEquals(Arrays.asList("SendNativeMessage HANDLE_APK_EXPANSION " + path, "SendNativeMessage APK_EXPANSION_FILES_DOWNLOADED"),
                Harness.engine());
    }

    @Test
    public void fileAtAnotherSizeIsDownloadedAndTheServiceReportsTheRefusal() throws IOException
    {
        // With 100 of 600 bytes the file is not ready, so creating the screen starts the download
        // service.
        listFile(100);
        ActivityController<HorqueAPKExpansionDownloaderActivity> controller = Robolectric.buildActivity(HorqueAPKExpansionDownloaderActivity.class).create();
        // The host's part: run the service that the screen started and let the screen bind it.
        Intent started = shadowOf(app).getNextStartedService();
        HorqueAPKExpansionDownloaderService service = Robolectric.buildService(HorqueAPKExpansionDownloaderService.class, started).create().startCommand(0, 1).get();
        // Robolectric doesn't bind services by itself; this maps the service's component to its
        // binder so the screen's bind reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HorqueAPKExpansionDownloaderService.class), service.onBind(started));
        HorqueAPKExpansionDownloaderActivity screen = controller.start().resume().visible().get();
        Harness.idle();
        assertEquals("Download failed: this app is not licensed", text(screen, R.id.statusText));
        assertEquals(View.GONE, screen.findViewById(R.id.progressPanel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.controlsPanel).getVisibility());
        assertEquals("Resume", text(screen, R.id.toggleButton));
        // Resume asks the service to download again; the button reads Pause until the refusal
        // arrives on idle.
        screen.findViewById(R.id.toggleButton).performClick();
        assertEquals("Pause", text(screen, R.id.toggleButton));
        // The service checks the licence again and is refused again.
        Harness.idle();
        assertEquals("Resume", text(screen, R.id.toggleButton));

        // The arguments are total bytes, bytes done, milliseconds left and speed: 600 and 150 MiB
        // give 25% and "150.00MB / 600.00MB", 125000 ms is 125 s or 02:05, 12.5 shows as "12.50
        // KB/s", and the bar holds the byte count divided by 256, 150 << 12.
        screen.onDownloadProgress(new DownloadProgressInfo(600L << 20, 150L << 20, 125000, 12.5f));
        assertEquals("25%", text(screen, R.id.percentText));
        assertEquals("150.00MB / 600.00MB", text(screen, R.id.downloadedText));
        assertEquals("12.50 KB/s", text(screen, R.id.speedText));
        assertEquals("Time left: 02:05", text(screen, R.id.timeRemainingText));
        assertEquals(150 << 12, ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());

        // The Wi-Fi settings button starts the system Wi-Fi settings screen.
        screen.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    /**
     * Any intent the receiver gets starts the download service.
     */
    @Test
    public void alarmReceiverRestartsTheDownloadService()
    {
        new HorqueAPKExpansionDownloaderReceiver().onReceive(app, new Intent());
        assertEquals(HorqueAPKExpansionDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
