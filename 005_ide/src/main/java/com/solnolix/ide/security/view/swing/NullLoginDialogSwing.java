/*
 * A login dialog with no visible form. display immediately asks the adapter to log in with three
 * null arguments, dispose passes the adapter's security model to the callback stored by init, and
 * messages are ignored.
 */
package com.solnolix.ide.security.view.swing;

import com.solnolix.ide.security.controller.DefaultLoginControllerAdapter;
import com.solnolix.ide.security.view.LoginDialog;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.security.DefaultSecurityCredentials;
import com.solnolix.security.LoginCallback;

public class NullLoginDialogSwing extends ContentPanel implements
		LoginDialog<DefaultSecurityCredentials> {
	private DefaultLoginControllerAdapter _controllerAdapter;
	private LoginCallback _loginCallback;

	public NullLoginDialogSwing() {
		_controllerAdapter = new DefaultLoginControllerAdapter(this);
	}

	public void display() {
		// Logs in as soon as the dialog is shown, without any user input.
		_controllerAdapter.login(null, null, null);
	}

	public void dispose() {
		// Needs init to have stored the callback first.
		_loginCallback.loginCalback(_controllerAdapter.getSecurityModel());
	}

	public void init(final LoginCallback loginCallback) throws Exception {
		_loginCallback = loginCallback;
	}

	@Override
	public DefaultSecurityCredentials initCredentials() {
		return new DefaultSecurityCredentials();
	}

	public void showMessage(String message) {
	}
}
