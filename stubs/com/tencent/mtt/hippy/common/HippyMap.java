/*
 * Stand-in for the Hippy framework (the host program): the string-keyed map that crosses between
 * JS and Java, kept in insertion order.
 */
package com.tencent.mtt.hippy.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class HippyMap
{
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void pushInt(String key, int value)
    {
        values.put(key, value);
    }

    public boolean containsKey(String key)
    {
        return values.containsKey(key);
    }

    public int getInt(String key)
    {
        return ((Number) values.get(key)).intValue();
    }

    @Override
    public String toString()
    {
        return values.toString();
    }
}
