/*
 * Empty ProviderData type used as FunctionModelProvider's data argument.
 */
package com.solnolix.ide.plugin.function.model.provider;

import com.solnolix.ide.widget.controlpanel.model.provider.ProviderData;

public class FunctionData implements ProviderData {
}
