package com.solnolix.mvc.view;

import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapter;

import java.util.List;

/**
 * A set of named UI components and the controller adapters that handle their commands. The view
 * shows the values its controller reports under a name in every component of that name, and
 * passes the user's changes and commands on to the controller.
 */
public interface View {
    /**
     * Adds a component whose commands go to all registered controller adapters.
     *
     * @return the adapter binding the component
     */
    ComponentAdapter addComponent(Object component);

    /**
     * Adds a component.
     *
     * @param component the component; its name binds it
     * @param owner     the controller adapter asked first about the component's commands and
     *                  changes, may be null
     * @param behavior  behavior flags (see {@link com.solnolix.mvc.controller.Behavior})
     * @return the adapter binding the component
     */
    ComponentAdapter addComponent(Object component, ControllerAdapter owner, long behavior);

    /**
     * Reports a command (or a change) of a component to the controller adapters.
     *
     * @param adapter adapter of the component
     * @param name    command name, usually the component name
     */
    void actionOccured(ComponentAdapter adapter, String name);

    /**
     * Shows the value in every component with the given name.
     */
    void display(String name, Object value);

    /**
     * @return the behavior flags the component is being added with (0 when not added)
     */
    long getBehavior(Object component);

    /**
     * @return the adapter of the first component with the given name, or null
     */
    ComponentAdapter getComponent(String name);

    /**
     * @return the controller, or null before one is set
     */
    Controller getController();

    /**
     * @return the registered controller adapters, in registration order
     */
    List<ControllerAdapter> getControllerAdapters();

    /**
     * Registers a controller adapter for the commands of the view's components.
     */
    void registerControllerAdapter(ControllerAdapter adapter);

    /**
     * Removes a component added before; its adapter is detached.
     */
    void removeComponent(Object component);

    /**
     * Sets the controller; called by {@link Controller#setMasterView(View)}.
     */
    void setController(Controller controller);

    /**
     * Removes a registered controller adapter.
     */
    void unRegisterControllerAdapter(ControllerAdapter adapter);

    /**
     * Reports a value the user entered in a component: the controller adapter that added the
     * component (or, without one, every registered adapter) may convert it, then it is stored in
     * the model attributes named like the component.
     *
     * @param adapter adapter of the component
     * @param value   the component's value
     */
    void valueChanged(ComponentAdapter adapter, Object value);
}
