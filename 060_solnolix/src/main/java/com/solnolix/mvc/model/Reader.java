package com.solnolix.mvc.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the public method that turns a stored value (for example a string read from persistent storage)
 * into the value of the named attribute: it takes the stored value and returns the attribute value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Reader {
    /**
     * Attribute name.
     */
    String name();
}
