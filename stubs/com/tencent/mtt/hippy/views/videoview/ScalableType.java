/*
 * Stand-in for the Hippy framework's video view helpers (the host program): how a video is fitted
 * into its view. Only the type that is used is here.
 */
package com.tencent.mtt.hippy.views.videoview;

public enum ScalableType
{
    /**
     * Stretches the video to the view's width and height.
     */
    FIT_XY
}
