package com.solnolix.mvc.pojo;

import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.util.log.Logger;

import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Model over a plain object: the attributes are the {@link com.solnolix.mvc.model.Getter} and
 * {@link com.solnolix.mvc.model.Setter} annotated methods of the object's class, and they are
 * called on the wrapped object.
 * <p>
 * The wrapper makes the object itself, as a subclass whose public methods tell the wrapper when
 * they return: every attribute whose value then differs from the one last seen is announced to the
 * listeners, so a view shows what code changes through the object (a collection or map counts as
 * changed when another one is returned, not when its content changes). A class that cannot be
 * subclassed is used as it is, without announcements.
 *
 * @param <T> class of the wrapped object
 */
public class PojoWrapper<T> extends ModelImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Subclasses made, by wrapped class.
     */
    private static final Map<Class<?>, Class<?>> SUBCLASSES = new ConcurrentHashMap<>();

    /**
     * Calls of the wrapped object's methods in progress on this thread; only the outermost call
     * announces the changes.
     */
    private static final ThreadLocal<int[]> CALLS = ThreadLocal.withInitial(() -> new int[1]);

    private final T _pojo;

    /**
     * Attribute values last seen.
     */
    private final Map<String, Object> _values = new HashMap<>();

    /**
     * Creates the wrapped object with its public no-argument constructor.
     *
     * @param pojoClass class of the wrapped object
     */
    @SuppressWarnings("unchecked")
    public PojoWrapper(final Class<T> pojoClass) {
        super(pojoClass);

        try {
            final Class<?> subclass = subclass(pojoClass);

            _pojo = (T) (subclass != null ? subclass : pojoClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot create " + pojoClass.getName(), ex);
        }

        if (_pojo instanceof ProxyObject) {
            ((ProxyObject) _pojo).setHandler((self, method, proceed, args) -> {
                final int[] calls = CALLS.get();

                calls[0]++;

                try {
                    return proceed.invoke(self, args);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                } finally {
                    if (--calls[0] == 0)
                        announceChanges();
                }
            });
        }

        announceChanges();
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

    /**
     * Announces the attributes whose values differ from the ones last seen; the values are read
     * as a call in progress, so reading them announces nothing.
     */
    private synchronized void announceChanges() {
        final int[] calls = CALLS.get();

        calls[0]++;

        try {
            for (String name : getAttributes().keySet().toArray(new String[0])) {
                if (getAttribute(name).getGetter() == null)
                    continue;

                final Object value;

                try {
                    value = access(name);
                } catch (RuntimeException ex) {
                    continue;
                }

                final boolean known = _values.containsKey(name);
                final Object last = _values.put(name, value);

                if (known && !same(last, value))
                    attributeChanged(name, value);
            }
        } finally {
            calls[0]--;
        }
    }

    /**
     * Values are the same when identical, or equal and not a container.
     */
    private static boolean same(final Object a, final Object b) {
        return a == b || (a != null && !(a instanceof Collection) && !(a instanceof Map) && !a.getClass().isArray()
                && Objects.equals(a, b));
    }

    /**
     * @return the subclass whose public methods report to the handler, null when the class cannot
     * be subclassed
     */
    private static Class<?> subclass(final Class<?> pojoClass) {
        if (Modifier.isFinal(pojoClass.getModifiers()))
            return null;

        return SUBCLASSES.computeIfAbsent(pojoClass, cls -> {
            try {
                final ProxyFactory factory = new ProxyFactory();

                factory.setSuperclass(cls);
                factory.setFilter(method -> Modifier.isPublic(method.getModifiers())
                        && method.getDeclaringClass() != Object.class);

                return factory.createClass();
            } catch (RuntimeException ex) {
                Logger.log(2, PojoWrapper.class, "Changes of " + cls.getName() + " are not announced", ex);

                return cls;
            }
        });
    }
}
