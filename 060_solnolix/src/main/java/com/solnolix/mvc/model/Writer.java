package com.solnolix.mvc.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the public no-argument method that returns the value of the named attribute in the form it is
 * persisted in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Writer {
    /**
     * Attribute name.
     */
    String name();
}
