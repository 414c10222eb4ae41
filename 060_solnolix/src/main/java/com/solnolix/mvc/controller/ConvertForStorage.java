package com.solnolix.mvc.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public controller adapter method that converts the value a user entered in the component
 * with the given name before it is stored in the model. Signature: <code>Object m(Controller
 * controller, String name, Object value)</code>; it returns the value to store.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConvertForStorage {
    /**
     * Attribute (component) name.
     */
    String name();
}
