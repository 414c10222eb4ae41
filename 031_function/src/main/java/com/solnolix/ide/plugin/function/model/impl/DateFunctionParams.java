/*
 * Overrides the group name, so init reads keys prefixed "date" instead.
 */
package com.solnolix.ide.plugin.function.model.impl;

public class DateFunctionParams extends DefaultFunctionParams
{
    @Override
    public String getGroupName()
    {
        return "date";
    }
}
