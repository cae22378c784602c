/*
 * Stand-in for the Hippy framework (the host program): what Hippy asks of each of its views.
 */
package com.tencent.mtt.hippy.uimanager;

public interface HippyViewBase
{
    void setGestureDispatcher(NativeGestureDispatcher gestureDispatcher);

    NativeGestureDispatcher getGestureDispatcher();
}
