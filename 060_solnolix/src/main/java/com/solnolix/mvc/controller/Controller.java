package com.solnolix.mvc.controller;

import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.view.View;

import java.util.List;

/**
 * Ties models to a view: attribute changes of the master model and of every registered model are
 * shown in the view's components of the same name, and values the user enters are stored in the
 * models that have an attribute of the component's name.
 */
public interface Controller {
    /**
     * Shows the current value of the named attribute (from the first model that has it) in the
     * view's components of that name.
     */
    void display(String name);

    /**
     * @return the master model
     */
    Model getMasterModel();

    /**
     * @return the master view
     */
    View getMasterView();

    /**
     * Shows all attributes of the model in the view; the controller is initializing meanwhile.
     *
     * @param model   the model, the master model when null
     * @param adapter controller adapter of the model; registered with the view if it is not yet
     */
    void init(Model model, ControllerAdapter adapter);

    /**
     * @return true while model values are being shown by init or registerModel, so adapters can
     * tell them from the user's input
     */
    boolean isInitializing();

    /**
     * Registers a model besides the master model and shows its attributes in the view.
     */
    void registerModel(Model model);

    /**
     * Sets the master model.
     */
    void setMasterModel(Model model);

    /**
     * Sets the master view and makes this controller the view's controller.
     */
    void setMasterView(View view);

    /**
     * Removes a model registered before.
     */
    void unRegisterModel(Model model);

    /**
     * Stores a value the user entered: each given adapter may convert it first (see
     * {@link ControllerAdapter#handleConvertForStorage}), then it is written to every model that
     * has the attribute (a key/value pair as its key unless the attribute's type takes it).
     *
     * @param name     attribute (component) name
     * @param value    the value
     * @param adapters the adapters to ask, in order
     */
    void valueChanged(String name, Object value, List<ControllerAdapter> adapters);

    /**
     * Fires a command: the adapters are asked in order until one handles it.
     *
     * @return true when an adapter handled it
     */
    boolean viewAction(String name, Object source, List<ControllerAdapter> adapters);
}
