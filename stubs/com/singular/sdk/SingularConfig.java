/*
 * Stand-in for the attribution SDK's configuration: the keys and the deep link the app was
 * opened with.
 */
package com.singular.sdk;

import android.net.Uri;

public class SingularConfig
{
    public final String apiKey;
    public final String secret;
    public Uri openUri;

    public SingularConfig(String apiKey, String secret)
    {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withOpenURI(Uri uri)
    {
        this.openUri = uri;
        return this;
    }
}
