/*
 * Stand-in for ijkplayer's IjkMediaPlayer (a native media engine, not served by any registry,
 * whose native code can't load here). prepareAsync probes the source for real with isoparser:
 * duration, video size and the video track's sample entry type. With the player option
 * mediacodec = 1 it is a device whose hardware decoder takes only avc1 tracks. Playback is a
 * clock on SystemClock.uptimeMillis() scaled by the speed; nothing is decoded or drawn.
 * Callbacks arrive on the Looper of the thread that created the player, and none after release.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;

import java.net.URL;
import java.nio.channels.Channels;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer
{
    public static final int OPT_CATEGORY_PLAYER = 4;
    /**
     * The extra of an error for a source that can't be opened or read as a movie.
     */
    private static final int ERROR_IO = -1004;
    /**
     * The extra of an error for a track that the chosen decoder does not take.
     */
    private static final int ERROR_UNSUPPORTED = -1010;

    private final Handler handler = new Handler(Looper.myLooper());
    private final Map<String, Long> playerOptions = new HashMap<>();
    private final Runnable completion = this::complete;
    private String dataSource;
    private Surface surface;
    private boolean screenOnWhilePlaying;
    private boolean prepared, playing, renderingStarted, released;
    private long duration;
    /**
     * The position at anchorTime; while playing the clock moves on from there at speed.
     */
    private long position, anchorTime;
    private float speed = 1f;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;

    public void setOption(int category, String name, long value)
    {
        if (category == OPT_CATEGORY_PLAYER)
        {
            playerOptions.put(name, value);
        }
    }

    @Override
    public void setDataSource(String path)
    {
        dataSource = path;
    }

    @Override
    public void setSurface(Surface surface)
    {
        this.surface = surface;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn)
    {
        screenOnWhilePlaying = screenOn;
    }

    @Override
    public void prepareAsync()
    {
        post(this::probe);
    }

    /**
     * Reads the movie header and the first video track, then reports the size and the prepare,
     * or an error when the source is no movie or the hardware decoder does not take its track.
     */
    private void probe()
    {
        int width = 0;
        int height = 0;
        String format = null;
        long length;
        try (IsoFile file = dataSource.contains("://")
            ? new IsoFile(Channels.newChannel(new URL(dataSource).openStream()))
            : new IsoFile(dataSource))
        {
            MovieBox movie = file.getMovieBox();
            MovieHeaderBox header = movie.getMovieHeaderBox();
            length = header.getDuration() * 1000 / header.getTimescale();
            for (TrackBox track : movie.getBoxes(TrackBox.class))
            {
                if (format == null && "vide".equals(track.getMediaBox().getHandlerBox().getHandlerType()))
                {
                    VisualSampleEntry entry = (VisualSampleEntry) track.getSampleTableBox()
                        .getSampleDescriptionBox().getSampleEntry();
                    format = entry.getType();
                    width = entry.getWidth();
                    height = entry.getHeight();
                }
            }
        } catch (Exception e)
        {
            errorListener.onError(this, MEDIA_ERROR_UNKNOWN, ERROR_IO);
            return;
        }
        if (Long.valueOf(1).equals(playerOptions.get("mediacodec")) && !"avc1".equals(format))
        {
            errorListener.onError(this, MEDIA_ERROR_UNKNOWN, ERROR_UNSUPPORTED);
            return;
        }
        synchronized (this)
        {
            duration = length;
            position = 0;
            prepared = true;
        }
        videoSizeChangedListener.onVideoSizeChanged(this, width, height, 1, 1);
        preparedListener.onPrepared(this);
    }

    @Override
    public synchronized void start()
    {
        if (!prepared || playing)
        {
            return;
        }
        anchor();
        playing = true;
        scheduleCompletion();
        if (!renderingStarted)
        {
            renderingStarted = true;
            post(() -> infoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0));
        }
    }

    @Override
    public synchronized void pause()
    {
        anchor();
        playing = false;
        handler.removeCallbacks(completion);
    }

    @Override
    public synchronized void stop()
    {
        pause();
        prepared = false;
    }

    @Override
    public synchronized void release()
    {
        stop();
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The position is kept within 0..duration; buffering start and end and the seek's completion
     * follow on the player's Looper.
     */
    @Override
    public synchronized void seekTo(long msec)
    {
        anchor();
        position = Math.max(0, Math.min(msec, duration));
        scheduleCompletion();
        post(() -> infoListener.onInfo(this, MEDIA_INFO_BUFFERING_START, 0));
        post(() -> infoListener.onInfo(this, MEDIA_INFO_BUFFERING_END, 0));
        post(() -> seekCompleteListener.onSeekComplete(this));
    }

    public synchronized void setSpeed(float speed)
    {
        anchor();
        this.speed = speed;
        scheduleCompletion();
    }

    @Override
    public synchronized long getCurrentPosition()
    {
        if (!playing)
        {
            return position;
        }
        long elapsed = (long) ((SystemClock.uptimeMillis() - anchorTime) * speed);
        return Math.min(duration, position + elapsed);
    }

    @Override
    public synchronized long getDuration()
    {
        return duration;
    }

    @Override
    public synchronized boolean isPlaying()
    {
        return playing;
    }

    private void anchor()
    {
        position = getCurrentPosition();
        anchorTime = SystemClock.uptimeMillis();
    }

    private void scheduleCompletion()
    {
        handler.removeCallbacks(completion);
        if (playing)
        {
            handler.postDelayed(completion, (long) Math.ceil((duration - position) / speed));
        }
    }

    private void complete()
    {
        synchronized (this)
        {
            anchor();
            playing = false;
        }
        completionListener.onCompletion(this);
    }

    /**
     * Runs the callback on the player's Looper unless the player is released by then.
     */
    private void post(Runnable callback)
    {
        handler.post(() ->
        {
            if (!released)
            {
                callback.run();
            }
        });
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener)
    {
        completionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
    {
        bufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
        seekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
    {
        videoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener)
    {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener)
    {
        infoListener = listener;
    }
}
