/*
 * Bridges Java and the native engine. The native declarations are implemented in the loaded
 * library, while the static getters and helpers are plain Java that read fields filled elsewhere.
 * Loading progress is reference counted, so StartLoadingAdjunct and EndLoadingAdjunct must be
 * called in pairs. The first start posts SHOW_LOADING_PROGRESS and the last end posts
 * HIDE_LOADING_PROGRESS. Outgoing events and HTTP requests are forwarded to HorqueActivity through
 * SendJavaMessage and HTTPSendJSONRequest.
 */
package com.privera.android.horque;

import android.os.Build;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class NativeBindings
{
    /**
     * Public and shared: text appended here is handed out and cleared by GetDeepLinkString.
     */
    public static StringBuffer  deepLinkBuffer    = new StringBuffer();
    private static boolean      showSplash        = false;
    /**
     * Number of outstanding StartLoadingAdjunct calls. It is read and written only inside
     * synchronized static methods, so every access holds the class lock.
     */
    private static int          loadingAdjunctCount;
    public static String        deviceId;
    public static String        deviceMac;
    public static String        deviceSerial;
    public static String        imei;
    public static String        gcmRegId;
    public static String        androidId;
    public static String        userName;
    public static String        language;
    public static String        internalDir;
    public static String        externalDir;
    public static String        externalCacheDir;
    public static String        appVersion;
    public static String        googleAdvertisingId;
    
    // Native library initialization
    public static native int    Init();
    public static native void   Term();
    public static native boolean HTTPPostData(long requestId, byte[] data, int dataSize);
    public static native void   HTTPPostComplete(long requestId, boolean success, int dataSize);
    public static native boolean IsConsumable(String productId);

    // Java bindings post methods
    public static native int    RunEntryScript();
    public static native int    Tick();
    public static native void   SurfaceChanged(int width, int height);
    public static native void   Pause();
    public static native void   Resume();
    public static native void   InvalidateGLState();
    public static native void   VideoInit();
    public static native void   ContextAcquired();

    public static native void   SetLoadingAdjunctCount(int count);
    /**
     * Only the change from 0 to 1 records the splash choice and shows progress, so nested starts
     * keep the first caller's flag. For example, Start(true) followed by Start(false) leaves
     * showSplash true and the count at 2.
     */
    public static synchronized void StartLoadingAdjunct(boolean splash)
    {
        if (loadingAdjunctCount++ == 0)
        {
            showSplash = splash;
            HorqueActivity.postMessage("SHOW_LOADING_PROGRESS", 0);
        }
    }

    /**
     * Going from 1 to 0 hides the progress display. An unmatched end takes the count to -1, which
     * is reset to 0 without posting anything, so the next start shows progress again.
     */
    public static synchronized void EndLoadingAdjunct()
    {
        if (--loadingAdjunctCount == 0)
        {
            HorqueActivity.postMessage("HIDE_LOADING_PROGRESS", 0);
        }
        if (loadingAdjunctCount < 0)
        {
            loadingAdjunctCount = 0;
        }
    }

    public static native void   GoogleGameServicesSignedIn();
    public static native void   GoogleGameServicesSignedOut();

    public static native String GetThirdpartyId(String id);

    public static synchronized Integer GetLoadingAdjunctCount()
    {
        return loadingAdjunctCount;
    }

    /**
     * showSplash stays set after the count returns to 0, so the count check is what makes this
     * false once loading ends.
     */
    public static synchronized Boolean ShouldShowLoadingAdjunctSplash()
    {
        return loadingAdjunctCount > 0 && showSplash;
    }

    public static native void   SendNativeMessage(String event, Object... data);
    public static native void   PostNativeResult(Object data);
    public static native String At(int index);

    /**
     * Sends the event and data through HorqueActivity.postMessage, the same path the
     * loading-progress messages take.
     */
    public static void          SendJavaMessage(String event, Object[] data) 
    {
        HorqueActivity.postMessage(event, 0, data);
    }
    
    // Utility methods
    public static String        GetOS() 
    {
        return Build.VERSION.RELEASE;
    }

    public static String        GetDeviceType() 
    {
        return Build.MODEL;
    }

    /**
     * These getters return whatever the public static fields hold, which is null until some code
     * assigns them.
     */
    public static String        GetDeviceMAC() 
    {
        return deviceMac;
    }

    public static String        GetDeviceSerial() 
    {
        return deviceSerial;
    }

    public static String        GetDeviceId() 
    {
        return deviceId;
    }

    public static String        GetAndroidID() 
    {
        return androidId;
    }

    public static String        GetIMEI() 
    {
        return imei;
    }

    public static String        GetGoogleAdvertisingID() 
    {
        return googleAdvertisingId;
    }
    
    public static String        GetUserName() 
    {
        return userName;
    }

    public static String        GetGcmRegId() 
    {
        return gcmRegId;
    }

    /**
     * Returns a new random UUID on every call, not a stored identifier.
     */
    public static String        GetUUID() 
    {
        return UUID.randomUUID().toString();
    }

    public static String        GetLanguage() 
    {
        return language;
    }

    public static String        GetInternalDir() 
    {
        return internalDir;
    }

    public static String        GetExternalDir() 
    {
        return externalDir;
    }

    public static String        GetExternalCacheDir() 
    {
        return externalCacheDir;
    }

    public static String        GetAppVersion() 
    {
        return appVersion;
    }

    /**
     * Reads the buffer and then empties it. StringBuffer.delete clamps an end past the length, so
     * the whole buffer is cleared.
     */
    public static String        GetDeepLinkString() 
    {
        String deepLinkString = deepLinkBuffer.toString();
        deepLinkBuffer.delete(0, deepLinkBuffer.length() + 1);
        return deepLinkString;
    }

    /**
     * Encodes the bytes with the platform default charset and prints the digest as a positive
     * base-16 number. An empty string is returned only if the MD5 algorithm is unavailable.
     */
    public static String        GetMD5(String data)
    {
        try 
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data.getBytes());
            BigInteger i = new BigInteger(1,md.digest());
            return i.toString(16);
        }
        catch (NoSuchAlgorithmException e) 
        {
            e.printStackTrace();
        }
        return "";
    }
    
    public static void          HTTPSendJSONRequest(long requestId, String serverUrl, String userAgent, String urlParams, byte[] JSONData)
    {
        HorqueActivity.sendHttpRequest(requestId, serverUrl, userAgent, urlParams, JSONData);
    }
}
