package com.solnolix.mvc.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public controller adapter method that handles the view action (a command or the change of
 * a component) with the given name. Signature: <code>boolean m(Controller controller, Object source,
 * String name)</code>; it returns true when the action is handled.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ViewAction {
    /**
     * Action (component) name.
     */
    String name();
}
