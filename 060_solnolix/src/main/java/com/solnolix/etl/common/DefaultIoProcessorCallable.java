package com.solnolix.etl.common;

/**
 * The {@link IoProcessorCallable.DefaultIoProcessorCallable} for a connection and the name of a
 * resource.
 */
public class DefaultIoProcessorCallable extends IoProcessorCallable.DefaultIoProcessorCallable {
    /**
     * Creates a callable for the resource (file, object) of the name.
     */
    public DefaultIoProcessorCallable(final Alias alias, final String name) {
        super(alias, name);
    }
}
