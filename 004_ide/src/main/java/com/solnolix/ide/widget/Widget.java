package com.solnolix.ide.widget;

import com.solnolix.ext.ExtensionModule;

/**
 * A reusable IDE component (code editor, control panel, data set viewer...). WidgetUnit finds the
 * implementations under this package and lists them by display name.
 */
public interface Widget extends ExtensionModule {
}
