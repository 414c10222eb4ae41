/*
 * Base holder for the classes a parser creates for groups, items and the model. It also has a copy
 * hook, so nested parsing can work on a separate params object.
 */
package com.solnolix.ide.widget.controlpanel.model.parser;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;

import java.io.Serializable;

public abstract class ParserParams implements Serializable {

    private Class<? extends ControlGroup> _groupClass;
    private Class<? extends ControlItem> _itemClass;
    private Class<? extends ControlModel> _modelClass;

    /**
     * Group and item classes are required. A null model class is accepted, and XmlControlParser
     * then falls back to its own BaseManagerModel.
     */
    public ParserParams(Class<? extends ControlGroup> groupClass, Class<? extends ControlItem> itemClass,
                        Class<? extends ControlModel> modelClass) {
        super();

        if (groupClass == null)
            throw new IllegalArgumentException("GroupClass cannot be null");

        if (itemClass == null)
            throw new IllegalArgumentException("ItemClass cannot be null");

        _groupClass = groupClass;
        _itemClass = itemClass;
        _modelClass = modelClass;
    }

    /**
     * Subclasses return a new object with the same classes and source position, so the copy's
     * position can move without changing the original.
     */
    public abstract ParserParams copy();

    public Class<? extends ControlGroup> getGroupClass() {
        return _groupClass;
    }

    public Class<? extends ControlItem> getItemClass() {
        return _itemClass;
    }
    public Class<? extends ControlModel> getModelClass() {
        return _modelClass;
    }
}
