/*
 * Base for ordinary nodes whose name is read and written through the "nodename" attribute via the
 * annotated getter and setter.
 */
package com.solnolix.ide.node.common;

import com.solnolix.ide.node.IdeNodeImpl;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;

public abstract class RegularNode extends IdeNodeImpl {

    @Getter(name = "nodename")
    public String getName() {
        return (String) getAttributeValue("nodename");
    }

    @Setter(name = "nodename")
    public void setName(final String name) {
        setAttributeValue("nodename", name);
    }

}
