package com.ixrato.sdk.mp.server.component.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.view.TextureView;
import android.view.ViewGroup;

import com.tencent.mtt.hippy.HippyInstanceContext;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.HippyModuleManager;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The start: does Hippy's part for one TVVideoView under Robolectric and runs the script named by
 * the system property "script", one command a line ("#" starts a comment):
 * set NAME JSON, call NAME [JSON array], surface available|destroyed, wait MS, bar, detach.
 * Each event is printed as "event NAME PARAMS".
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewExample
{
    /**
     * The clock moves in steps of this many ms, so that what one thread posts for another falls
     * due close to its time.
     */
    private static final long STEP = 10;

    /**
     * Each event as "NAME" or "NAME PARAMS", in the order sent.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final TVVideoViewController controller = new TVVideoViewController();
    VideoRootView view;
    HandlerThread playerThread;
    private SurfaceTexture texture;

    @Test
    public void run() throws Exception
    {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script"))))
        {
            run(line);
        }
    }

    /**
     * Makes the Activity and the HippyInstanceContext, asks the controller for the view, notes
     * the player thread that the view started and puts the view in the Activity.
     */
    void start()
    {
        // Frames wait for the clock like other work, instead of moving it on.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventDispatcher dispatcher = (id, name, params) ->
        {
            String event = params == null ? name : name + " " + params;
            events.add(event);
            System.out.println("event " + event);
        };
        HippyModuleManager modules = new HippyModuleManager(dispatcher);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        view = controller.createViewImpl(new HippyInstanceContext(activity, () -> modules));
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        for (Thread thread : started)
        {
            if (thread instanceof HandlerThread)
            {
                playerThread = (HandlerThread) thread;
            }
        }
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs one script line; a line that can't be run prints "error: ...".
     */
    void run(String line)
    {
        String command = line.replaceFirst("#.*", "").trim();
        if (command.isEmpty())
        {
            return;
        }
        String[] words = command.split("\\s+", 3);
        try
        {
            switch (words[0])
            {
                case "set":
                    setProp(words[1], new JSONTokener(words[2]).nextValue());
                    break;
                case "call":
                    HippyArray params = words.length > 2
                        ? toArray(new JSONArray(words[2])) : new HippyArray();
                    controller.dispatchFunction(view, words[1], params);
                    break;
                case "surface":
                    surface(words[1]);
                    break;
                case "wait":
                    advance(Long.parseLong(words[1]));
                    break;
                case "bar":
                    InnerMediaController bar = view.getController();
                    System.out.println("bar visible=" + bar.isShowing() + " progress="
                        + bar.progressBar.getProgress() + "/" + bar.progressBar.getMax()
                        + " text=" + bar.timeText.getText());
                    break;
                case "detach":
                    ((ViewGroup) view.getParent()).removeView(view);
                    break;
                default:
                    throw new IllegalArgumentException("unknown command");
            }
        } catch (Exception e)
        {
            System.out.println("error: " + command + ": " + e);
        }
    }

    /**
     * Calls the controller's setter whose @HippyControllerProps name is the given one, with the
     * value turned into the setter's parameter type.
     */
    private void setProp(String name, Object value) throws Exception
    {
        for (Method method : TVVideoViewController.class.getMethods())
        {
            HippyControllerProps prop = method.getAnnotation(HippyControllerProps.class);
            if (prop != null && prop.name().equals(name))
            {
                Class<?> type = method.getParameterTypes()[1];
                Object arg = type == int.class ? ((Number) value).intValue()
                    : type == HippyMap.class ? toMap((JSONObject) value) : value;
                method.invoke(controller, view, arg);
                return;
            }
        }
        throw new IllegalArgumentException("no prop " + name);
    }

    /**
     * The device's part: the texture view's surface comes or goes.
     */
    private void surface(String state)
    {
        TextureView textureView = (TextureView) view.getChildAt(0);
        TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
        if (state.equals("available"))
        {
            texture = new SurfaceTexture(0);
            listener.onSurfaceTextureAvailable(texture, textureView.getWidth(),
                textureView.getHeight());
        } else if (state.equals("destroyed"))
        {
            listener.onSurfaceTextureDestroyed(texture);
        } else
        {
            throw new IllegalArgumentException("surface available or destroyed");
        }
    }

    /**
     * Moves the clock, running what falls due on the main looper and the player thread.
     */
    void advance(long millis)
    {
        for (long moved = 0; moved < millis; moved += STEP)
        {
            ShadowLooper.idleMainLooper(Math.min(STEP, millis - moved), TimeUnit.MILLISECONDS);
            if (playerThread.isAlive())
            {
                shadowOf(playerThread.getLooper()).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static HippyMap toMap(JSONObject json)
    {
        HippyMap map = new HippyMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            // ARGB colours above 0x7FFFFFFF come as longs; their low 32 bits are the colour.
            map.pushInt(key, (int) json.optLong(key));
        }
        return map;
    }

    private static HippyArray toArray(JSONArray json)
    {
        HippyArray array = new HippyArray();
        for (int i = 0; i < json.length(); i++)
        {
            Object value = json.opt(i);
            array.pushObject(value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return array;
    }
}
