/*
 * Builds a login form (logo, product name, version, a red error line, user and password fields and
 * a login button) centred on a vertical gradient, and wires it to a login controller adapter
 * created in the constructor. init stores the callback and builds a controller bundle over the
 * button and both fields from the adapter and its model. display focuses the user field and makes
 * the button the default, and showMessage fills the error line. dispose hands the adapter's
 * security model to the stored callback and then frees the bundle, so init must run before
 * dispose.
 */
package com.solnolix.ide.security.view.swing;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.security.controller.DefaultLoginControllerAdapter;
import com.solnolix.ide.security.resource.SecurityResource;
import com.solnolix.ide.security.view.LoginDialog;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.security.DefaultSecurityCredentials;
import com.solnolix.security.LoginCallback;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class LoginDialogSwing extends ContentPanel implements
		LoginDialog<DefaultSecurityCredentials> {
	/**
	 * Created last in the constructor with this dialog; supplies both the bundle's model and the
	 * security model passed on in dispose.
	 */
	private final DefaultLoginControllerAdapter _controllerAdapter;
	/**
	 * Stays null until init, which is why dispose checks it before freeing.
	 */
	private ControllerBundle _controllerBundle;
	/**
	 * Set only by init; dispose calls it without a check.
	 */
	private LoginCallback _loginCallback;

	private final TTextField _userTf;
	private final JLabel _errorLabel;
	private final JPasswordField _passwordTf;
	private final JButton _loginButton;

	public LoginDialogSwing() {
		// The outer grid has three columns: flexible fillers left and right and the fixed-size
		// form in the middle, which keeps the form horizontally centred.
		super(new GridBagLayout());

		JPanel centerPanel = new JPanel(new BorderLayout());
		// Non-opaque panels let the gradient drawn by paintComponent show through behind the form.
		centerPanel.setOpaque(false);

		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setOpaque(false);

		// banner: [logo] - [product name]
		// Version: [version]
		JLabel loginImage = new JLabel(ImageLocatorSwing.getIcon(IdeResource.LOGO_WHITE_IMAGE.getValue()));

		JLabel productName = new JLabel(IdeConfig.instance().getDisplayName(),
				JLabel.CENTER);
		productName.setFont(UiStyleSwing.TITLE_FONT);

		JLabel version = new JLabel(SecurityResource.VERSION_LABEL.getValue() +
				IdeConfig.instance().getVersion());

		// error message
		_errorLabel = new JLabel();
		// Empty until showMessage sets text, so a fresh form shows no error.
		_errorLabel.setForeground(Color.red);

		// user: [credentialsusername]
		JLabel userLabel = new JLabel(SecurityResource.USER_LABEL.getValue());
		userLabel.setFont(UiStyleSwing.LABEL_FONT);

		_userTf = new TTextField();
		_userTf.setName("credentialsusername");
		// Width is pinned at 300 pixels while the field's own preferred height is kept, so both
		// input fields line up at the same width.
		_userTf.setPreferredSize(new Dimension(300, (int) _userTf
				.getPreferredSize().getHeight()));

		// password: [credentialspassword]
		JLabel passwordLabel = new JLabel(SecurityResource.PASSWORD_LABEL
				.getValue());
		passwordLabel.setFont(UiStyleSwing.LABEL_FONT);

		_passwordTf = new JPasswordField();
		_passwordTf.setName("credentialspassword");
		_passwordTf.setPreferredSize(new Dimension(300, (int) _passwordTf
				.getPreferredSize().getHeight()));

		// [Login]

		mainPanel.add(loginImage, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 70, 0, 0), 0, 0));
		// Rows 0 to 2 hold the banner, spanning both columns with the same 70-pixel left inset as
		// the logo and the button.
		mainPanel.add(productName, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(
						0, 70, 0, 0), 0, 0));
		mainPanel.add(version, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0,
						70, 0, 0), 0, 0));
		// Sits in column 1 only, so the message lines up above the input fields rather than the
		// labels.
		mainPanel.add(_errorLabel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));

		// Labels have weightx 0, so any spare width in the form goes to column 1.
		mainPanel.add(userLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
						5, 5, 5), 0, 0));
		mainPanel.add(_userTf, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
						5, 5, 5), 0, 0));

		mainPanel.add(passwordLabel, new GridBagConstraints(0, 5, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
		mainPanel.add(_passwordTf, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
						5, 5, 5), 0, 0));

		_loginButton = new JButton(SecurityResource.LOGIN_LABEL.getValue());
		_loginButton.setName("tolsverselogincmd");
		_loginButton.setOpaque(false);

		// Spans both columns in row 6 with the banner's 70-pixel inset.
		mainPanel.add(_loginButton, new GridBagConstraints(0, 6, 2, 1, 1.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
				new Insets(0, 70, 0, 0), 0, 0));

		centerPanel.add(mainPanel, BorderLayout.CENTER);

		JPanel left = new JPanel();
		left.setOpaque(false);

		JPanel right = new JPanel();
		right.setOpaque(false);

		// Both fillers have weight 1.0, so spare space is split evenly; with 200 spare pixels each
		// side gets 100.
		add(left, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		// Weight 0 and no fill keep the form at its preferred size.
		add(centerPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		add(right, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.EAST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// Created after every widget exists, since the adapter receives this dialog.
		_controllerAdapter = new DefaultLoginControllerAdapter(this);
	}

	public void display() {
		_userTf.requestFocus();

		// The root pane is null until the panel sits in a root-pane container; in that case no
		// default button is set and Enter does not trigger the login.
		if (getRootPane() != null) {
			getRootPane().setDefaultButton(_loginButton);
		}
	}

	public void dispose() {
		// The security model is read at dispose time, so it reflects whatever the adapter holds
		// after the last login attempt.
		_loginCallback.loginCalback(_controllerAdapter.getSecurityModel());

		if (_controllerBundle != null)
			_controllerBundle.free();
	}

	public void init(final LoginCallback loginCallback) throws Exception {
		_loginCallback = loginCallback;
		_controllerBundle = new ControllerBundleSwing(_controllerAdapter,
				_controllerAdapter.getModel());
		// All three components are added before the bundle's init call.
		_controllerBundle.addComponent(_loginButton);

		_controllerBundle.addComponent(_userTf);
		_controllerBundle.addComponent(_passwordTf);
		_controllerBundle.init();
	}

	@Override
	public DefaultSecurityCredentials initCredentials() {
		// Each call returns a new empty credentials object.
		return new DefaultSecurityCredentials();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		Dimension d = getSize();

		// The gradient runs from the top edge to the bottom edge, so the cyclic flag produces no
		// repeat inside the panel; the fill covers the whole area.
		g2d.setPaint(new GradientPaint(0.0f, 0.0f, UiStyleSwing.TOOLSEVERSE_BLUE,
				0.0f, d.height, UiStyleSwing.TOOLSEVERSE_LIGHT_BLUE, true));
		g2d.fillRect(0, 0, d.width, d.height);
	}

	public void showMessage(String message) {
		// Replaces any earlier message and returns focus to the user field for the next attempt.
		_errorLabel.setText(message);
		_userTf.requestFocus();
	}
}
