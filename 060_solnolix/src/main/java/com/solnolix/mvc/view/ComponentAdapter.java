package com.solnolix.mvc.view;

/**
 * Binds one UI component to a view: it shows model values in the component and reports the
 * user's changes and commands, both under the component's name.
 */
public interface ComponentAdapter {
    /**
     * Stops listening to the component; called when the component leaves the view.
     */
    void dettach();

    /**
     * Shows a value in the component.
     *
     * @param value the value of the model attribute named like the component
     */
    void display(Object value);

    /**
     * @return the component
     */
    Object getComponent();

    /**
     * @return the component name: the model attribute it shows, or the command it fires
     */
    String getName();
}
