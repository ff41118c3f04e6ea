/*
 * Stand-in for the licence client's obfuscator, which would scramble the stored licence response
 * with the salt, the package name and the device id. It keeps the three; nothing is stored here.
 */
package license;

public class SaltedObfuscator
{
    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    public SaltedObfuscator(byte[] salt, String packageName, String deviceId)
    {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
