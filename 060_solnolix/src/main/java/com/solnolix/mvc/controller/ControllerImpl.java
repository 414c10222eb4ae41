/*
 * Connects one master view to a master model and to any number of registered models, carrying
 * values both ways. Model changes arrive in propertyChange and are shown in the view's component
 * of the same name. User edits arrive in valueChanged, pass through each adapter's conversion in
 * turn and are stored in every model that has the attribute. Commands go to the adapters in order
 * until one handles them. display, init and propertyChange do nothing until setMasterView has
 * given the controller a view.
 */
package com.solnolix.mvc.controller;

import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.view.View;
import com.solnolix.util.KeyValue;
import com.solnolix.util.log.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Default controller. It listens to the master model and the registered models and shows every
 * attribute change in the master view's components of the same name.
 */
public class ControllerImpl implements Controller, PropertyChangeListener {
    private Model _masterModel;
    private View _masterView;
    /**
     * Registered models other than the master; setMasterModel removes the new master from this
     * list, and registerModel refuses the current master.
     */
    private final List<Model> _models = new CopyOnWriteArrayList<>();
    /**
     * A depth counter rather than a flag, so nested show calls leave isInitializing true until the
     * outermost one ends.
     */
    private int _initializing;

    /**
     * Events already shown: a sub-model's event may come once directly and once through its
     * master model.
     */
    private final Set<PropertyChangeEvent> _shown = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * {@inheritDoc}
     */
    public void display(final String name) {
        if (_masterView == null || name == null)
            return;

        // The first model that has the attribute wins. Registering A and then B, where both have
        // "name", shows B's value, and the master's only when neither has it.
        for (Model model : models()) {
            if (model.attributeExists(name)) {
                show(model, name);
                return;
            }
        }
    }

    /**
     * Stops listening to all models.
     */
    public void free() {
        for (Model model : _models)
            model.removePropertyChangeListener(this);

        _models.clear();

        if (_masterModel != null)
            _masterModel.removePropertyChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public Model getMasterModel() {
        return _masterModel;
    }

    /**
     * {@inheritDoc}
     */
    public View getMasterView() {
        return _masterView;
    }

    /**
     * {@inheritDoc}
     */
    public void init(final Model model, final ControllerAdapter adapter) {
        // The contains check keeps repeated init calls from registering the same adapter twice; a
        // null model falls back to the master model.
        if (_masterView != null && adapter != null && !_masterView.getControllerAdapters().contains(adapter))
            _masterView.registerControllerAdapter(adapter);

        showAll(model != null ? model : _masterModel);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isInitializing() {
        return _initializing > 0;
    }

    /**
     * Shows a changed attribute in the view.
     */
    public void propertyChange(final PropertyChangeEvent event) {
        if (_masterView == null || event.getPropertyName() == null)
            return;

        // A sub-model's event forwarded by its master is the same event object, so the second
        // delivery fails to add and is skipped. The weak map drops entries once events are no
        // longer referenced, and the lock guards the set, which is not synchronized itself.
        synchronized (_shown) {
            if (!_shown.add(event))
                return;
        }

        // Shows the value carried by the event instead of reading the model again.
        _masterView.display(event.getPropertyName(), event.getNewValue());
    }

    /**
     * {@inheritDoc}
     */
    public void registerModel(final Model model) {
        if (model == null || model == _masterModel || _models.contains(model))
            return;

        _models.add(model);
        model.addPropertyChangeListener(this);

        // Shows the new model's values at once, over values from models registered earlier.
        showAll(model);
    }

    /**
     * {@inheritDoc}
     */
    public void setMasterModel(final Model model) {
        if (_masterModel != null)
            _masterModel.removePropertyChangeListener(this);

        _masterModel = model;

        if (model != null) {
            // Keeps the master out of the registered list so it is not both listened to and
            // searched twice.
            _models.remove(model);
            model.addPropertyChangeListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setMasterView(final View view) {
        _masterView = view;

        if (view != null)
            view.setController(this);
    }

    /**
     * {@inheritDoc}
     */
    public void unRegisterModel(final Model model) {
        if (model != null && _models.remove(model))
            model.removePropertyChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public void valueChanged(final String name, final Object value, final List<ControllerAdapter> adapters) {
        // Each adapter converts the previous adapter's output, so the adapter order matters.
        Object converted = value;

        try {
            if (adapters != null) {
                for (ControllerAdapter adapter : adapters)
                    converted = adapter.handleConvertForStorage(this, name, converted);
            }

            for (Model model : models()) {
                if (!model.attributeExists(name))
                    continue;

                final Model.Attribute attribute = model.getAttribute(name);
                Object stored = converted;

                // a selected key/value pair is stored as its key unless the attribute takes pairs
                if (stored instanceof KeyValue && (attribute == null || attribute.getType() == null
                        || !attribute.getType().isInstance(stored)))
                    stored = ((KeyValue<?, ?>) stored).getKey();

                // Unlike display, the value is stored in every model with the attribute, not just
                // the first.
                model.populate(name, stored);
            }
        } catch (RuntimeException ex) {
            // A failure in an adapter or a model stops storing in the models not yet reached.
            Logger.log(3, this, "Cannot store the value of " + name, ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean viewAction(final String name, final Object source, final List<ControllerAdapter> adapters) {
        if (adapters == null)
            return false;

        for (ControllerAdapter adapter : adapters) {
            try {
                if (adapter.handleViewAction(this, source, name))
                    return true;
            } catch (RuntimeException ex) {
                Logger.log(3, adapter, "Command " + name + " failed", ex);
                // A failing adapter counts as having handled the command, so later adapters never
                // see it.
                return true;
            }
        }

        return false;
    }

    /**
     * @return the registered models, the most recent first, then the master model
     */
    private List<Model> models() {
        // Works on a copy so that reversing leaves the registration order in _models intact.
        final List<Model> models = new ArrayList<>(_models);

        Collections.reverse(models);

        if (_masterModel != null)
            models.add(_masterModel);

        return models;
    }

    private void show(final Model model, final String name) {
        _initializing++;

        try {
            _masterView.display(name, model.access(name));
        } catch (RuntimeException ex) {
            Logger.log(2, this, "Cannot show " + name, ex);
        } finally {
            _initializing--;
        }
    }

    /**
     * Shows every attribute of the model that has a component in the view.
     */
    private void showAll(final Model model) {
        if (model == null || _masterView == null)
            return;

        // Iterates over a copy of the names so the model's map may change while values are shown;
        // only names with a component in the view are shown.
        for (String name : new ArrayList<>(model.getAttributes().keySet())) {
            if (_masterView.getComponent(name) != null)
                show(model, name);
        }
    }
}
