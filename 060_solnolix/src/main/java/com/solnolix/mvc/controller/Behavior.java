package com.solnolix.mvc.controller;

/**
 * Behavior flags of a component bound to a view. They are given to addComponent, or supplied by
 * the component itself when it implements this interface (a negative value counts as none).
 */
public interface Behavior {
    /**
     * A text field stores its value while the user types (a formatted field as soon as its text
     * parses), not only when it loses the focus or a command is fired.
     */
    long UPDATE_AS_TYPED = 2L;

    /**
     * A table adapter listens to selection changes and fires the command named like the table.
     */
    long LISTEN_SELECTION = 16L;

    /**
     * @return the behavior flags of this component
     */
    int getBehavior();
}
