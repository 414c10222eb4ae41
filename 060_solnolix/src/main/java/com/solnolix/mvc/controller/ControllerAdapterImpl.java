package com.solnolix.mvc.controller;

import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.view.View;
import com.solnolix.util.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Default controller adapter. Its public methods annotated with {@link ViewAction}
 * (<code>boolean m(Controller, Object source, String name)</code>) handle the commands of that
 * name, and those annotated with {@link ConvertForStorage}
 * (<code>Object m(Controller, String name, Object value)</code>) convert the values entered in the
 * component of that name before they are stored.
 */
public class ControllerAdapterImpl implements ControllerAdapter {
    /**
     * Views this adapter added components to or registered with; weak, so a freed view goes away.
     */
    private final Set<View> _views = Collections.newSetFromMap(new WeakHashMap<>());

    private Map<String, Method> _viewActions;
    private Map<String, Method> _converters;

    /**
     * Returned by {@link #call} when the method cannot be called with the given arguments.
     */
    private static final Object NOT_CALLED = new Object();

    /**
     * {@inheritDoc}
     */
    public Object addComponent(final View view, final Object component) {
        return addComponent(view, component, 0L);
    }

    /**
     * {@inheritDoc}
     */
    public Object addComponent(final View view, final Object component, final long behavior) {
        if (view == null || component == null)
            return component;

        _views.add(view);
        view.addComponent(component, this, behavior);

        return component;
    }

    /**
     * {@inheritDoc}
     */
    public void addControllerAdapters(final View view) {
        if (view == null)
            return;

        _views.add(view);
        view.registerControllerAdapter(this);
    }

    /**
     * {@inheritDoc}
     */
    public Object convertForStorage(final Controller controller, final String name, final Object value) {
        return value;
    }

    /**
     * Releases what the adapter holds when its view goes away.
     */
    public void free() {
        _views.clear();
    }

    /**
     * @return the attributes of the adapter's model; empty when it has none
     */
    public Map<String, Model.Attribute> getAttributes() {
        final Model model = getModel();

        return model != null ? model.getAttributes() : Collections.<String, Model.Attribute>emptyMap();
    }

    /**
     * {@inheritDoc}
     */
    public Model getModel() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Object handleConvertForStorage(final Controller controller, final String name, final Object value) {
        final Method method = converters().get(name);
        Object result = value;

        if (method != null)
            result = call(method, controller, name, value);

        return convertForStorage(controller, name, result == NOT_CALLED ? value : result);
    }

    /**
     * {@inheritDoc}
     */
    public boolean handleViewAction(final Controller controller, final Object source, final String name) {
        final Method method = viewActions().get(name);

        if (method != null) {
            final Object result = call(method, controller, source, name);

            if (result != NOT_CALLED && (!(result instanceof Boolean) || (Boolean) result))
                return true;
        }

        return viewAction(controller, source, name);
    }

    /**
     * @return true when the adapter's model has changes not saved yet
     */
    public boolean isDirty() {
        final Model model = getModel();

        return model != null && model.isDirty();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isInitializing() {
        for (View view : new ArrayList<>(_views)) {
            if (view != null && view.getController() != null && view.getController().isInitializing())
                return true;
        }

        return false;
    }

    /**
     * Shows the current value of the named attribute again in the controller's view. Subclasses
     * that rebuild their model first override it, often as the {@link ViewAction} of that name.
     *
     * @return true
     */
    public boolean populate(final Controller controller, final Object source, final String name) {
        if (controller != null)
            controller.display(name);

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void removeComponent(final View view, final Object component) {
        if (view != null && component != null)
            view.removeComponent(component);
    }

    /**
     * {@inheritDoc}
     */
    public void removeControllerAdapters(final View view) {
        if (view == null)
            return;

        view.unRegisterControllerAdapter(this);
        _views.remove(view);
    }

    /**
     * Renames the commands and conversions of this adapter, so it serves components whose names
     * carry the same suffix as the model attributes renamed by ModelImpl.replaceAttrNames.
     *
     * @param str      text added to every name
     * @param names    names handled specially: a name mapped to null keeps its name, a name mapped
     *                 to a text gets that text as its new name; may be null
     * @param asSuffix true to append the text, false to put it in front
     */
    public void replaceAttrNames(final String str, final Map<String, String> names, final boolean asSuffix) {
        _viewActions = rename(viewActions(), str, names, asSuffix);
        _converters = rename(converters(), str, names, asSuffix);
    }

    /**
     * {@inheritDoc}
     */
    public boolean viewAction(final Controller controller, final Object source, final String name) {
        return false;
    }

    private Object call(final Method method, final Object... args) {
        try {
            return method.invoke(this, args);
        } catch (InvocationTargetException ex) {
            final Throwable cause = ex.getCause();

            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;

            throw new IllegalStateException(cause);
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            Logger.log(3, this, "Cannot call " + method, ex);

            return NOT_CALLED;
        }
    }

    private synchronized Map<String, Method> converters() {
        if (_converters == null)
            collect();

        return _converters;
    }

    private synchronized Map<String, Method> viewActions() {
        if (_viewActions == null)
            collect();

        return _viewActions;
    }

    /**
     * Collects the annotated methods of this class and its superclasses; a subclass method wins
     * over a superclass method of the same name.
     */
    private void collect() {
        final Map<String, Method> viewActions = new HashMap<>();
        final Map<String, Method> converters = new HashMap<>();

        for (Class<?> cls = getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                if (method.isBridge() || method.isSynthetic())
                    continue;

                final ViewAction viewAction = method.getAnnotation(ViewAction.class);
                final ConvertForStorage converter = method.getAnnotation(ConvertForStorage.class);

                if (viewAction != null && method.getParameterCount() == 3 && method.trySetAccessible())
                    viewActions.putIfAbsent(viewAction.name(), method);

                if (converter != null && method.getParameterCount() == 3 && method.trySetAccessible())
                    converters.putIfAbsent(converter.name(), method);
            }
        }

        if (_viewActions == null)
            _viewActions = viewActions;
        if (_converters == null)
            _converters = converters;
    }

    private static Map<String, Method> rename(final Map<String, Method> methods, final String str,
                                              final Map<String, String> names, final boolean asSuffix) {
        final Map<String, Method> renamed = new HashMap<>();

        for (Map.Entry<String, Method> entry : methods.entrySet()) {
            final String name = entry.getKey();
            String newName;

            if (names != null && names.containsKey(name))
                newName = names.get(name) != null ? names.get(name) : name;
            else if (str == null)
                newName = name;
            else
                newName = asSuffix ? name + str : str + name;

            renamed.put(newName, entry.getValue());
        }

        return renamed;
    }
}
