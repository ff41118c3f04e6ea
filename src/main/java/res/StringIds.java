package res;

import com.privera.android.horque.R;

/**
 * String ids from values/strings.xml used by the expansion-file download screen.
 */
public class StringIds
{
    public static final int timeRemainingFormat = R.string.timeRemainingFormat;
    public static final int speedFormat = R.string.speedFormat;
    public static final int retryLabel = R.string.retryLabel;
    public static final int retryingLabel = R.string.retryingLabel;
    public static final int completeLabel = R.string.completeLabel;
    public static final int pauseLabel = R.string.pauseLabel;
    public static final int resumeLabel = R.string.resumeLabel;
}
