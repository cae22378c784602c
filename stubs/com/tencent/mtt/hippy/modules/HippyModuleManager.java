/*
 * Stand-in for the Hippy framework (the host program): hands out the JavaScript modules that the
 * host registered, such as its EventDispatcher.
 */
package com.tencent.mtt.hippy.modules;

import com.tencent.mtt.hippy.modules.javascriptmodules.HippyJavaScriptModule;

public class HippyModuleManager
{
    private final HippyJavaScriptModule[] modules;

    public HippyModuleManager(HippyJavaScriptModule... modules)
    {
        this.modules = modules;
    }

    /**
     * The first registered module of the given type, or null.
     */
    public <T extends HippyJavaScriptModule> T getJavaScriptModule(Class<T> type)
    {
        for (HippyJavaScriptModule module : modules)
        {
            if (type.isInstance(module))
            {
                return type.cast(module);
            }
        }
        return null;
    }
}
