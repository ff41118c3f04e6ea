package com.privera.android.horque;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL ES 2 surface. Its renderer drives the engine: video setup when the GL context is
 * made, size changes, and one Tick per frame under the activity lock.
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    private static boolean videoInitialized = false;
    private boolean entryScriptRun = false;

    public GameView(Context context)
    {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    public void pauseView()
    {
        onPause();
        NativeBindings.Pause();
    }

    public void resumeView()
    {
        onResume();
        NativeBindings.Resume();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // A new GL context after the first one leaves the engine's GL objects invalid.
        if (videoInitialized)
        {
            NativeBindings.InvalidateGLState();
        }
        else
        {
            NativeBindings.VideoInit();
            videoInitialized = true;
        }
        NativeBindings.ContextAcquired();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        NativeBindings.SurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        HorqueActivity.waitForLock();
        try
        {
            if (!entryScriptRun && HorqueActivity.isGameReady())
            {
                NativeBindings.RunEntryScript();
                entryScriptRun = true;
            }
            NativeBindings.Tick();
        }
        finally
        {
            HorqueActivity.releaseLock();
        }
    }
}
