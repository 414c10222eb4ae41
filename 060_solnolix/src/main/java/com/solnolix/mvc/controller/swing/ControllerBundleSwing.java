/*
 * Builds a Swing view and a default controller around one model and wires them in the constructor:
 * the model becomes the controller's master model, the view its master view, and then the adapter
 * is registered with the view. Components are added through the adapter when one is set, otherwise
 * straight to the view. init shows the model's values through the controller, and free releases
 * the view first and then the controller.
 */
package com.solnolix.mvc.controller.swing;

import com.solnolix.mvc.controller.ControllerAdapter;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.ControllerImpl;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingViewImpl;

/**
 * Controller bundle over a Swing view.
 */
public class ControllerBundleSwing implements ControllerBundle {
    private final SwingViewImpl _view = new SwingViewImpl();
    private final ControllerImpl _controller = new ControllerImpl();
    private final Model _model;
    private ControllerAdapter _controllerAdapter;

    /**
     * Creates a bundle without a controller adapter; set one with setControllerAdapter.
     *
     * @param model the master model
     */
    public ControllerBundleSwing(final Model model) {
        this(null, model);
    }

    /**
     * @param controllerAdapter adapter handling the components' commands, may be null
     * @param model             the master model
     */
    public ControllerBundleSwing(final ControllerAdapter controllerAdapter, final Model model) {
        _model = model;
        _controller.setMasterModel(model);
        // The view must be set before setControllerAdapter, which registers the adapter with this
        // view.
        _controller.setMasterView(_view);

        setControllerAdapter(controllerAdapter);
    }

    /**
     * {@inheritDoc}
     */
    public Object addComponent(final Object component) {
        return addComponent(component, 0L);
    }

    /**
     * {@inheritDoc}
     */
    public Object addComponent(final Object component, final long behavior) {
        // With an adapter, the adapter adds the component and decides what is returned.
        if (_controllerAdapter != null)
            return _controllerAdapter.addComponent(_view, component, behavior);

        // Without an adapter the component is added with null as the second argument and returned
        // unchanged.
        _view.addComponent(component, null, behavior);

        return component;
    }

    /**
     * {@inheritDoc}
     */
    public void free() {
        _view.free();
        _controller.free();
    }

    /**
     * {@inheritDoc}
     */
    public View getView() {
        return _view;
    }

    /**
     * {@inheritDoc}
     */
    public void init() {
        // The adapter is passed on, but the controller registers it only if the view does not
        // already hold it.
        _controller.init(_model, _controllerAdapter);
    }

    /**
     * {@inheritDoc}
     */
    public void setControllerAdapter(final ControllerAdapter controllerAdapter) {
        _controllerAdapter = controllerAdapter;

        // The contains check keeps an adapter set more than once from being registered twice.
        if (controllerAdapter != null && !_view.getControllerAdapters().contains(controllerAdapter))
            _view.registerControllerAdapter(controllerAdapter);
    }
}
