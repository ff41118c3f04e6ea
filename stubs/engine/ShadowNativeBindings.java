/*
 * Stand-in for the native engine (libhorque): a Robolectric shadow of NativeBindings' native
 * methods. It records every call that Java makes into the engine, in order, and answers
 * GetThirdpartyId from the system property of that name.
 */
package engine;

import com.privera.android.horque.NativeBindings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(NativeBindings.class)
public class ShadowNativeBindings
{
    private static final List<String> calls = new ArrayList<String>();

    public static synchronized List<String> calls()
    {
        return new ArrayList<String>(calls);
    }

    public static synchronized void clear()
    {
        calls.clear();
    }

    private static synchronized void record(String name, Object... args)
    {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args)
        {
            if (arg instanceof Object[])
            {
                for (Object item : (Object[]) arg)
                    call.append(' ').append(item);
            }
            else
                call.append(' ').append(arg);
        }
        calls.add(call.toString());
    }

    @Implementation
    public static int Init()
    {
        record("Init");
        return 0;
    }

    @Implementation
    public static boolean HTTPPostData(long requestId, byte[] data, int dataSize)
    {
        record("HTTPPostData", requestId, new String(data, 0, dataSize));
        return true;
    }

    @Implementation
    public static void HTTPPostComplete(long requestId, boolean success, int dataSize)
    {
        record("HTTPPostComplete", requestId, success, dataSize);
    }

    @Implementation
    public static int RunEntryScript()
    {
        record("RunEntryScript");
        return 0;
    }

    @Implementation
    public static int Tick()
    {
        record("Tick");
        return 0;
    }

    @Implementation
    public static void SurfaceChanged(int width, int height)
    {
        record("SurfaceChanged", width, height);
    }

    @Implementation
    public static void Pause()
    {
        record("Pause");
    }

    @Implementation
    public static void Resume()
    {
        record("Resume");
    }

    @Implementation
    public static void InvalidateGLState()
    {
        record("InvalidateGLState");
    }

    @Implementation
    public static void VideoInit()
    {
        record("VideoInit");
    }

    @Implementation
    public static void ContextAcquired()
    {
        record("ContextAcquired");
    }

    @Implementation
    public static String GetThirdpartyId(String id)
    {
        return System.getProperty(id, "");
    }

    @Implementation
    public static void SendNativeMessage(String event, Object... data)
    {
        record("SendNativeMessage", event, data);
    }

    @Implementation
    public static void PostNativeResult(Object data)
    {
        record("PostNativeResult", data);
    }
}
