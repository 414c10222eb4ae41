package com.solnolix.mvc.model;

import com.solnolix.util.KeyValue;
import com.solnolix.util.Null;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Default model. On creation it collects the attributes of its class from the public methods
 * annotated with {@link Getter}, {@link Setter}, {@link Reader} and {@link Writer}; more can be
 * added with {@link #addAttribute(String, Class, String, String)}, and setting the value of an
 * unknown name creates a plain attribute. Values live in the attributes unless the accessor
 * methods keep them elsewhere.
 */
public class ModelImpl implements Model, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Attribute templates by annotated class: name, then getter, setter, reader, writer method
     * names, and the attribute type.
     */
    private static final Map<Class<?>, List<Object[]>> TEMPLATES = new ConcurrentHashMap<>();

    /**
     * Accessor methods by class, method name and argument count.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    /**
     * The attributes by (current) name.
     */
    protected Map<String, Model.Attribute> _attributes = new LinkedHashMap<>();

    private transient List<PropertyChangeListener> _listeners;
    private transient List<Model> _subModels;

    /**
     * Original attribute names mapped to the names given by replaceAttrNames.
     */
    private Map<String, String> _names;

    private boolean _dirty;
    private boolean _updateDirtyOnChange;
    private boolean _silentUpdate;

    /**
     * Counts the events fired, so populate can tell whether a setter announced its change.
     */
    private transient int _events;

    /**
     * Creates the model with the attributes annotated in its own class.
     */
    public ModelImpl() {
        addAttributes(getClass());
    }

    /**
     * Creates the model with the attributes annotated in the given class; their methods are
     * called on {@link #getTarget()}.
     */
    protected ModelImpl(final Class<?> annotatedClass) {
        addAttributes(annotatedClass);
    }

    /**
     * {@inheritDoc}
     */
    public Object access(final String name) {
        final Model.Attribute attribute = getAttribute(name);

        if (attribute == null)
            return null;

        if (attribute.getGetter() != null)
            return invoke(method(attribute.getGetter(), 0, null), null);

        return getAttributeValue(name);
    }

    /**
     * Adds (or redefines) an attribute whose value is read and written through the named methods.
     *
     * @param name   attribute name
     * @param type   value type
     * @param getter public no-argument method returning the value, may be null
     * @param setter public one-argument method setting the value, may be null
     */
    public void addAttribute(final String name, final Class<?> type, final String getter, final String setter) {
        final Model.Attribute attribute = getAttribute(name);

        if (attribute == null) {
            _attributes.put(name, new Model.Attribute(type, getter, setter));
            return;
        }

        attribute.setType(type);
        attribute.setGetter(getter);
        attribute.setSetter(setter);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void addPropertyChangeListener(final PropertyChangeListener listener) {
        if (listener == null)
            return;

        if (_listeners == null)
            _listeners = new CopyOnWriteArrayList<>();

        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void addSubModel(final Model model) {
        if (model == null || model == this)
            return;

        synchronized (this) {
            if (_subModels == null)
                _subModels = new CopyOnWriteArrayList<>();

            if (_subModels.contains(model))
                return;

            _subModels.add(model);
        }

        model.addPropertyChangeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public boolean attributeExists(final String name) {
        return _attributes.containsKey(mapName(name));
    }

    /**
     * {@inheritDoc}
     */
    public void attributeChanged(final String name, final Object value) {
        fire(new PropertyChangeEvent(this, mapName(name), null, value));
    }

    /**
     * {@inheritDoc}
     */
    public void baseline() {
        _dirty = false;
    }

    /**
     * The copy has its own attributes (holding the same values), no listeners and no sub-models.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        final ModelImpl copy = (ModelImpl) super.clone();

        copy._attributes = new LinkedHashMap<>();
        for (Map.Entry<String, Model.Attribute> entry : _attributes.entrySet())
            copy._attributes.put(entry.getKey(), entry.getValue() != null ? entry.getValue().clone() : null);

        copy._names = _names != null ? new HashMap<>(_names) : null;
        copy._listeners = null;
        copy._subModels = null;

        return copy;
    }

    /**
     * {@inheritDoc}
     */
    public void copyFrom(final Model model) throws Exception {
        if (model == null || model == this)
            return;

        for (String name : new ArrayList<>(_attributes.keySet())) {
            final Model.Attribute attribute = _attributes.get(name);

            if (attribute != null && attribute.isPersistable() && model.attributeExists(name))
                populate(name, model.access(name));
        }
    }

    /**
     * {@inheritDoc}
     */
    public Model.Attribute getAttribute(final String name) {
        return _attributes.get(mapName(name));
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, Model.Attribute> getAttributes() {
        return _attributes;
    }

    /**
     * {@inheritDoc}
     */
    public Object getAttributeValue(final String name) {
        final Model.Attribute attribute = getAttribute(name);

        return attribute != null ? attribute.getValue() : null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDirty() {
        return _dirty;
    }

    /**
     * {@inheritDoc}
     */
    public void populate(final String name, final Object value) {
        final Model.Attribute attribute = getAttribute(name);

        if (attribute == null || attribute.getSetter() == null) {
            setAttributeValue(name, convert(value, attribute != null ? attribute.getType() : null));
            return;
        }

        final Object oldValue = current(name);
        final int events = _events;
        final Method setter = method(attribute.getSetter(), 1, attribute.getType());

        invoke(setter, convert(value, setter.getParameterTypes()[0]));

        // a setter that keeps the value outside the store announces nothing itself
        if (events == _events) {
            final Object newValue = current(name);

            if (!same(oldValue, newValue))
                changed(mapName(name), oldValue, newValue);
        }
    }

    /**
     * Passes an event on to the listeners: events of sub-models, and changes the model announces
     * itself.
     */
    public void propertyChange(final PropertyChangeEvent event) {
        if (event.getSource() == this && _names != null && _names.containsKey(event.getPropertyName())) {
            fire(new PropertyChangeEvent(this, mapName(event.getPropertyName()), event.getOldValue(),
                    event.getNewValue()));
            return;
        }

        fire(event);
    }

    /**
     * {@inheritDoc}
     */
    public void read(final String name, final Object value) {
        final Model.Attribute attribute = getAttribute(name);

        if (attribute == null)
            return;

        final Object result = attribute.getReader() != null ? invoke(method(attribute.getReader(), 1, null), value)
                : value;

        // Null.NULL from a reader means there is nothing to set
        if (result == Null.NULL)
            return;

        populate(name, result);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void removePropertyChangeListener(final PropertyChangeListener listener) {
        if (_listeners != null)
            _listeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void removeSubModel(final Model model) {
        if (model == null)
            return;

        synchronized (this) {
            if (_subModels == null || !_subModels.remove(model))
                return;
        }

        model.removePropertyChangeListener(this);
    }

    /**
     * Renames every attribute by appending the suffix, so that the same model class can be shown
     * by components whose names carry that suffix. The old names keep working in
     * get/setAttributeValue and the other by-name methods; events and getAttributes use the new
     * names.
     *
     * @param suffix text appended to every attribute name
     */
    public void replaceAttrNames(final String suffix) {
        if (suffix == null || suffix.isEmpty())
            return;

        if (_names == null)
            _names = new HashMap<>();

        final Map<String, String> renamed = new HashMap<>();
        final Map<String, Model.Attribute> attributes = new LinkedHashMap<>();

        for (Map.Entry<String, Model.Attribute> entry : _attributes.entrySet()) {
            attributes.put(entry.getKey() + suffix, entry.getValue());
            renamed.put(entry.getKey(), entry.getKey() + suffix);
        }

        // names renamed before follow to their newest name
        for (Map.Entry<String, String> entry : _names.entrySet())
            entry.setValue(renamed.getOrDefault(entry.getValue(), entry.getValue()));

        for (Map.Entry<String, String> entry : renamed.entrySet())
            _names.putIfAbsent(entry.getKey(), entry.getValue());

        _attributes.clear();
        _attributes.putAll(attributes);
    }

    /**
     * {@inheritDoc}
     */
    public void setAttributeValue(final String name, final Object value) {
        final String key = mapName(name);
        Model.Attribute attribute = _attributes.get(key);

        if (attribute == null) {
            attribute = new Model.Attribute();
            _attributes.put(key, attribute);
        }

        final Object oldValue = attribute.getValue();
        attribute.setValue(value);

        if (!same(oldValue, value))
            changed(key, oldValue, value);
    }

    /**
     * {@inheritDoc}
     */
    public void setDirty(final boolean dirty) {
        _dirty = dirty;
    }

    /**
     * While set, no property change events are sent.
     */
    public void setSilentUpdate(final boolean silentUpdate) {
        _silentUpdate = silentUpdate;
    }

    /**
     * When set, every change of an attribute value makes the model dirty.
     */
    public void setUpdateDirtyOnChange(final boolean updateDirtyOnChange) {
        _updateDirtyOnChange = updateDirtyOnChange;
    }

    /**
     * {@inheritDoc}
     */
    public Object write(final String name) {
        final Model.Attribute attribute = getAttribute(name);

        if (attribute == null)
            return null;

        if (attribute.getWriter() != null)
            return invoke(method(attribute.getWriter(), 0, null), null);

        return access(name);
    }

    /**
     * @return the object whose accessor methods serve the attributes; the model itself by default
     */
    protected Object getTarget() {
        return this;
    }

    private void addAttributes(final Class<?> annotatedClass) {
        for (Object[] template : TEMPLATES.computeIfAbsent(annotatedClass, ModelImpl::templates)) {
            final Model.Attribute attribute = new Model.Attribute((Class<?>) template[5], (String) template[1],
                    (String) template[2]);

            attribute.setReader((String) template[3]);
            attribute.setWriter((String) template[4]);
            _attributes.put((String) template[0], attribute);
        }
    }

    private void changed(final String name, final Object oldValue, final Object newValue) {
        if (_updateDirtyOnChange)
            _dirty = true;

        fire(new PropertyChangeEvent(this, name, oldValue, newValue));
    }

    /**
     * @return the value by access, or null when the getter fails
     */
    private Object current(final String name) {
        try {
            return access(name);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private void fire(final PropertyChangeEvent event) {
        _events++;

        final List<PropertyChangeListener> listeners = _listeners;

        if (_silentUpdate || listeners == null)
            return;

        for (PropertyChangeListener listener : listeners)
            listener.propertyChange(event);
    }

    /**
     * Finds an accessor method of the target, or fails naming the missing method.
     */
    private Method method(final String name, final int argc, final Class<?> type) {
        final Method method = findMethod(getTarget().getClass(), name, argc, type);

        if (method == null)
            throw new IllegalStateException("No public method " + name + " with " + argc + " argument(s) in "
                    + getTarget().getClass().getName());

        return method;
    }

    /**
     * Calls an accessor method on the target; exceptions thrown by the method are passed on
     * unchecked.
     */
    private Object invoke(final Method method, final Object arg) {
        try {
            return method.getParameterCount() == 0 ? method.invoke(getTarget()) : method.invoke(getTarget(), arg);
        } catch (InvocationTargetException ex) {
            final Throwable cause = ex.getCause();

            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;

            throw new IllegalStateException(cause);
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            throw new IllegalStateException("Cannot call " + method + " with "
                    + (arg != null ? arg.getClass().getName() : "null"), ex);
        }
    }

    private String mapName(final String name) {
        final Map<String, String> names = _names;

        return names != null && name != null ? names.getOrDefault(name, name) : name;
    }

    /**
     * Values are the same when identical, or equal and not a container whose content may change
     * while it stays equal to itself.
     */
    private static boolean same(final Object a, final Object b) {
        if (a == b)
            return true;

        if (a == null || b == null || a instanceof Collection || a instanceof Map || a instanceof Model
                || a.getClass().isArray())
            return false;

        return a.equals(b);
    }

    /**
     * Converts a value to the given type where a plain conversion exists: the key of a KeyValue,
     * text to numbers and booleans, numbers between number types, anything to text. Null.NULL
     * becomes null, and null becomes the default of a primitive type.
     */
    private static Object convert(Object value, final Class<?> type) {
        if (value == Null.NULL)
            value = null;

        if (type == null)
            return value;

        final Class<?> wrapper = wrap(type);

        if (value == null)
            return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE
                    : type == char.class ? (Object) Character.valueOf('\0') : convert(0, type)) : null;

        if (wrapper.isInstance(value))
            return value;

        if (value instanceof KeyValue)
            return convert(((KeyValue<?, ?>) value).getKey(), type);

        if (wrapper == String.class)
            return value.toString();

        try {
            if (wrapper == Boolean.class)
                return value instanceof Number ? ((Number) value).doubleValue() != 0
                        : Boolean.valueOf(value.toString().trim());

            if (Number.class.isAssignableFrom(wrapper)) {
                Number number;

                if (value instanceof Number)
                    number = (Number) value;
                else if (value.toString().trim().isEmpty())
                    return type.isPrimitive() ? convert(0, type) : null;
                else
                    number = new BigDecimal(value.toString().trim());

                if (wrapper == Integer.class)
                    return number.intValue();
                if (wrapper == Long.class)
                    return number.longValue();
                if (wrapper == Double.class)
                    return number.doubleValue();
                if (wrapper == Float.class)
                    return number.floatValue();
                if (wrapper == Short.class)
                    return number.shortValue();
                if (wrapper == Byte.class)
                    return number.byteValue();
                if (wrapper == BigDecimal.class)
                    return new BigDecimal(number.toString());

                return number;
            }
        } catch (NumberFormatException ex) {
            return type.isPrimitive() ? convert(0, type) : null;
        }

        return value;
    }

    private static Class<?> wrap(final Class<?> type) {
        if (!type.isPrimitive())
            return type;
        if (type == int.class)
            return Integer.class;
        if (type == long.class)
            return Long.class;
        if (type == boolean.class)
            return Boolean.class;
        if (type == double.class)
            return Double.class;
        if (type == float.class)
            return Float.class;
        if (type == short.class)
            return Short.class;
        if (type == byte.class)
            return Byte.class;
        if (type == char.class)
            return Character.class;

        return Void.class;
    }

    /**
     * Finds a public method by name and argument count, preferring a one-argument method whose
     * parameter takes the given type.
     */
    private static Method findMethod(final Class<?> cls, final String name, final int argc, final Class<?> type) {
        final String key = cls.getName() + '#' + name + '/' + argc + '/' + (type != null ? type.getName() : "");
        Method method = METHODS.get(key);

        if (method != null)
            return method;

        for (Method candidate : cls.getMethods()) {
            if (!candidate.getName().equals(name) || candidate.getParameterCount() != argc || candidate.isBridge())
                continue;

            if (method == null || (type != null && wrap(candidate.getParameterTypes()[0]).isAssignableFrom(wrap(type))))
                method = candidate;
        }

        if (method != null) {
            method.trySetAccessible();
            METHODS.put(key, method);
        }

        return method;
    }

    /**
     * Collects the annotated methods of a class and its superclasses; a method annotated in a
     * subclass wins over the one it overrides.
     */
    private static List<Object[]> templates(final Class<?> cls) {
        final Map<String, Object[]> templates = new LinkedHashMap<>();

        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isBridge() || method.isSynthetic() || !Modifier.isPublic(method.getModifiers()))
                    continue;

                final Getter getter = method.getAnnotation(Getter.class);
                final Setter setter = method.getAnnotation(Setter.class);
                final Reader reader = method.getAnnotation(Reader.class);
                final Writer writer = method.getAnnotation(Writer.class);

                if (getter != null && method.getParameterCount() == 0) {
                    final Object[] template = template(templates, getter.name());
                    if (template[1] == null) {
                        template[1] = method.getName();
                        template[5] = method.getReturnType();
                    }
                }

                if (setter != null && method.getParameterCount() == 1) {
                    final Object[] template = template(templates, setter.name());
                    if (template[2] == null) {
                        template[2] = method.getName();
                        if (template[5] == null)
                            template[5] = method.getParameterTypes()[0];
                    }
                }

                if (reader != null && method.getParameterCount() == 1 && template(templates, reader.name())[3] == null)
                    template(templates, reader.name())[3] = method.getName();

                if (writer != null && method.getParameterCount() == 0 && template(templates, writer.name())[4] == null)
                    template(templates, writer.name())[4] = method.getName();
            }
        }

        return new ArrayList<>(templates.values());
    }

    private static Object[] template(final Map<String, Object[]> templates, final String name) {
        return templates.computeIfAbsent(name, n -> new Object[]{n, null, null, null, null, null});
    }
}
