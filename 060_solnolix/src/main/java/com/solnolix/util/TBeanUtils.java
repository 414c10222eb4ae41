package com.solnolix.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * Bean property helpers.
 */
public final class TBeanUtils {
    private TBeanUtils() {
    }

    /**
     * Copies every property the source can read and the destination can write, where the types
     * fit. Values are copied by reference.
     *
     * @param dest destination bean
     * @param orig source bean
     */
    public static void copyProperties(final Object dest, final Object orig) throws Exception {
        final BeanInfo from = Introspector.getBeanInfo(orig.getClass(), Object.class);
        final BeanInfo to = Introspector.getBeanInfo(dest.getClass(), Object.class);

        for (PropertyDescriptor source : from.getPropertyDescriptors()) {
            final Method getter = source.getReadMethod();

            if (getter == null)
                continue;

            for (PropertyDescriptor target : to.getPropertyDescriptors()) {
                final Method setter = target.getWriteMethod();

                if (setter != null && target.getName().equals(source.getName())
                        && box(setter.getParameterTypes()[0]).isAssignableFrom(box(getter.getReturnType()))) {
                    setter.invoke(dest, getter.invoke(orig));
                    break;
                }
            }
        }
    }

    private static Class<?> box(final Class<?> type) {
        if (!type.isPrimitive())
            return type;

        return java.lang.invoke.MethodType.methodType(type).wrap().returnType();
    }
}
