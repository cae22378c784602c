package com.ixrato.sdk.mp.server.component.player;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * The base of the built-in control bar: it keeps the PlayerControl that it drives, and shows and
 * hides itself.
 */
public class InnerBaseMediaController extends FrameLayout
{
    /**
     * What the bar asks of the player; VideoRootView implements it.
     */
    public interface PlayerControl
    {
        void start();

        void pause();

        void stop();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean canSetSpeed();

        void setSpeed(float speed);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        int getAudioSessionId();
    }

    protected PlayerControl mPlayer;

    public InnerBaseMediaController(Context context)
    {
        super(context);
    }

    public void setMediaPlayer(PlayerControl player)
    {
        mPlayer = player;
    }

    public boolean isShowing()
    {
        return getVisibility() == VISIBLE;
    }

    public void show()
    {
        runOnUiThread(() -> setVisibility(VISIBLE));
    }

    public void hide()
    {
        runOnUiThread(() -> setVisibility(GONE));
    }

    /**
     * Called when a seek that the player was asked for has completed.
     */
    public void onSeekComplete()
    {
    }

    /**
     * The player thread calls show, hide and onSeekComplete, so their view changes go through
     * post(). On the UI thread they run at once, as a detached view runs no posts.
     */
    protected void runOnUiThread(Runnable change)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            change.run();
        } else
        {
            post(change);
        }
    }
}
