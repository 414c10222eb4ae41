package com.solnolix.mvc.controller;

import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.view.View;

/**
 * Handles the commands of view components, with its {@link ViewAction} methods and
 * {@link #viewAction}, and converts the values users enter, with its {@link ConvertForStorage}
 * methods and {@link #convertForStorage}.
 */
public interface ControllerAdapter {
    /**
     * Adds a component to the view, with this adapter asked first about its commands.
     *
     * @return the component
     */
    Object addComponent(View view, Object component);

    /**
     * Adds a component to the view with behavior flags (see {@link Behavior}).
     *
     * @return the component
     */
    Object addComponent(View view, Object component, long behavior);

    /**
     * Registers this adapter with the view.
     */
    void addControllerAdapters(View view);

    /**
     * Default conversion of a value the user entered; returns it unchanged unless overridden.
     */
    Object convertForStorage(Controller controller, String name, Object value);

    /**
     * @return the adapter's model, or null
     */
    Model getModel();

    /**
     * Converts a value the user entered in the named component: first the {@link ConvertForStorage}
     * method of that name, if any, then {@link #convertForStorage}.
     */
    Object handleConvertForStorage(Controller controller, String name, Object value);

    /**
     * Fires the named command: the {@link ViewAction} method of that name, if any; when there is
     * none or it returns false, {@link #viewAction}.
     *
     * @return true when handled
     */
    boolean handleViewAction(Controller controller, Object source, String name);

    /**
     * @return true while a controller of a view this adapter works with is initializing
     */
    boolean isInitializing();

    /**
     * Removes a component from the view.
     */
    void removeComponent(View view, Object component);

    /**
     * Removes this adapter from the view.
     */
    void removeControllerAdapters(View view);

    /**
     * Default handling of a command without a {@link ViewAction} method; returns false unless
     * overridden.
     *
     * @return true when handled
     */
    boolean viewAction(Controller controller, Object source, String name);
}
