/*
 * Describes one stream: its row limit, filter and name, plus setters for target, CRUD action and
 * listener firing.
 */
package com.solnolix.io;

public interface StreamingPackage {
    int getMaxRows();

    boolean hasDestination();

    String getFilter();

    void setCrudAction(String crudAction);

    void setTarget(String name);

    String getName();

    boolean isFireListeners();

    void setFireListeners(boolean fireListeners);
}
