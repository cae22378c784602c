/*
 * Stand-in for the Hippy framework (the host program): the list that carries a JS call's
 * arguments.
 */
package com.tencent.mtt.hippy.common;

import java.util.ArrayList;
import java.util.List;

public class HippyArray
{
    private final List<Object> values = new ArrayList<>();

    public void pushObject(Object value)
    {
        values.add(value);
    }

    public int size()
    {
        return values.size();
    }

    public int getInt(int index)
    {
        return ((Number) values.get(index)).intValue();
    }

    public double getDouble(int index)
    {
        return ((Number) values.get(index)).doubleValue();
    }

    public HippyMap getMap(int index)
    {
        return (HippyMap) values.get(index);
    }
}
