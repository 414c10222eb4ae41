package com.solnolix.mvc.pojo;

import com.solnolix.mvc.model.ModelImpl;

/**
 * Model over a plain object: the attributes are the {@link com.solnolix.mvc.model.Getter} and
 * {@link com.solnolix.mvc.model.Setter} annotated methods of the object's class, and they are
 * called on the wrapped object.
 *
 * @param <T> class of the wrapped object
 */
public class PojoWrapper<T> extends ModelImpl {
    private static final long serialVersionUID = 1L;

    private final T _pojo;

    /**
     * Creates the wrapped object with its public no-argument constructor.
     *
     * @param pojoClass class of the wrapped object
     */
    public PojoWrapper(final Class<T> pojoClass) {
        super(pojoClass);

        try {
            _pojo = pojoClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot create " + pojoClass.getName(), ex);
        }
    }

    /**
     * @return the wrapped object
     */
    public T getPojo() {
        return _pojo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getTarget() {
        return _pojo;
    }
}
