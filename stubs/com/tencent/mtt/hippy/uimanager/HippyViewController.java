/*
 * Stand-in for the Hippy framework (the host program): the base of a component's controller. The
 * host creates views through createViewImpl, sets props through the @HippyControllerProps setters
 * and sends JS calls to dispatchFunction.
 */
package com.tencent.mtt.hippy.uimanager;

import android.content.Context;
import android.view.View;

import com.tencent.mtt.hippy.common.HippyArray;

public abstract class HippyViewController<T extends View & HippyViewBase>
{
    protected abstract View createViewImpl(Context context);

    public void dispatchFunction(T view, String functionName, HippyArray params)
    {
    }
}
