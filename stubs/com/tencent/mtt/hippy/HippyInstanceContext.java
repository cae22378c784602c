/*
 * Stand-in for the Hippy framework (the host program, not served by any registry): the context
 * that Hippy hands to the views of one instance, holding that instance's engine context.
 */
package com.tencent.mtt.hippy;

import android.content.Context;
import android.content.ContextWrapper;

public class HippyInstanceContext extends ContextWrapper
{
    private final HippyEngineContext engineContext;

    public HippyInstanceContext(Context base, HippyEngineContext engineContext)
    {
        super(base);
        this.engineContext = engineContext;
    }

    public HippyEngineContext getEngineContext()
    {
        return engineContext;
    }
}
