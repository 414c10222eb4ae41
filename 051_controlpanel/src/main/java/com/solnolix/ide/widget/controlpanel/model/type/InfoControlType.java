package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.ide.widget.controlpanel.model.parser.ControlTypeParser;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;

/**
 * Class used as base for any control responsible for displaying a label and some additional information.
 */
public abstract class InfoControlType extends StringControlType implements ControlTypeParser {
    protected InfoControlType(String type) {
        super(type);
        // Info controls are read-only and not saved. parse sets both flags again, so they are
        // false after parsing too.
        setEditable(false);
        setPersistable(false);
    }

    /**
     * Gets additional information displayed by the corresponding control
     */
    public abstract String getInfo();

    /**
     * {@inheritDoc}
     *
     * It sets editable and persistable to false.
     */
    @Override
    public ControlType<?, ?> parse(ParserParams parserParams, ControlType<?, ?> ctrlType) throws Exception {
        setEditable(false);
        setPersistable(false);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultValue(String defaultValue) {
        // The given default is ignored; the default always comes from getInfo().
        super.setDefaultValue(getInfo());
    }
}
