/*
 * Stand-in for the Hippy framework (the host program): the JS module that carries a view's events
 * to the page. The host supplies the implementation.
 */
package com.tencent.mtt.hippy.modules.javascriptmodules;

public interface EventDispatcher extends HippyJavaScriptModule
{
    void receiveUIComponentEvent(int id, String name, Object params);
}
