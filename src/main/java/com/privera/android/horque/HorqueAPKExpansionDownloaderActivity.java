/*
 * Decides at creation whether expansion files still have to be fetched. If they are already on
 * storage, or the downloader library reports no download is needed, it hands the file paths to
 * native code and closes. Otherwise it starts the download service and builds its screen. The
 * client stub connects in onStart and disconnects in onStop. Once connected, onServiceConnected
 * builds the service proxy and registers the stub's messenger, and after that state and progress
 * callbacks arrive. Both the complete view and the retry view turn the toggle into an OK button
 * that messages native code and then ends the activity.
 */
package com.privera.android.horque;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * Screen shown while APK expansion files download. It drives the download service through its
 * IDownloaderService proxy and redraws itself from the service's state and progress callbacks.
 */
public class HorqueAPKExpansionDownloaderActivity extends Activity implements IDownloaderClient
{
    /**
     * Mirrors the toggle label. When true, the button reads resume and a click asks the service to
     * continue.
     */
    private boolean                 paused;
    /**
     * Proxy built from the service's Messenger. Every pause, continue and flag request to the
     * service goes through it.
     */
    private IDownloaderService      downloaderService;
    private TextView                titleText;
    private View                    progressPanel;
    private TextView                statusText;
    /**
     * Overall byte total from the latest progress report, which showCompleteState reuses for its
     * final downloaded text.
     */
    private long                    totalSize;
    /**
     * Last state written to statusText. It starts at 0, so a first state whose value is 0 leaves
     * the laid-out text unchanged.
     */
    private int                     lastState;
    private TextView                downloadedText;
    private TextView                percentText;
    private TextView                speedText;
    private TextView                timeRemainingText;
    private View                    controlsPanel;
    private Button                  toggleButton;
    private Button                  wifiSettingsButton;
    private ProgressBar             progressBar;
    private Handler                 handler;
    /**
     * Client end of the messenger link. It is connected in onStart and disconnected in onStop.
     */
    private IStub                   downloaderClientStub;

    /**
     * Used on creation when the service's started flag is set. It zeroes the displayed figures and
     * turns the toggle into an OK button that asks native code to retry and closes the screen.
     */
    private void showRetryState()
    {
        timeRemainingText.setText(getString(R.string.timeRemainingFormat, "00:00"));
        progressBar.setProgress(0);
        percentText.setText("0%");
        downloadedText.setText("");

        progressPanel.setVisibility(View.VISIBLE);
        controlsPanel.setVisibility(View.GONE);
        statusText.setText(R.string.retryLabel);

        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                statusText.setText(R.string.retryingLabel);
                toggleButton.setVisibility(View.GONE);
                NativeBindings.SendNativeMessage("APK_EXPANSION_RETRY");
                finish();
            }
        });
        toggleButton.setText(android.R.string.ok);
    }

    /**
     * Reports each expansion file that passes its name and size check to native code, then closes
     * this screen.
     */
    private void sendFilesAvailableAndFinish()
    {
        HorqueAPKExpansionDownloaderService.sendFilesAvailable(this);
        finish();
    }

    /**
     * Uses totalSize from the last onDownloadProgress call. If no progress has arrived yet, it
     * shows 0 of 0.
     */
    private void showCompleteState()
    {
        timeRemainingText.setText(getString(R.string.timeRemainingFormat, "00:00"));
        progressBar.setProgress(progressBar.getMax());
        percentText.setText("100%");
        downloadedText.setText(Helpers.getDownloadProgressString(totalSize, totalSize));

        progressPanel.setVisibility(View.VISIBLE);
        controlsPanel.setVisibility(View.GONE);
        statusText.setText(R.string.completeLabel);
        // From here on the toggle no longer pauses the download: a click hands the files to native
        // code and finishes.
        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendFilesAvailableAndFinish();
            }
        });
        toggleButton.setText(android.R.string.ok);
    }

    /**
     * Loads the layout and fills every view field. showRetryState and the service callbacks all
     * write to these fields, so this must run first.
     */
    private void initViews()
    {
        setContentView(R.layout.downloader);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        titleText = (TextView) findViewById(R.id.titleText);

        titleText.setText("Big Win Soccer");
        statusText = (TextView) findViewById(R.id.statusText);
        downloadedText = (TextView) findViewById(R.id.downloadedText);
        percentText = (TextView) findViewById(R.id.percentText);
        speedText = (TextView) findViewById(R.id.speedText);
        timeRemainingText = (TextView) findViewById(R.id.timeRemainingText);
        progressPanel = findViewById(R.id.progressPanel);
        controlsPanel = findViewById(R.id.controlsPanel);
        toggleButton = (Button) findViewById(R.id.toggleButton);
        wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);
        toggleButton.setVisibility(View.VISIBLE);

        // Both this button and the retry button use downloaderService, which is set only in
        // onServiceConnected.
        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The request and the label flip together. paused changes at once rather than
                // waiting for the service's next state report.
                if (paused)
                {
                    downloaderService.requestContinueDownload();
                }
                else
                {
                    downloaderService.requestPauseDownload();
                }
                setPaused(!paused);
            }
        });
        wifiSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        ((Button) findViewById(R.id.retryButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Resumes with downloads over mobile data allowed and hides the retry controls
                // until a later state shows them again.
                downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                downloaderService.requestContinueDownload();
                controlsPanel.setVisibility(View.GONE);
            }
        });
    }

    private void setPaused(boolean paused)
    {
        this.paused = paused;
        int buttonResText = paused ? R.string.resumeLabel : R.string.pauseLabel;
        toggleButton.setText(buttonResText);
    }

    /**
     * Writes statusText only when the state differs from the last one shown.
     */
    private void updateStatusText(int state)
    {
        if (lastState != state)
        {
            lastState = state;
            statusText.setText(Helpers.getDownloaderStringResourceIDFromState(state));
        }
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        updateStatusText(newState);
        boolean showDashboard = true;
        boolean indeterminate = false;
        // Shadows the paused field; setPaused at the end copies this value into the field.
        boolean paused = false;
        boolean showRetry = false;
        switch (newState)
        {
        case STATE_IDLE:
        case STATE_FETCHING_URL:
        case STATE_CONNECTING:
            indeterminate = true;
            break;

        case STATE_DOWNLOADING:
            break;

        // Returns early, so the code below does not run. showCompleteState sets the panels and the
        // OK label itself, and the bar keeps whatever indeterminate setting the previous state
        // left.
        case STATE_COMPLETED:
            showCompleteState();
            return;

        case STATE_PAUSED_BY_REQUEST:
        case STATE_PAUSED_ROAMING:
        case STATE_PAUSED_SDCARD_UNAVAILABLE:
            paused = true;
            break;

        // Cellular-permission pauses hide the progress panel and show controlsPanel instead.
        case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            showRetry = true;
            paused = true;
            showDashboard = false;
            break;

        // Failure states hide both panels and set the button label to resume.
        case STATE_FAILED_UNLICENSED:
        case STATE_FAILED_FETCHING_URL:
        case STATE_FAILED_CANCELED:
        case STATE_FAILED:
            paused = true;
            showDashboard = false;
            break;

        default:
            indeterminate = true;
            paused = true;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (progressPanel.getVisibility() != newDashboardVisibility)
        {
            progressPanel.setVisibility(newDashboardVisibility);
        }
        int newRetryVisibility = showRetry ? View.VISIBLE : View.GONE;
        if (controlsPanel.getVisibility() != newRetryVisibility)
        {
            controlsPanel.setVisibility(newRetryVisibility);
        }
        progressBar.setIndeterminate(indeterminate);
        setPaused(paused);
    }

    @Override
    public void onServiceConnected(Messenger m)
    {
        // Registering the stub's messenger lets the service send its state and progress callbacks
        // to this activity.
        downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
        downloaderService.onClientUpdated(downloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        float averageSpeed = progress.mCurrentSpeed;
        speedText.setText(getString(R.string.speedFormat, Helpers.getSpeedString(averageSpeed)));
        long timeRemaining = progress.mTimeRemaining;
        timeRemainingText.setText(getString(R.string.timeRemainingFormat, Helpers.getTimeRemaining(timeRemaining)));
        long total = progress.mOverallTotal;
        // ProgressBar takes int values, so the total and the progress are both shifted right by 8,
        // which divides them by 256. For example, 3,221,225,472 bytes becomes 12,582,912. Both use
        // the same shift, so the bar's fill ratio is unchanged.
        progressBar.setMax((int) (total >> 8));
        long progressVal = progress.mOverallProgress;
        progressBar.setProgress((int) (progressVal >> 8));
        // The percentage uses the unshifted longs with integer division. For 50,000,000 of
        // 200,000,000 bytes it computes 5,000,000,000 / 200,000,000 = 25, and 199 of 200 gives 99.
        percentText.setText(Long.toString(progressVal * 100 / total) + "%");
        downloadedText.setText(Helpers.getDownloadProgressString(progressVal, total));
        totalSize = total;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // Created before the early returns below, so the stub exists on every path out of
        // onCreate.
        downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, HorqueAPKExpansionDownloaderService.class);
        
        // already downloading
        if (HorqueAPKExpansionDownloaderService.sDownloadStarted)
        {
            initViews();
            showRetryState();
            return;
        }
        
        // all files fine! start the NDK already!
        if (HorqueAPKExpansionDownloaderService.areAllFilesPresent(this))
        {
            sendFilesAvailableAndFinish();
            return;
        }

        try
        {
            Intent launchIntent = getIntent();
            // Intent for the download notification. It relaunches this activity with the same
            // action and categories, and CLEAR_TOP brings an existing instance forward by clearing
            // the activities above it.
            Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

            // getCategories returns null when the launch intent has no categories.
            if (launchIntent.getCategories() != null)
            {
                for (String category : launchIntent.getCategories())
                {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }
            // Any other result means a download was started or is still needed.
            if (DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED != DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                    PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE), HorqueAPKExpansionDownloaderService.class))
            {
                // display the downloader
                initViews();
            }
            else
            // no download needed; files are all here!
            {
                sendFilesAvailableAndFinish();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("Horque", "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onStart()
    {
        // Connecting here and disconnecting in onStop limits service callbacks to the time the
        // activity is started.
        if (null != downloaderClientStub)
        {
            downloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        if (null != downloaderClientStub)
        {
            downloaderClientStub.disconnect(this);
        }
        super.onStop();
    }
}
