/*
 * Hippy view that shows a video as a full-size TextureView bound to a VideoPlayer, with an
 * InnerMediaController aligned to the bottom. The controller and the JS side drive playback
 * through the PlayerControl methods, which delegate to the VideoPlayer. Player events come back
 * through PlayerListener, and EventPoster sends them to JS as UI component events keyed by this
 * view's id. Progress events begin only after setProgressUpdateInterval and repeat until they are
 * removed. Detaching ends the progress loop, stops the player and quits its thread.
 */
package com.ixrato.sdk.mp.server.component.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.ixrato.sdk.mp.common.log.DebugLog;
import com.tencent.mtt.hippy.HippyInstanceContext;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoRootView extends FrameLayout implements
    InnerBaseMediaController.PlayerControl, HippyViewBase
{

    private final VideoPlayer mPlayer;
    private final EventPoster mEventPoster;
    private final InnerMediaController mediaController;
    /**
     * Created lazily by setProgressUpdateInterval and used only for the progress loop.
     */
    private Handler mPostProgressHandler;
    /**
     * When false, setControlVisible and onJsLeftRightKey do nothing, and updateControllerState
     * hides the controller.
     */
    private boolean mUseController;
    /**
     * Delay in milliseconds between progress events; zero makes the loop re-post with no delay.
     */
    private int mProgressUpdateInterval;


    public VideoRootView(final Context context)
    {
        super(context);
        mEventPoster = new EventPoster(context);
        mPlayer = new VideoPlayer("mini-player");
        // PlayerListener is the only PlaybackListener, and it turns each player callback into a JS
        // event or a controller update.
        mPlayer.setListener(new PlayerListener());
        mPlayer.start(); //开启线程
        //视频充满屏幕，从左上角开始显示
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        TextureView textureView = new TextureView(context);
        addView(textureView, params);
        // Binding installs the surface listener, and the player prepares a source only once this
        // texture has a Surface.
        mPlayer.setTextureView(textureView);//与播放器绑定
        //底部控制视图
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        mediaController = new InnerMediaController(context);
        addView(mediaController, params);
    }

    // UI线程优先级偏低时将其提升
    private void checkUIThreadPriority()
    {
        try
        {
            // Process.getThreadPriority(0) reads the calling thread, and lower values mean higher
            // priority, so only threads weaker than urgent display priority get raised.
            if (Process.getThreadPriority(0) > Process.THREAD_PRIORITY_URGENT_DISPLAY)
            {
                // Example: a UI thread at the default priority 0 is weaker than -8, so it is
                // logged and raised.
                Log.e("TAG",
                    "UI thread priority=" + Process.getThreadPriority(0) + ", need to raise!");
                // android P 及以上提升到-10，否则提升到-8
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    // android P
                    Process.setThreadPriority(Process.THREAD_PRIORITY_VIDEO);
                } else
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
                }

            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void createControllerStyle(HippyMap data)
    {
        if (mediaController != null)
        {
            mediaController.setProgressbarStyle(InnerMediaController.ProgressStyle.parse(data));
        }
    }

    /**
     * 是否使用内置控制视图
     */
    public void setUserControlView(boolean use)
    {
        // Passing false to updateControllerState means enabling the controller does not show it
        // yet, while disabling hides it at once.
        mUseController = use;
        updateControllerState(false);
    }

    public void setSource(String source)
    {
        mPlayer.setSource(source);
    }

    public void setAutoPlay(boolean autoPlay)
    {
        mPlayer.setAutoPlay(autoPlay);
    }

    /**
     * Removing then posting keeps a single progress loop however often the interval changes. The
     * first event is sent right away, and the new interval applies from then on.
     */
    public void setProgressUpdateInterval(int millis)
    {
        mProgressUpdateInterval = millis;
        if (mPostProgressHandler == null)
        {
            // A Handler built with no arguments uses the looper of the thread that calls this
            // method.
            mPostProgressHandler = new Handler();
        }
        mPostProgressHandler.removeCallbacks(mPostProgressRunnable);
        mPostProgressHandler.post(mPostProgressRunnable);
    }

    public void setControlVisible(boolean visible)
    {
        if (!mUseController)
        {
            return;
        }
        if (mediaController != null)
        {
            if (visible)
            {
                mediaController.show();
            } else
            {
                mediaController.hide();
            }
        }
    }

    public void onJsLeftRightKey(HippyArray valueArray)
    {
        // 需要三个参数
        if (!mUseController)
        {
            return;
        }
        // Arguments are ignored unless exactly three values are given; each is read as an int and
        // passed in order to the controller.
        if (valueArray != null && valueArray.size() == 3 && mediaController != null)
        {
            mediaController.onLeftRightKeyEventFromJs(valueArray.getInt(0), valueArray.getInt(1),
                valueArray.getInt(2));
        }
    }

    /**
     * Sends position and duration once, then re-posts itself, so it keeps firing every
     * mProgressUpdateInterval milliseconds until it is removed.
     */
    private final Runnable mPostProgressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            reportProgress();
            // Re-posts even when the report returns early, so the loop ends only through
            // removeCallbacks in onDetachedFromWindow or setProgressUpdateInterval.
            mPostProgressHandler.postDelayed(this, mProgressUpdateInterval);
        }

        private void reportProgress()
        {
            if (mPlayer == null)
            {
                return;
            }
            HippyMap params = new HippyMap();
            // Both values come from this view's int-returning PlayerControl methods, which give 0
            // while no media player exists.
            int pos = getCurrentPosition();
            int duration = getDuration();
            params.pushInt("position", pos);
            params.pushInt("duration", duration);
            mEventPoster.dispatch(getId(), TVVideoViewController.VideoEvent.EVENT_PROGRESS, params);
        }
    };

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The priority check reads the calling thread, and onAttachedToWindow runs on the UI
        // thread.
        checkUIThreadPriority();
    }

    /**
     * Ends the progress loop, hides the bar, then stops and quits the player. stopPlayback comes
     * before quitSafely so the release is queued, and runs, before the player thread ends.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (mPostProgressHandler != null)
        {
            mPostProgressHandler.removeCallbacks(mPostProgressRunnable);
        }
        if (mPlayer == null)
        {
            return;
        }
        if (mediaController != null)
        {
            mediaController.hide();
        }
        mPlayer.stopPlayback();
        mPlayer.quitSafely();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setSeekStyle(HippyMap data)
    {
        if (mediaController != null)
        {
            mediaController.setProgressbarStyle(InnerMediaController.ProgressStyle.parse(data));
        }
    }

    public void setControlStyle(HippyMap data)
    {
        if (mediaController != null)
        {
            mediaController.setControlStyle(data);
        }
    }

    private void updateControllerState(boolean animate)
    {
        if (mediaController == null)
        {
            return;
        }
        if (mUseController)
        {
            mediaController.setMediaPlayer(this);
            mediaController.setEnabled(true);
            if (animate)
            {
                mediaController.show();
            }
        } else
        {
            mediaController.hide();
        }
    }

    public InnerMediaController getController()
    {
        return mediaController;
    }

    /**
     * Posts play to the player, shows the controller if it is in use, and sends the play event at
     * once, even when no media player exists yet.
     */
    @Override
    public void start()
    {
        if (DebugLog.DEBUG)
        {
            DebugLog.info("call start");
        }
        if (mPlayer != null)
        {
            mPlayer.play();
        }

        updateControllerState(true);
        mEventPoster.sendPlay(getId());
    }

    @Override
    public void pause()
    {
        if (mPlayer != null)
        {
            mPlayer.pause();
        }
        mEventPoster.sendPause(getId());
    }

    /**
     * Releases the player without sending any event to JS. The same source can be set again
     * afterwards, because stopPlayback clears playedUrl.
     */
    @Override
    public void stop()
    {
        if (mPlayer != null)
        {
            mPlayer.stopPlayback();
        }
    }

    /**
     * The long duration is cast to int, so values beyond Integer.MAX_VALUE milliseconds wrap
     * around.
     */
    @Override
    public int getDuration()
    {
        if (mPlayer != null)
        {
            return (int) mPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition()
    {
        if (mPlayer != null)
        {
            return (int) mPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int pos)
    {
        if (DebugLog.DEBUG)
        {
            DebugLog.debug("seek pos:" + pos);
        }
        // Negative positions are dropped here and never reach the player.
        if (mPlayer != null && pos >= 0)
        {
            mPlayer.seekTo(pos);
        }
    }

    /**
     * Speed control is offered only while the current player is an IjkMediaPlayer.
     */
    @Override
    public boolean canSetSpeed()
    {
        if (mPlayer != null && mPlayer.isIjkPlayer())
        {
            return true;
        }
        return false;
    }

    @Override
    public void setSpeed(float speed)
    {
        if (mPlayer != null)
        {
            mPlayer.setSpeed(speed);
        }
    }

    @Override
    public boolean isPlaying()
    {
        if (mPlayer != null)
        {
            return mPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Buffering progress is not tracked here; PlayerListener only logs onBufferingUpdate.
     */
    @Override
    public int getBufferPercentage()
    {
        return 0;
    }

    @Override
    public boolean canPause()
    {
        return true;
    }

    /**
     * Seeking in either direction is allowed only while playing.
     */
    @Override
    public boolean canSeekBackward()
    {
        return mPlayer.isPlaying();
    }

    @Override
    public boolean canSeekForward()
    {
        return mPlayer.isPlaying();
    }

    @Override
    public int getAudioSessionId()
    {
        return 0;
    }

    /**
     * Maps player callbacks to JS events: prepare becomes load, completion becomes end, and error
     * becomes error with what and extra. Three info codes become buffer start, buffer end and
     * play.
     */
    private final class PlayerListener implements VideoPlayer.PlaybackListener
    {

        @Override
        public void onPrepared(IMediaPlayer player)
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.debug("onPrepared");
            }
            // On prepare, the controller is attached and shown when the built-in controller is
            // enabled.
            mEventPoster.sendLoad(getId());
            updateControllerState(true);
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer player, int percent)
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.debug("onBufferingUpdate, percent:" + percent);
            }
        }

        @Override
        public void onInfo(IMediaPlayer player, int what, int extra)
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.debug("onInfo, what:" + what + ", extra:" + extra);
            }
            switch (what)
            {

                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    mEventPoster.sendBufferStart(getId());
                    break;

                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    mEventPoster.sendBufferEnd(getId());
                    break;

                // The first rendered frame also sends play, so after start() JS can receive the
                // play event twice.
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    mEventPoster.sendPlay(getId());
                    break;
            }

        }

        @Override
        public void onSeekComplete(IMediaPlayer player)
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.debug("onSeekComplete");
            }
            // Seek completion reaches the controller only when the built-in controller is in use.
            if (mUseController && mediaController != null)
            {
                mediaController.onSeekComplete();
            }
        }

        @Override
        public void onCompletion(IMediaPlayer player)
        {
            DebugLog.warn("onCompletion");
            mEventPoster.sendEnd(getId());
        }

        /**
         * Reached only after VideoPlayer's software-decode retry has also failed, since the first
         * hardware failure is absorbed there.
         */
        @Override
        public void onError(IMediaPlayer player, int what, int extra)
        {
            mEventPoster.sendError(getId(), what, extra);
        }

    }

    /**
     * Turns VideoEvent values into Hippy UI component events. Plain events carry null params,
     * while error and progress events carry a HippyMap.
     */
    private static final class EventPoster
    {
        private EventDispatcher dispatcher;

        /**
         * The dispatcher is looked up only when the context is a HippyInstanceContext; otherwise
         * the field stays null.
         */
        public EventPoster(Context context)
        {
            if (context instanceof HippyInstanceContext)
            {
                dispatcher = ((HippyInstanceContext) context)
                    .getEngineContext().getModuleManager()
                    .getJavaScriptModule(EventDispatcher.class);
            }
        }

        public void sendLoad(int id)
        {
            send(id, TVVideoViewController.VideoEvent.EVENT_LOAD);
        }

        public void sendEnd(int id)
        {
            send(id, TVVideoViewController.VideoEvent.EVENT_END);
        }

        public void sendPlay(int id)
        {
            send(id, TVVideoViewController.VideoEvent.EVENT_PLAY);
        }

        public void sendPause(int id)
        {
            send(id, TVVideoViewController.VideoEvent.EVENT_PAUSE);
        }

        public void sendBufferStart(int id)
        {
            send(id, TVVideoViewController.VideoEvent.EVENT_BUFFER_START);
        }

        public void sendError(int id, int what, int extra)
        {
            HippyMap map = new HippyMap();
            map.pushInt("what", what);
            map.pushInt("extra", extra);
            dispatch(id, TVVideoViewController.VideoEvent.EVENT_ERROR, map);
        }

        public void sendBufferEnd(int id)
        {
            send(id, TVVideoViewController.VideoEvent.EVENT_BUFFER_END);
        }

        public void send(int id, TVVideoViewController.VideoEvent name)
        {
            dispatch(id, name, null);
        }

        /**
         * The event name sent to JS is the enum value's toString result.
         */
        public void dispatch(int id, TVVideoViewController.VideoEvent name, Object params)
        {
            if (DebugLog.DEBUG)
            {
                DebugLog.debug(
                    "event:" + name.toString() + ",viewId:" + id + ",params:" + params);
            }
            dispatcher.receiveUIComponentEvent(id, name.toString(), params);
        }
    }

    /**
     * Gesture dispatching is not used: the setter ignores its argument and the getter returns
     * null.
     */
    @Override
    public void setGestureDispatcher(NativeGestureDispatcher gestureDispatcher)
    {

    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher()
    {
        return null;
    }
}
