package com.solnolix.mvc.model;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Map;

/**
 * A model is a set of named attributes. Each attribute is read and written by name, either through
 * the methods annotated with {@link Getter} and {@link Setter} or straight from the attribute store.
 * Every change of an attribute is announced to the property change listeners with the attribute
 * name as the property name. A model also listens to its sub-models and passes their events on.
 */
public interface Model extends PropertyChangeListener {

    /**
     * One attribute of a model: its type, the names of its accessor methods, its stored value and
     * whether it is persisted.
     */
    class Attribute implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        private Class<?> _type;
        private String _getter;
        private String _setter;
        private String _reader;
        private String _writer;
        private Object _value;
        private boolean _persistable = true;
        private Object _params;

        /**
         * Creates a persistable attribute without type and accessor methods.
         */
        public Attribute() {
        }

        /**
         * @param type   type of the value, may be null
         * @param getter name of the public no-argument method that returns the value, may be null
         * @param setter name of the public one-argument method that sets the value, may be null
         */
        public Attribute(final Class<?> type, final String getter, final String setter) {
            _type = type;
            _getter = getter;
            _setter = setter;
        }

        /**
         * @return a copy holding the same value
         */
        @Override
        public Attribute clone() {
            try {
                return (Attribute) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }

        /**
         * @return name of the getter method, or null
         */
        public String getGetter() {
            return _getter;
        }

        /**
         * @return free parameters attached to the attribute, or null
         */
        public Object getParams() {
            return _params;
        }

        /**
         * @return name of the reader method (stored form to value), or null
         */
        public String getReader() {
            return _reader;
        }

        /**
         * @return name of the setter method, or null
         */
        public String getSetter() {
            return _setter;
        }

        /**
         * @return type of the value, or null when unknown
         */
        public Class<?> getType() {
            return _type;
        }

        /**
         * @return the stored value
         */
        public Object getValue() {
            return _value;
        }

        /**
         * @return name of the writer method (value to stored form), or null
         */
        public String getWriter() {
            return _writer;
        }

        /**
         * @return true when the attribute is saved by the persistence services
         */
        public boolean isPersistable() {
            return _persistable;
        }

        public void setGetter(final String getter) {
            _getter = getter;
        }

        public void setParams(final Object params) {
            _params = params;
        }

        public void setPersistable(final boolean persistable) {
            _persistable = persistable;
        }

        public void setReader(final String reader) {
            _reader = reader;
        }

        public void setSetter(final String setter) {
            _setter = setter;
        }

        public void setType(final Class<?> type) {
            _type = type;
        }

        public void setValue(final Object value) {
            _value = value;
        }

        public void setWriter(final String writer) {
            _writer = writer;
        }
    }

    /**
     * Reads the value of the attribute through its getter, or from the store when it has none.
     */
    Object access(String name);

    /**
     * Adds a sub-model; its property change events are passed on to this model's listeners.
     */
    void addSubModel(Model model);

    /**
     * Adds a listener for the changes of every attribute.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * @return true when the model has the attribute
     */
    boolean attributeExists(String name);

    /**
     * Announces that the value of the attribute changed in place (for example a list that got an
     * element), so listeners show it again.
     */
    void attributeChanged(String name, Object value);

    /**
     * Marks the current state as the saved one: the model is no longer dirty.
     */
    void baseline();

    /**
     * Copies the values of the persistable attributes both models have from the given model.
     */
    void copyFrom(Model model) throws Exception;

    /**
     * @return the attribute, or null
     */
    Attribute getAttribute(String name);

    /**
     * @return the attributes by name
     */
    Map<String, Attribute> getAttributes();

    /**
     * @return the stored value of the attribute, or null
     */
    Object getAttributeValue(String name);

    /**
     * @return true when the model changed since the last baseline
     */
    boolean isDirty();

    /**
     * Writes the value of the attribute through its setter, or into the store when it has none.
     * The value is converted to the setter's parameter type where it can be.
     */
    void populate(String name, Object value);

    /**
     * Sets the attribute from its stored form (as written by {@link #write(String)}), through the
     * attribute's {@link Reader} method when it has one.
     */
    void read(String name, Object value);

    /**
     * Removes a sub-model added with {@link #addSubModel(Model)}.
     */
    void removeSubModel(Model model);

    /**
     * Removes a listener.
     */
    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Stores the value of the attribute and announces the change when the value differs.
     */
    void setAttributeValue(String name, Object value);

    /**
     * Sets the dirty flag.
     */
    void setDirty(boolean dirty);

    /**
     * @return the stored form of the attribute value, through its {@link Writer} method when it has
     * one
     */
    Object write(String name);
}
