/*
 * Stand-in for the Hippy framework (the host program): marks a controller's setter for the JS
 * prop of the given name; the host finds it by reflection.
 */
package com.tencent.mtt.hippy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HippyControllerProps
{
    String name();
}
