/*
 * Stand-in for the licence client's callback: the licence check answers through one of these.
 */
package license;

public interface LicenseCallback
{
    void onAllowed(int reason);

    void onDenied(int reason);

    void onError(int errorCode);
}
