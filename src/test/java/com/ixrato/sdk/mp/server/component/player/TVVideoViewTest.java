/*
 * Checks TVVideoView end to end through one VideoViewExample host per test. setUp creates the
 * view, and script lines set props, call functions, report the surface and move the clock. Each
 * test then reads the event strings, the view's position and duration, or the bar's widgets. The
 * AVC movie is expected to last 30000 ms, and most position checks allow 10 to 40 ms either way.
 */
package com.ixrato.sdk.mp.server.component.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.TextureView;
import android.view.ViewGroup.LayoutParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/**
 * Drives the view that TVVideoViewController makes, through the example's host, with script lines.
 */
@RunWith(RobolectricTestRunner.class)
public class TVVideoViewTest
{
    private static final String AVC = "set src \"src/test/resources/avc.mp4\"";

    /**
     * JUnit makes a new instance for each test, so each test gets its own host, view and player
     * thread.
     */
    private final VideoViewExample host = new VideoViewExample();

    @Before
    public void setUp()
    {
        host.start();
    }

    private void run(String... lines)
    {
        for (String line : lines)
        {
            host.run(line);
        }
    }

    /**
     * Sets the AVC movie and the surface, and waits past the 500 ms debounce.
     */
    private void playAvc(String... before)
    {
        run(before);
        // When this returns, about 10 ms of the movie has played.
        run(AVC, "surface available", "wait 510");
    }

    private int position()
    {
        return host.view.getCurrentPosition();
    }

    private List<String> events(String name)
    {
        // Matches by prefix, since an event with params reads "NAME PARAMS".
        return host.events.stream().filter(e -> e.startsWith(name)).collect(Collectors.toList());
    }

    @Test
    public void createdViewHoldsTextureViewAndBarWithPlayerThreadRunning()
    {
        assertTrue(host.view.getChildAt(0) instanceof TextureView);
        assertEquals(LayoutParams.MATCH_PARENT, host.view.getChildAt(0).getLayoutParams().height);
        assertEquals(host.view.getController(), host.view.getChildAt(1));
        assertTrue(host.playerThread.isAlive());
    }

    @Test
    public void avcPlaysAfterDebounceFitsTheViewAndEndsAtItsDuration()
    {
        // No events by 490 ms and both events by 510 ms pins down when playback starts.
        run(AVC, "surface available", "wait 490");
        assertEquals(List.of(), host.events);
        run("wait 20");
        assertEquals(List.of("onLoad", "onPlay"), host.events);
        TextureView textureView = (TextureView) host.view.getChildAt(0);
        float[] values = new float[9];
        textureView.getTransform(null).getValues(values);
        assertEquals(textureView.getWidth() / 64f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(textureView.getHeight() / 36f, values[Matrix.MSCALE_Y], 0.001f);
        // Play began about 510 ms in. After 29900 more, about 29910 ms has played, short of the
        // 30000 ms duration; 100 ms more passes it and brings onEnd.
        run("wait 29900");
        assertEquals(2, host.events.size());
        run("wait 100");
        assertEquals(List.of("onLoad", "onPlay", "onEnd"), host.events);
    }

    @Test
    public void autoPlayFalseLeavesItPaused()
    {
        playAvc("set autoPlay false");
        run("wait 1000");
        assertEquals(List.of("onLoad"), host.events);
        assertEquals(0, position());
    }

    @Test
    public void mp4vFailsOnHardwareAndPlaysOnSoftwareWithoutError()
    {
        // No events by 600 ms, then load and play by 1100 ms with no onError: the failed hardware
        // try costs time but sends nothing.
        run("set src \"src/test/resources/mp4v.mp4\"", "surface available", "wait 600");
        assertEquals(List.of(), host.events);
        run("wait 500");
        assertEquals(List.of("onLoad", "onPlay"), host.events);
    }

    @Test
    public void fileThatIsNoMovieSendsOneErrorAfterSoftwareRetry() throws Exception
    {
        Path file = Files.createTempFile("text", ".mp4");
        Files.writeString(file, "no movie");
        run("set src \"" + file + "\"", "surface available", "wait 2000");
        // Expects exactly one error after both tries, with exactly this string.
        assertEquals(List.of("onError {what=1, extra=-1004}"), host.events);
    }

    @Test
    public void sameSourceAgainPreparesOnce()
    {
        playAvc();
        // Setting the same src again must not prepare again, so there is only one onLoad.
        run(AVC, "wait 1000");
        assertEquals(1, events("onLoad").size());
    }

    @Test
    public void seekMovesPositionWithBufferingEventsAndNegativeSeekChangesNothing()
    {
        playAvc();
        run("call seek [20000]", "wait 10");
        assertEquals(List.of("onLoad", "onPlay", "onBufferStart", "onBufferEnd"), host.events);
        // Checked about 10 ms after the seek. The next check expects 20020 because 10 more ms play
        // while the negative seek is ignored.
        assertEquals(20000, position(), 20);
        run("call seek [-5]", "wait 10");
        assertEquals(4, host.events.size());
        assertEquals(20020, position(), 20);
    }

    @Test
    public void pauseStopsThePositionAndPlayMovesItOn()
    {
        playAvc();
        run("call pause", "wait 100");
        int paused = position();
        run("wait 2000");
        assertEquals(paused, position());
        run("call play", "wait 2000");
        assertEquals(paused + 2000, position(), 20);
        assertEquals(List.of("onLoad", "onPlay", "onPause", "onPlay"), host.events);
    }

    @Test
    public void pauseAndPlayQueuedBehindStopKeepThePlayerThread() throws Exception
    {
        playAvc();
        // stop, pause and play are dispatched while this task sits in the player thread's queue,
        // and the latch is released only after them. The thread must still be alive after a stop
        // followed by pause and play.
        CountDownLatch busy = new CountDownLatch(1);
        new Handler(host.playerThread.getLooper()).post(() ->
        {
            try
            {
                busy.await();
            } catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        });
        run("call stop", "call pause", "call play");
        busy.countDown();
        run("wait 10");
        assertTrue(host.playerThread.isAlive());
    }

    @Test
    public void setSpeedTwoMovesThePositionTwiceAsFast()
    {
        playAvc();
        int from = position();
        run("call setSpeed [2]", "wait 1000");
        // At rate 2, 1000 ms of clock adds about 2000 ms of position.
        assertEquals(from + 2000, position(), 40);
    }

    @Test
    public void progressIsSentAtTheIntervalWithPositionAndDuration()
    {
        playAvc();
        run("set progressUpdateInterval 1000", "wait 2500");
        List<Integer> positions = events("onProgress").stream()
            .peek(e -> assertTrue(e.endsWith("duration=30000}")))
            .map(e -> Integer.parseInt(e.replaceAll(".*position=(\\d+).*", "$1")))
            .collect(Collectors.toList());
        // Three events within 2500 ms at a 1000 ms interval means the first comes within the first
        // 500 ms. The spacing is checked on the later two.
        assertEquals(3, positions.size());
        assertEquals(1000, positions.get(2) - positions.get(1), 20);
    }

    @Test
    public void destroyedSurfaceReleasesTheMediaPlayerAndANewOnePlaysTheSourceAgain()
    {
        playAvc();
        run("surface destroyed", "wait 10");
        // Duration 0 shows the media player is gone; the second onLoad shows the source is kept
        // for the new surface.
        assertEquals(0, host.view.getDuration());
        run("surface available", "wait 510");
        assertEquals(2, events("onLoad").size());
    }

    @Test
    public void detachHidesTheBarStopsPlaybackAndQuitsThePlayerThread() throws Exception
    {
        playAvc("set userControlView true", "set progressUpdateInterval 1000");
        run("detach");
        // Events sent during detach are cleared, so only later ones count: there must be no
        // progress in 2000 ms despite the 1000 ms interval.
        host.events.clear();
        run("wait 2000");
        assertEquals(List.of(), host.events);
        host.playerThread.join(5000);
        assertFalse(host.playerThread.isAlive());
        assertFalse(host.view.getController().isShowing());
        assertEquals(0, host.view.getDuration());
    }

    @Test
    public void barShowsPositionWhileEnabledAndControlVisibleFalseHidesIt()
    {
        playAvc("set userControlView true");
        run("wait 2500");
        InnerMediaController bar = host.view.getController();
        assertTrue(bar.isShowing());
        assertEquals(30000, bar.progressBar.getMax());
        // About 2510 ms has played, but the bar refreshes once a second, so its text may still
        // show 00:01.
        assertTrue(bar.timeText.getText().toString().matches("00:0[12] / 00:30"));
        run("set controlVisible false");
        assertFalse(bar.isShowing());
    }

    @Test
    public void disabledBarStaysHiddenAndIgnoresKeys()
    {
        playAvc("set userControlView false");
        // 22 is DPAD_RIGHT, 0 is ACTION_DOWN and 1 is ACTION_UP; a 10 s seek would put the
        // position past 1000.
        run("call play", "set controlVisible true", "call onLeftRightKey [22, 0, 0]",
            "call onLeftRightKey [22, 1, 0]", "wait 10");
        assertFalse(host.view.getController().isShowing());
        assertTrue(position() < 1000);
    }

    @Test
    public void keysSeekTenSecondsWithinZeroAndDurationAndOthersChangeNothing()
    {
        playAvc("set userControlView true");
        InnerMediaController bar = host.view.getController();
        int from = position();
        // The down only moves the pending position, so the bar shows from plus 10000 before any
        // seek.
        run("call onLeftRightKey [22, 0, 0]");
        assertEquals(from + 10000, bar.progressBar.getProgress());
        run("call onLeftRightKey [22, 1, 0]", "wait 10");
        assertEquals(from + 10010, position(), 10);
        // From about 10020, the first left gives 20 and the second gives -9980, held at 0. The up
        // seeks there, and 10 ms then play.
        run("call onLeftRightKey [21, 0, 0]", "call onLeftRightKey [21, 0, 0]",
            "call onLeftRightKey [21, 1, 0]", "wait 10");
        assertEquals(10, position(), 10);
        // 19 is DPAD_UP and is ignored. The four-element params are expected to be ignored too, so
        // only 10 ms more play, giving 20.
        run("call onLeftRightKey [19, 0, 0]", "call onLeftRightKey [19, 1, 0]",
            "call onLeftRightKey [22, 0, 0, 0]", "call onLeftRightKey [22, 1, 0, 0]", "wait 10");
        assertEquals(20, position(), 10);
    }

    @Test
    public void stylesChangeTheColoursThatTheyNameAndKeepTheRest()
    {
        InnerMediaController bar = host.view.getController();
        // These decimals exceed int range. The host keeps their low 32 bits, so they become
        // 0xFFFF0000, 0xFF0000FF and 0xFFFFFF00.
        run("set seekStyle {\"progressColor\": 4294901760}",
            "call createControllerStyle [{\"backgroundColor\": 4278190335}]",
            "set controlStyle {\"textColor\": 4294967040}");
        assertEquals(0xFFFF0000, bar.progressBar.getProgressTintList().getDefaultColor());
        assertEquals(0xFF0000FF, bar.progressBar.getProgressBackgroundTintList().getDefaultColor());
        assertEquals(0xFFFFFF00, bar.timeText.getCurrentTextColor());
        // No style named the bar's background, so the constructor's colour stays.
        assertEquals(0x99000000, ((ColorDrawable) bar.getBackground()).getColor());
    }
}
