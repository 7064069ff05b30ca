/*
 * Repeats a tick on the main thread every intervalMillis for as long as running stays true; stop
 * clears the flag and drops any queued repeat.
 */
package com.dordalio.songs.ikhits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis while running; the caller posts blinkTask and sets running.
 */
final class TitleBlinker
{
    volatile boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long intervalMillis = 500;
    final Runnable blinkTask;

    TitleBlinker(final Runnable tick)
    {
        blinkTask = new Runnable()
        {
            @Override
            public void run()
            {
                // Checking the flag first means a repeat queued before stop does nothing and
                // schedules no further repeat.
                if (running) {
                    tick.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(blinkTask);
    }
}
