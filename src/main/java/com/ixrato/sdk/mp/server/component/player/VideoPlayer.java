/*
 * Wraps a single IMediaPlayer that draws into a TextureView's Surface and reports its events to
 * one PlaybackListener. Playback begins only once both a source URL and a Surface exist. At that
 * point setSource, or the surface callback through reload, schedules a delayed prepare. The
 * prepare builds a fresh player from MediaPlayerFactory, attaches the Surface and calls
 * prepareAsync. Start, pause, release, video scaling and listener callbacks are wrapped in
 * runnables and handed to the inherited postToPlayer or runOnPlayer rather than run in place. A
 * first error under hardware decoding is absorbed by one software-decode retry, and only a later
 * failure reaches the listener.
 */
package com.ixrato.sdk.mp.server.component.player;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;

import com.ixrato.sdk.mp.common.internal.BasePlayer;
import com.ixrato.sdk.mp.common.log.DebugLog;
import com.tencent.mtt.hippy.views.videoview.ScalableType;
import com.tencent.mtt.hippy.views.videoview.ScaleManager;
import com.tencent.mtt.hippy.views.videoview.Size;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 播放器
 */

public class VideoPlayer extends BasePlayer
{
    /**
     * Replaced on every prepare and set to null by releaseMediaPlayer, so every method that reads
     * it checks for null first.
     */
    private IMediaPlayer mediaPlayer;
    /**
     * sourceUrl is the last requested URL. playedUrl is the last URL handed to a media player, and
     * setSource skips a URL equal to it; stopPlayback clears it.
     */
    private String playedUrl, sourceUrl;
    /**
     * Read in PreparedListener: true starts the prepared player, false leaves it paused.
     */
    private boolean autoPlay = true;
    private TextureView textureView;
    private Surface surface;
    /**
     * Created once and reused so that removeCallbacks in schedulePrepare can find and cancel a
     * pending prepare.
     */
    private Runnable prepareRunnable;
    private PlaybackListener listener;
    /**
     * Passed to MediaPlayerFactory.create. setSource resets it to true, and ErrorListener turns it
     * false for a single software-decode retry.
     */
    private boolean hardwareDecode = true;

    public VideoPlayer(final String name)
    {
        super(name, Integer.MAX_VALUE);
    }

    /**
     * Each method is called through postCallback, not directly from inside the media player's own
     * listener call.
     */
    public interface PlaybackListener
    {
        void onPrepared(IMediaPlayer player);

        void onBufferingUpdate(IMediaPlayer player, int percent);

        void onInfo(IMediaPlayer player, int what, int extra);

        void onSeekComplete(IMediaPlayer player);

        void onError(IMediaPlayer player, int what, int extra);

        void onCompletion(IMediaPlayer player);
    }

    public void setListener(PlaybackListener listener)
    {
        this.listener = listener;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    /**
     * Nothing can play until this listener sees a texture become available, because setSource
     * returns early while surface is null.
     */
    public void setTextureView(TextureView textureView)
    {
        this.textureView = textureView;
        textureView.setSurfaceTextureListener(new SurfaceListener());
    }

    /**
     * Only one Surface is kept; the previous one is released when a new texture becomes available
     * or the texture is destroyed.
     */
    private void setSurface(Surface newSurface)
    {
        if (surface != null)
        {
            surface.release();
        }
        surface = newSurface;
    }

    public void setSource(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return;
        }
        //申请播放相同的url时不重新播放
        if (TextUtils.isEmpty(url) || url.equals(playedUrl))
        {
            return;
        }
        // Stored before the surface check, so a URL set before the texture exists is kept for
        // later. Example: setSource("a") with no surface saves "a". When the texture appears,
        // reload calls setSource("a") again, and since playedUrl is still null a prepare is
        // scheduled.
        sourceUrl = url;
        if (surface == null || TextUtils.isEmpty(sourceUrl))
        {
            return;
        }
        // Each newly requested URL starts with hardware decoding again, even if the previous one
        // fell back to software.
        hardwareDecode = true;
        schedulePrepare();

    }

    /**
     * Going back through setSource resets hardwareDecode. It does nothing when sourceUrl is null
     * or still equals playedUrl, so the same URL plays again only after stopPlayback has cleared
     * playedUrl.
     */
    public void reload()
    {
        //reload 默认使用硬解码
        this.setSource(sourceUrl);
    }

    /**
     * Checks for a player here and again inside startPlayback, because the player may be released
     * between posting and running.
     */
    public void play()
    {
        if (mediaPlayer == null)
        {
            return;
        }
        postToPlayer(() -> startPlayback());
    }

    /**
     * A stopPlayback posted before this may have released the player already.
     */
    private void startPlayback()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.start();
        }
    }

    public void pause()
    {
        if (mediaPlayer == null)
        {
            return;
        }
        postToPlayer(() -> pausePlayback());
    }

    private void pausePlayback()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.pause();
        }
    }

    /**
     * Debounces prepares: each call cancels the pending one and waits 500 ms again. Example: calls
     * at 0 ms and 300 ms leave one prepare, which runs at 800 ms.
     */
    private void schedulePrepare()
    {
        if (prepareRunnable == null)
        {
            prepareRunnable = () -> prepareSource();
        }
        removeCallbacks(prepareRunnable);
        postDelayed(prepareRunnable, 500L);
    }

    /**
     * playedUrl is set only after prepareAsync is accepted. If setup throws, it keeps its old
     * value so the same URL can be requested again, and the error goes the way of a player error.
     */
    private void prepareSource()
    {
        //重新创建media播放器
        createMediaPlayer();
        try
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.info("play:" + sourceUrl);
            }
            mediaPlayer.setDataSource(sourceUrl);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
            playedUrl = sourceUrl;
            if (DebugLog.DEBUG)
            {
                DebugLog.debug("prepareAsync");
            }
        } catch (Throwable e)
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.error(e.getMessage());
            }
            new ErrorListener().onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void createMediaPlayer()
    {
        // Any existing player is stopped and released first, so at most one player holds the
        // Surface.
        releaseMediaPlayer();
        if (DebugLog.DEBUG)
        {
            DebugLog.debug("createMediaPlayer");
        }
        //创建播放器
        mediaPlayer = MediaPlayerFactory.create(hardwareDecode, sourceUrl);
        //播放时保持屏幕常亮
        mediaPlayer.setScreenOnWhilePlaying(true);
        //设置监听
        mediaPlayer.setOnPreparedListener(new PreparedListener());
        mediaPlayer.setOnInfoListener(new InfoListener());
        mediaPlayer.setOnSeekCompleteListener(new SeekListener());
        mediaPlayer.setOnBufferingUpdateListener(new BufferingListener());
        mediaPlayer.setOnCompletionListener(new CompletionListener());
        mediaPlayer.setOnErrorListener(new ErrorListener());
        // This listener is what drives applyVideoScale once the stream reports its dimensions.
        mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener());
    }

    private void releaseMediaPlayer()
    {
        IMediaPlayer player = mediaPlayer;
        // Cleared before stop and release, so code checking mediaPlayer for null already sees no
        // player while the old one is torn down.
        mediaPlayer = null;
        if (player == null)
        {
            return;
        }
        if (DebugLog.DEBUG)
        {
            DebugLog.debug("releaseMediaPlayer");
        }
        player.stop();
        // Detaching the Surface before release leaves it free for the next player that
        // prepareSource creates.
        player.setSurface(null);
        player.release();
    }

    /**
     * Returns 0 when no player exists, for example before the first prepare or after stopPlayback.
     */
    public long getDuration()
    {
        if (mediaPlayer != null)
        {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public long getCurrentPosition()
    {
        if (mediaPlayer != null)
        {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(int pos)
    {
        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.seekTo(pos);
            } catch (Exception e)
            {
                if (DebugLog.DEBUG)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * False both when no player exists and when the factory returned a player other than
     * IjkMediaPlayer, so setSpeed does nothing in either case.
     */
    public boolean isIjkPlayer()
    {
        if (mediaPlayer == null || !(mediaPlayer instanceof IjkMediaPlayer))
        {
            return false;
        }
        return true;
    }

    public void setSpeed(float speed)
    {
        if (isIjkPlayer())
        {
            ((IjkMediaPlayer) mediaPlayer).setSpeed(speed);
        }
    }

    public boolean isPlaying()
    {
        if (mediaPlayer != null)
        {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    private final class BufferingListener implements IMediaPlayer.OnBufferingUpdateListener
    {

        @Override
        public void onBufferingUpdate(IMediaPlayer player, int percent)
        {
            if (listener != null)
            {
                postCallback(() -> dispatchBuffering(player, percent));
            }
        }

        private void dispatchBuffering(IMediaPlayer player, int percent)
        {
            listener.onBufferingUpdate(player, percent);
        }

    }

    private final class CompletionListener implements IMediaPlayer.OnCompletionListener
    {

        @Override
        public void onCompletion(IMediaPlayer player)
        {
            if (listener != null)
            {
                postCallback(() -> dispatchCompletion(player));
            }
        }

        private void dispatchCompletion(IMediaPlayer player)
        {
            listener.onCompletion(player);
        }

    }

    /**
     * prepareSource also calls this directly when setup throws, passing MEDIA_ERROR_UNKNOWN and
     * extra 0.
     */
    private final class ErrorListener implements IMediaPlayer.OnErrorListener
    {

        @Override
        public boolean onError(IMediaPlayer player, int what, int extra)
        {
            DebugLog.warn("onError, what:" + what + ", extra:" + extra);
            //自动切换解码方式
            if (hardwareDecode)
            {
                //尝试变更为软解码
                DebugLog.warn("change decode method");

                // On the first failure under hardware decoding, this switches to software and
                // schedules a new prepare of the same sourceUrl without telling the listener.
                // Example: a hardware error flips the flag and retries. If the software player
                // then errors too, this branch is skipped and the error is posted to the listener.
                hardwareDecode = false;
                schedulePrepare();
                return true;
            }
            if (listener != null)
            {
                postCallback(() -> dispatchError(player, what, extra));
            }
            // Returning true marks the error as handled in both branches.
            return true;
        }

        private void dispatchError(IMediaPlayer player, int what, int extra)
        {
            listener.onError(player, what, extra);
        }

    }

    private final class InfoListener implements IMediaPlayer.OnInfoListener
    {

        @Override
        public boolean onInfo(IMediaPlayer player, int what, int extra)
        {
            if (listener != null)
            {
                postCallback(() -> dispatchInfo(player, what, extra));
            }
            return true;
        }

        private void dispatchInfo(IMediaPlayer player, int what, int extra)
        {
            listener.onInfo(player, what, extra);
        }

    }

    private final class PreparedListener implements IMediaPlayer.OnPreparedListener
    {

        @Override
        public void onPrepared(IMediaPlayer player)
        {
            // Uses the mediaPlayer field rather than the player argument, and applies autoPlay
            // before the listener hears of the prepare.
            if (autoPlay)
            {
                mediaPlayer.start();
            } else
            {
                mediaPlayer.pause();
            }
            if (listener != null)
            {
                postCallback(() -> dispatchPrepared(player));
            }
        }

        private void dispatchPrepared(IMediaPlayer player)
        {
            listener.onPrepared(player);
        }

    }

    private final class SeekListener implements IMediaPlayer.OnSeekCompleteListener
    {

        @Override
        public void onSeekComplete(IMediaPlayer player)
        {
            if (listener != null)
            {
                postCallback(() -> dispatchSeekComplete(player));
            }
        }

        private void dispatchSeekComplete(IMediaPlayer player)
        {
            listener.onSeekComplete(player);
        }

    }

    private final class SurfaceListener implements TextureView.SurfaceTextureListener
    {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.debug("onSurfaceTextureAvailable");
            }
            // setSurface releases the previous Surface before keeping this one.
            setSurface(new Surface(surfaceTexture));
            // stopPlayback in onSurfaceTextureDestroyed cleared playedUrl, so reload prepares
            // sourceUrl again on the new Surface.
            reload();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.debug("onSurfaceTextureSizeChanged");
            }
        }

        /**
         * Stops the player before releasing the Surface it draws to, and swallows any Throwable
         * from this teardown.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.debug("onSurfaceTextureDestroyed");
            }
            try
            {
                stopPlayback();
                setSurface(null);
            } catch (Throwable ignored)
            {
            }
            // Returning true tells TextureView it may release the SurfaceTexture now, with no
            // further rendering expected on it.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
        {
        }
    }

    private final class VideoSizeListener implements IMediaPlayer.OnVideoSizeChangedListener
    {

        @Override
        public void onVideoSizeChanged(IMediaPlayer player, int width, int height, int sarNum,
            int sarDen)
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.debug("onVideoSizeChanged, width:" + width + ",height:" + height);
            }
            // Scaling is handed to runOnPlayer instead of running inside the player's callback.
            runOnPlayer(() -> applyVideoSize(width, height));
        }

        private void applyVideoSize(int width, int height)
        {
            applyVideoScale(width, height);
        }
    }

    public void stopPlayback()
    {
        // The released player no longer plays playedUrl, so the same URL may be prepared again.
        playedUrl = null;
        postToPlayer(() -> releaseMediaPlayer());
    }

    /**
     * Stretches the video to the TextureView's current size using ScaleManager's FIT_XY matrix. A
     * zero width or height from the player is ignored, and a null matrix leaves the view's
     * transform unchanged.
     */
    private void applyVideoScale(int width, int height)
    {
        if (width == 0 || height == 0)
        {
            return;
        }
        Size viewSize = new Size(textureView.getWidth(), textureView.getHeight());
        Size videoSize = new Size(width, height);
        ScaleManager scaleManager = new ScaleManager(viewSize, videoSize);
        Matrix matrix = scaleManager.getScaleMatrix(ScalableType.FIT_XY);
        if (matrix != null)
        {
            textureView.setTransform(matrix);
        }
    }

    /**
     * Every listener dispatch goes through here, so each PlaybackListener call reaches runOnPlayer
     * the same way.
     */
    private void postCallback(Runnable runnable)
    {
        runOnPlayer(runnable);
    }
}
