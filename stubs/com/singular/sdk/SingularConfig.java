/*
 * Stand-in for the attribution SDK's configuration: the keys and the deep link the app was
 * opened with.
 */
package tracking;

import android.net.Uri;

public class TrackerConfig
{
    public final String apiKey;
    public final String secret;
    public Uri openUri;

    public TrackerConfig(String apiKey, String secret)
    {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public TrackerConfig withOpenUri(Uri uri)
    {
        this.openUri = uri;
        return this;
    }
}
