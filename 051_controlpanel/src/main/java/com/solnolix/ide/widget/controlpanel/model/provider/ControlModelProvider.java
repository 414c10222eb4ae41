package com.solnolix.ide.widget.controlpanel.model.provider;

import com.solnolix.ide.widget.controlpanel.model.ControlModel;

/**
 * Abstract interface for control model provider.
 *
 * @param <M> Control model.
 * @param <P> Provider data.
 */
public interface ControlModelProvider<M extends ControlModel, P extends ProviderData> {
    /**
     * Gets control model for given provider data.
     *
     * @param providerData Provider data.
     */
    public M getControlModel(P providerData) throws Exception;
}
