package com.solnolix.mvc.controller;

import com.solnolix.mvc.view.View;

/**
 * A view, a controller and a model made for one dialog or panel: components are added, then
 * init shows the model in them, and free releases everything.
 */
public interface ControllerBundle {
    /**
     * Adds a component through the bundle's controller adapter.
     *
     * @return the component
     */
    Object addComponent(Object component);

    /**
     * Adds a component with behavior flags (see {@link Behavior}).
     *
     * @return the component
     */
    Object addComponent(Object component, long behavior);

    /**
     * Detaches all components and stops listening to the model.
     */
    void free();

    /**
     * @return the bundle's view
     */
    View getView();

    /**
     * Shows the model's attribute values in the components added so far.
     */
    void init();

    /**
     * Sets the controller adapter that handles the components' commands and registers it with
     * the view.
     */
    void setControllerAdapter(ControllerAdapter adapter);
}
