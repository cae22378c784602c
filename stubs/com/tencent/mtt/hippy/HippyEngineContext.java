/*
 * Stand-in for the Hippy framework (the host program): the engine of one instance, reduced to
 * the module manager that views reach through it.
 */
package com.tencent.mtt.hippy;

import com.tencent.mtt.hippy.modules.HippyModuleManager;

public interface HippyEngineContext
{
    HippyModuleManager getModuleManager();
}
