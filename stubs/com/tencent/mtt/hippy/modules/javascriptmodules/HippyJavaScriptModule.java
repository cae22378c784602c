/*
 * Stand-in for the Hippy framework (the host program): the mark of a module that JS implements.
 */
package com.tencent.mtt.hippy.modules.javascriptmodules;

public interface HippyJavaScriptModule
{
}
