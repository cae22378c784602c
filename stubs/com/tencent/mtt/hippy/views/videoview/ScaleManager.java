/*
 * Stand-in for the Hippy framework's video view helpers (the host program): the matrix that
 * fits a video of one size into a view of another.
 */
package com.tencent.mtt.hippy.views.videoview;

import android.graphics.Matrix;
import android.graphics.RectF;

public class ScaleManager
{
    private final Size viewSize;
    private final Size videoSize;

    public ScaleManager(Size viewSize, Size videoSize)
    {
        this.viewSize = viewSize;
        this.videoSize = videoSize;
    }

    /**
     * FIT_XY maps the video's rectangle onto the view's, each axis scaled on its own.
     */
    public Matrix getScaleMatrix(ScalableType type)
    {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, videoSize.getWidth(), videoSize.getHeight()),
            new RectF(0, 0, viewSize.getWidth(), viewSize.getHeight()), Matrix.ScaleToFit.FILL);
        return matrix;
    }
}
