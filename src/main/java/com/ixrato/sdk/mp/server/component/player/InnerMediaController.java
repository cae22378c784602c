package com.ixrato.sdk.mp.server.component.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mtt.hippy.common.HippyMap;

import java.util.Locale;

/**
 * The built-in control bar: a progress bar of position in duration, with the buffered part as
 * secondary progress, and the text "mm:ss / mm:ss". It is hidden until shown and refreshes every
 * second while shown. DPAD left and right from JS move a pending position that the key's release
 * seeks to.
 */
public class InnerMediaController extends InnerBaseMediaController
{
    private static final int SEEK_STEP = 10000;
    private static final long REFRESH_INTERVAL = 1000;

    final ProgressBar progressBar;
    final TextView timeText;
    /**
     * The position that the keys have chosen, shown until the seek completes; -1 while the bar
     * follows the player.
     */
    private int pendingPosition = -1;
    private final Runnable refresher = new Runnable()
    {
        @Override
        public void run()
        {
            refresh();
            postDelayed(this, REFRESH_INTERVAL);
        }
    };

    public InnerMediaController(Context context)
    {
        super(context);
        setBackgroundColor(0x99000000);
        LinearLayout row = new LinearLayout(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        row.addView(progressBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        row.addView(timeText);
        addView(row);
        setVisibility(GONE);
    }

    @Override
    public void show()
    {
        super.show();
        runOnUiThread(() ->
        {
            removeCallbacks(refresher);
            refresher.run();
        });
    }

    @Override
    public void hide()
    {
        super.hide();
        runOnUiThread(() -> removeCallbacks(refresher));
    }

    private void refresh()
    {
        int duration = mPlayer.getDuration();
        int position = shownPosition();
        progressBar.setMax(duration);
        progressBar.setProgress(position);
        progressBar.setSecondaryProgress(duration * mPlayer.getBufferPercentage() / 100);
        timeText.setText(format(position) + " / " + format(duration));
    }

    /**
     * The pending position while the keys have chosen one, else the player's.
     */
    private int shownPosition()
    {
        return pendingPosition >= 0 ? pendingPosition : mPlayer.getCurrentPosition();
    }

    private static String format(int millis)
    {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Each DPAD left or right down, where the player can seek that way, shows the bar and moves
     * the pending position by 10 s within 0..duration; the up seeks the player there. Other key
     * codes are ignored; repeated downs move on from the pending position.
     */
    public void onLeftRightKeyEventFromJs(int keyCode, int action, int repeatCount)
    {
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            return;
        }
        boolean forward = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        if (action == KeyEvent.ACTION_DOWN
            && (forward ? mPlayer.canSeekForward() : mPlayer.canSeekBackward()))
        {
            int to = shownPosition() + (forward ? SEEK_STEP : -SEEK_STEP);
            pendingPosition = Math.max(0, Math.min(to, mPlayer.getDuration()));
            show();
        } else if (action == KeyEvent.ACTION_UP && pendingPosition >= 0)
        {
            mPlayer.seekTo(pendingPosition);
        }
    }

    /**
     * The bar follows the player's position again.
     */
    @Override
    public void onSeekComplete()
    {
        runOnUiThread(() ->
        {
            pendingPosition = -1;
            if (isShowing())
            {
                refresh();
            }
        });
    }

    /**
     * Colours the played part and the track; a colour that the style leaves out stays.
     */
    public void setProgressbarStyle(ProgressStyle style)
    {
        if (style.progressColor != null)
        {
            progressBar.setProgressTintList(ColorStateList.valueOf(style.progressColor));
        }
        if (style.backgroundColor != null)
        {
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(style.backgroundColor));
        }
    }

    /**
     * backgroundColor colours the bar and textColor its text, as ARGB ints; a missing key keeps
     * the current colour.
     */
    public void setControlStyle(HippyMap style)
    {
        if (style.containsKey("backgroundColor"))
        {
            setBackgroundColor(style.getInt("backgroundColor"));
        }
        if (style.containsKey("textColor"))
        {
            timeText.setTextColor(style.getInt("textColor"));
        }
    }

    /**
     * The progress bar's colours, as ARGB ints; null where the style leaves one out.
     */
    public static final class ProgressStyle
    {
        final Integer progressColor;
        final Integer backgroundColor;

        private ProgressStyle(Integer progressColor, Integer backgroundColor)
        {
            this.progressColor = progressColor;
            this.backgroundColor = backgroundColor;
        }

        /**
         * Reads the seekStyle map {progressColor, backgroundColor}.
         */
        public static ProgressStyle parse(HippyMap style)
        {
            return new ProgressStyle(color(style, "progressColor"), color(style, "backgroundColor"));
        }

        private static Integer color(HippyMap style, String key)
        {
            return style.containsKey(key) ? style.getInt(key) : null;
        }
    }
}
