package listeners;

import android.os.Bundle;

/**
 * Takes the engine messages that HorqueActivity does not handle itself. Returns true when the
 * bundle was claimed.
 */
public interface BundleListener
{
    boolean handleBundle(Bundle bundle);
}
