package com.ixrato.sdk.mp.common.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * The player's own thread, with a queue that callers post their work to.
 */
public class BasePlayer extends HandlerThread
{
    private Handler handler;

    /**
     * The priority is handed on as a Process thread priority. Like the kernel does with a nice
     * value, one above THREAD_PRIORITY_LOWEST is taken as the lowest.
     */
    public BasePlayer(String name, int priority)
    {
        super(name, Math.min(priority, Process.THREAD_PRIORITY_LOWEST));
    }

    /**
     * The handler is made on first use; getLooper() waits until the thread has started.
     */
    private synchronized Handler handler()
    {
        if (handler == null)
        {
            handler = new Handler(getLooper());
        }
        return handler;
    }

    /**
     * Always queues the work on the player thread, even when called there.
     */
    public void postToPlayer(Runnable runnable)
    {
        handler().post(runnable);
    }

    /**
     * Runs the work at once when called on the player thread, else queues it there.
     */
    public void runOnPlayer(Runnable runnable)
    {
        if (Thread.currentThread() == this)
        {
            runnable.run();
        } else
        {
            postToPlayer(runnable);
        }
    }

    public void postDelayed(Runnable runnable, long delayMillis)
    {
        handler().postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable)
    {
        handler().removeCallbacks(runnable);
    }
}
