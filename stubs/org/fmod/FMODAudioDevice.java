/*
 * Stand-in for FMOD's Android audio device, the engine's sound output. The engine that would
 * feed it is not here, so it only keeps whether it is running.
 */
package org.fmod;

import android.util.Log;

public class FMODAudioDevice
{
    private boolean running = false;

    public synchronized void start()
    {
        running = true;
        Log.d("Horque", "FMOD audio device running: " + running);
    }

    public synchronized void stop()
    {
        running = false;
        Log.d("Horque", "FMOD audio device running: " + running);
    }
}
