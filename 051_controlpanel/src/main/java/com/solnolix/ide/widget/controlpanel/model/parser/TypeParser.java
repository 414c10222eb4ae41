/*
 * Runtime-visible method marker; its name is the item type value that XmlControlParser routes to
 * the method.
 */
package com.solnolix.ide.widget.controlpanel.model.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface TypeParser {

    public String name();
}
