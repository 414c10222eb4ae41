/*
 * Reads and replaces the two sides of export-list entries written as "source->destination",
 * splitting on the arrow; null or empty input comes back unchanged.
 */
package com.solnolix.ide.plugin.etlexportimport.util;

import com.solnolix.util.Utils;

public final class EtlExportImportUtil
{
    public static String getDbObjectName(String value)
    {
        if (Utils.isNothing(value))
            return value;

        // "ORDERS->COPY" gives ORDERS; a value with no arrow comes back whole.
        String[] parts = value.split(Utils.str2Regexp("->"));

        return parts[0];
    }

    //table->objectName
    public static String getDestinationName(String value)
    {
        if (Utils.isNothing(value))
            return value;

        String[] parts = value.split(Utils.str2Regexp("->"));
        // Only one arrow gives a destination; "ORDERS" or "A->B->C" give null.
        if (parts.length == 2)
            return parts[1];
        else
            return null;
    }

    public static String setDestinationName(String value, String name)
    {
        if (Utils.isNothing(value))
            return value;

        String[] parts = value.split(Utils.str2Regexp("->"));
        // An empty name drops the destination: ("ORDERS->X", "") gives ORDERS, and ("ORDERS", "Y")
        // gives ORDERS->Y.
        if (Utils.isNothing(name))
            return parts[0];
        else
            return parts[0] + "->" + name;
    }
}
