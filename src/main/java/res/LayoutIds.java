package res;

import com.privera.android.horque.R;

/**
 * Layout ids of the expansion-file download screen, from src/main/res/layout.
 */
public class LayoutIds
{
    public static final int downloaderLayout = R.layout.downloader;
}
