package res;

import com.privera.android.horque.R;

/**
 * View ids in layout/downloader.xml, looked up by HorqueAPKExpansionDownloaderActivity.
 */
public class ViewIds
{
    public static final int titleText = R.id.titleText;
    public static final int statusText = R.id.statusText;
    public static final int progressPanel = R.id.progressPanel;
    public static final int progressBar = R.id.progressBar;
    public static final int downloadedText = R.id.downloadedText;
    public static final int percentText = R.id.percentText;
    public static final int speedText = R.id.speedText;
    public static final int timeRemainingText = R.id.timeRemainingText;
    public static final int toggleButton = R.id.toggleButton;
    public static final int controlsPanel = R.id.controlsPanel;
    public static final int retryButton = R.id.retryButton;
    public static final int wifiSettingsButton = R.id.wifiSettingsButton;
}
