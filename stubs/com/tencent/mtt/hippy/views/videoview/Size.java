/*
 * Stand-in for the Hippy framework's video view helpers (the host program): a width and height.
 */
package com.tencent.mtt.hippy.views.videoview;

public class Size
{
    private final int width;
    private final int height;

    public Size(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
