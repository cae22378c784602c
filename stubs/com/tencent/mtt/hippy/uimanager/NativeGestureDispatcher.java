/*
 * Stand-in for the Hippy framework (the host program): the touch-event bridge of a view. Nothing
 * here calls into it, so it has no members.
 */
package com.tencent.mtt.hippy.uimanager;

public class NativeGestureDispatcher
{
}
