/*
 * Exposes a message object together with its unique id and a filter string.
 */
package com.solnolix.io;

public interface ProducerPackage {
    Object getMessage();

    String getUniqueId();

    String getFilter();
}
