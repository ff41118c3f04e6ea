/*
 * Stand-in for the licence client's checker: it would ask the store's licence server, signed with
 * the app's public key. The licence server here always refuses: every check is denied as not
 * licensed.
 */
package license;

import android.content.Context;

public class LicenseVerifier
{
    /** The licence server's "not licensed" response. */
    public static final int NOT_LICENSED = 0x0231;

    public LicenseVerifier(Context context, ExpansionPolicy policy, String publicKey)
    {
    }

    public void verify(LicenseCallback callback)
    {
        callback.onDenied(NOT_LICENSED);
    }
}
