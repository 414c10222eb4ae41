package com.solnolix.ide.widget.controlpanel.model.provider;

import java.io.Serializable;

/**
 * Abstract interface for the data used by {@link com.solnolix.ide.widget.controlpanel.model.provider.ControlModelProvider}.
 */
public interface ProviderData extends Serializable {
}
