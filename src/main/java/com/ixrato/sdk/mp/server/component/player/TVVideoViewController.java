/*
 * Connects the JS component TVVideoView to a VideoRootView. Hippy calls createViewImpl for each
 * instance, calls the annotated setters when JS sets a prop, and calls dispatchFunction when JS
 * calls a function by name. Each setter and each case passes its value on unchanged or with a
 * plain type conversion, and the controller keeps no state of its own.
 */
package com.ixrato.sdk.mp.server.component.player;

import android.content.Context;

import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

/**
 * The Hippy controller of the JS component TVVideoView: it creates the VideoRootView, hands the
 * props and the JS functions to it, and names the events that the view sends.
 */
@HippyController(name = "TVVideoView")
public class TVVideoViewController extends HippyViewController<VideoRootView>
{
    /**
     * The events that the view sends; toString() is the name that JS hears.
     */
    public enum VideoEvent
    {
        /**
         * These strings are the names that JS listens for and that the tests match, for example
         * onLoad then onPlay once a source has started.
         */
        EVENT_LOAD("onLoad"),
        EVENT_PLAY("onPlay"),
        EVENT_PAUSE("onPause"),
        EVENT_END("onEnd"),
        EVENT_ERROR("onError"),
        EVENT_PROGRESS("onProgress"),
        EVENT_BUFFER_START("onBufferStart"),
        EVENT_BUFFER_END("onBufferEnd");

        private final String jsName;

        VideoEvent(String jsName)
        {
            this.jsName = jsName;
        }

        /**
         * Overrides the enum's default, so EVENT_BUFFER_START yields onBufferStart, while name()
         * still returns the constant's own name.
         */
        @Override
        public String toString()
        {
            return jsName;
        }
    }

    /**
     * Makes a new view for each component instance; the test host finds the player thread as the
     * HandlerThread that appears during this call.
     */
    @Override
    protected VideoRootView createViewImpl(Context context)
    {
        return new VideoRootView(context);
    }

    /**
     * Each HippyControllerProps name must match the JS prop, with the value as the second
     * parameter; the test host finds setters by this name and converts to that parameter's type.
     */
    @HippyControllerProps(name = "src")
    public void setSource(VideoRootView view, String src)
    {
        view.setSource(src);
    }

    @HippyControllerProps(name = "autoPlay")
    public void setAutoPlay(VideoRootView view, boolean autoPlay)
    {
        view.setAutoPlay(autoPlay);
    }

    @HippyControllerProps(name = "progressUpdateInterval")
    public void setProgressUpdateInterval(VideoRootView view, int millis)
    {
        view.setProgressUpdateInterval(millis);
    }

    @HippyControllerProps(name = "userControlView")
    public void setUserControlView(VideoRootView view, boolean use)
    {
        view.setUserControlView(use);
    }

    @HippyControllerProps(name = "controlVisible")
    public void setControlVisible(VideoRootView view, boolean visible)
    {
        view.setControlVisible(visible);
    }

    @HippyControllerProps(name = "seekStyle")
    public void setSeekStyle(VideoRootView view, HippyMap style)
    {
        view.setSeekStyle(style);
    }

    @HippyControllerProps(name = "controlStyle")
    public void setControlStyle(VideoRootView view, HippyMap style)
    {
        view.setControlStyle(style);
    }

    /**
     * seek takes the position in ms, setSpeed the rate, onLeftRightKey [keyCode, action,
     * repeatCount] and createControllerStyle a seekStyle map. Other names are ignored.
     */
    @Override
    public void dispatchFunction(VideoRootView view, String functionName, HippyArray params)
    {
        switch (functionName)
        {
            case "play":
                view.start();
                break;
            case "pause":
                view.pause();
                break;
            case "stop":
                view.stop();
                break;
            case "seek":
                // Position in ms; the tests expect a negative one to leave playback and events
                // unchanged.
                view.seekTo(params.getInt(0));
                break;
            case "setSpeed":
                // Read as a double and narrowed to float, so [2] becomes 2.0f.
                view.setSpeed((float) params.getDouble(0));
                break;
            case "onLeftRightKey":
                view.onJsLeftRightKey(params);
                break;
            case "createControllerStyle":
                // The first element is read like seekStyle: its backgroundColor tints the progress
                // track, not the bar's background, as the style test checks.
                view.createControllerStyle(params.getMap(0));
                break;
            default:
                break;
        }
    }
}
