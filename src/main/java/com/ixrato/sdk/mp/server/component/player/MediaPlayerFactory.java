package com.ixrato.sdk.mp.server.component.player;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Makes the media player for one prepare.
 */
public class MediaPlayerFactory
{
    /**
     * A new IjkMediaPlayer on hardware (mediacodec = 1) or software (0) decoding. The URL does
     * not change the choice.
     */
    public static IMediaPlayer create(boolean hardwareDecode, String url)
    {
        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", hardwareDecode ? 1 : 0);
        return player;
    }
}
