/*
 * Stand-in for ijkplayer (a native media engine, not served by any registry): the player
 * interface, with the constants, listeners and methods that this project calls.
 */
package tv.danmaku.ijk.media.player;

import android.view.Surface;

public interface IMediaPlayer
{
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;
    int MEDIA_ERROR_UNKNOWN = 1;

    /**
     * Unlike ijkplayer's interface, where setDataSource(String) declares a checked IOException,
     * this stub declares none, so callers compile here without catching it.
     */
    void setDataSource(String path);

    void setSurface(Surface surface);

    void setScreenOnWhilePlaying(boolean screenOn);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(long msec);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    interface OnPreparedListener
    {
        void onPrepared(IMediaPlayer player);
    }

    interface OnCompletionListener
    {
        void onCompletion(IMediaPlayer player);
    }

    interface OnBufferingUpdateListener
    {
        void onBufferingUpdate(IMediaPlayer player, int percent);
    }

    interface OnSeekCompleteListener
    {
        void onSeekComplete(IMediaPlayer player);
    }

    interface OnVideoSizeChangedListener
    {
        void onVideoSizeChanged(IMediaPlayer player, int width, int height, int sarNum, int sarDen);
    }

    interface OnErrorListener
    {
        boolean onError(IMediaPlayer player, int what, int extra);
    }

    interface OnInfoListener
    {
        boolean onInfo(IMediaPlayer player, int what, int extra);
    }
}
