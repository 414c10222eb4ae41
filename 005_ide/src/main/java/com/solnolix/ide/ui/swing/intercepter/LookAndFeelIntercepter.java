package com.solnolix.ide.ui.swing.intercepter;

import com.solnolix.ide.widget.controlpanel.intercepter.Intercepter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.util.Utils;

import javax.swing.SwingUtilities;

/**
 * Lets a control-panel look-and-feel change go through unchanged, but when the value really
 * differs it queues a message about the change on the Swing event thread.
 */
public class LookAndFeelIntercepter implements Intercepter {

	@Override
	public Object intercept(ControlModel model, ControlGroup controlGroup,
			ControlItem controlItem, Object oldValue, Object newValue) {

		// Utils.equals suppresses the message when nothing changed.
		if (Utils.equals(oldValue, newValue))
			return newValue;

		// invokeLater shows the message after intercept has returned, outside the ongoing change
		// handling.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				DefaultOptionsHandler.instance().handleOptions(null,
						UiResource.CHANGE_LOOK_AND_FEEL_MSG.getValue(),
						1, null);

			}
		});

		// The new value is always accepted as given.
		return newValue;
	}
}
