package com.solnolix.etl.sql.connection;

import com.solnolix.etl.common.Alias;
import com.solnolix.util.TypedKeyValue;

import java.sql.Connection;
import java.util.Properties;

/**
 * A callback that changes nothing; subclasses override what they need.
 */
public abstract class BaseConnectionCallback implements ConnectionCallback {
    /**
     * @return the alias and properties unchanged, and false.
     */
    @Override
    public TypedKeyValue<TypedKeyValue<Properties, Alias>, Boolean> before(final Alias alias,
                                                                           final Properties properties)
            throws Exception {
        return new TypedKeyValue<TypedKeyValue<Properties, Alias>, Boolean>(
                new TypedKeyValue<Properties, Alias>(properties, alias), false);
    }

    /**
     * @return false.
     */
    @Override
    public boolean after(final Connection connection, final Alias alias, final Properties properties)
            throws Exception {
        return false;
    }
}
