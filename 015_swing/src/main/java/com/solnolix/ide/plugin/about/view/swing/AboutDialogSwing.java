package com.solnolix.ide.plugin.about.view.swing;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.plugin.about.controller.AboutControllerAdapter;
import com.solnolix.ide.plugin.about.model.AboutModel;
import com.solnolix.ide.plugin.about.resource.AboutResource;
import com.solnolix.ide.plugin.about.util.AboutUtils;
import com.solnolix.ide.plugin.about.view.AboutDialog;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.license.License;
import com.solnolix.license.LicenseManager;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.updater.service.UpdaterResponse;
import com.solnolix.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * AboutDialog definition.
 */
public class AboutDialogSwing extends TDialog implements AboutDialog {
  private final JButton _closeBtn;

  private final JButton _detailsBtn;

  /**
   * Both controller fields stay null until display() runs, which is why dispose checks the bundle
   * before freeing it.
   */
  private ControllerBundle _controllerBundle;
  private AboutControllerAdapter _controllerAdapter;

  private JLabel _nameLabel;
  private JLabel _versionLabel;
  private JLabel _javaLabel;
  private JLabel _modeLabel;
  private JLabel _copyrightLabel;

  /**
   * These license labels are created only when the master license supplies the matching value;
   * otherwise they stay null.
   */
  private JLabel _typeLabel;
  private JLabel _licensedToLabel;
  private JLabel _expLabel;


  public AboutDialogSwing() {
    // The title is the about prefix followed by the "app.title" system property, or "Data
    // Explorer" when that property is not set.
    super(AboutResource.ABOUT_PREFIX.getValue() + SystemConfig.instance().getSystemProperty("app.title", "Data Explorer"), true);

    setResizable(false);

    this.setLayout(new BorderLayout());

    _nameLabel = new JLabel();
    _nameLabel.setName("aboutname");
    _nameLabel.setFont(UiStyleSwing.TITLE_FONT);

    _versionLabel = createLabel("aboutversion");
    _javaLabel = createLabel("aboutjava");
    _modeLabel = createLabel("aboutmode");
    _copyrightLabel = createLabel("aboutcopyright");

    _licensedToLabel = null;
    _typeLabel = null;
    _expLabel = null;

    final License master = LicenseManager.instance().getMasterLicense();

    // Each license row is built only for a non-empty field, so a missing license or empty owner
    // adds no blank line to the layout.
    if (master != null) {
      if (!Utils.isNothing(master.getType()))
        _typeLabel = createLabel("abouttype");

      if (master.getExpirationDate() != null)
        _expLabel = createLabel("aboutexpdate");

      if (!Utils.isNothing(master.getOwner()))
        _licensedToLabel = createLabel("aboutowner");
    }

    JPanel main = new JPanel(new GridBagLayout());
    main.setBackground(Color.white);

    // Row counter shared by every add below. With no license rows, mode lands on row 3 and Java on
    // row 4; with all three license rows, mode moves to row 6 and Java to row 7.
    int ind = 0;

    main.add(new JLabel(ImageLocatorSwing.getIcon(IdeResource.LOGO_BLUE_IMAGE.getValue())),
        new GridBagConstraints(0, ind++, 1, 1, 1, 0,
            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    main.add(_nameLabel,
        new GridBagConstraints(0, ind++, 1, 1, 1, 0,
            GridBagConstraints.NORTH, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    main.add(_versionLabel,
        new GridBagConstraints(0, ind++, 1, 1, 1, 0,
            GridBagConstraints.NORTH, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    // The null checks keep absent license rows from taking a grid row, so the remaining labels
    // stay packed with no gaps.
    if (_typeLabel != null)
      main.add(_typeLabel,
          new GridBagConstraints(0, ind++, 1, 1, 1, 0,
              GridBagConstraints.NORTH, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));

    if (_licensedToLabel != null)
      main.add(_licensedToLabel,
          new GridBagConstraints(0, ind++, 1, 1, 1, 0,
              GridBagConstraints.NORTH, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));

    if (_expLabel != null)
      main.add(_expLabel,
          new GridBagConstraints(0, ind++, 1, 1, 1, 0,
              GridBagConstraints.NORTH, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));

    main.add(_modeLabel,
        new GridBagConstraints(0, ind++, 1, 1, 1, 0,
            GridBagConstraints.NORTH, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    main.add(_javaLabel,
        new GridBagConstraints(0, ind++, 1, 1, 1, 0,
            GridBagConstraints.NORTH, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    _detailsBtn = new JButton(AboutResource.DETAILS_TITLE.getValue());
    _detailsBtn.setName("aboutshoowdetails");

    _closeBtn = new JButton(UiResource.OK_LABEL.getValue());
    _closeBtn.setName("closeabout");


    JPanel sepPanel = new JPanel(new GridBagLayout());
    sepPanel.setBackground(Color.white);

    sepPanel.add(_copyrightLabel,
        new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.NORTH, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    sepPanel.add(new JSeparator(SwingConstants.HORIZONTAL),
        new GridBagConstraints(0, 1, 1, 1, 1, 0,
            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    JPanel bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.add(sepPanel, BorderLayout.NORTH);

    bottomPanel.setBackground(Color.white);

    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    btnPanel.setBackground(Color.white);

    btnPanel.add(_detailsBtn);
    btnPanel.add(_closeBtn);

    bottomPanel.add(btnPanel, BorderLayout.CENTER);

    this.add(main, BorderLayout.CENTER);
    this.add(bottomPanel, BorderLayout.SOUTH);

    // The 440 by 250 size is fixed because the dialog is made non-resizable in the constructor.
    setPreferredSize(new Dimension(440, 250));

    // Enter triggers Details by default, while setVisible moves keyboard focus to the OK button.
    setDefaultButton(_detailsBtn);
  }

  /**
   * Gives each label a component name and small-size client properties; the label starts with no
   * text.
   */
  public JLabel createLabel(String name) {
    final JLabel label = new JLabel();
    label.setName(name);

    // mac specific to change label height
    label.putClientProperty("JComponent.sizeVariant", "small");
    label.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));

    return label;
  }

  /**
   * The adapter is built with this dialog and the bundle with that adapter's model, so the order
   * below matters: register components, then init, then show.
   */
  public void display() throws Exception {
    _controllerAdapter = new AboutControllerAdapter(this);

    _controllerBundle =
        new ControllerBundleSwing(_controllerAdapter, _controllerAdapter.getModel());

    _controllerBundle.addComponent(_nameLabel);
    _controllerBundle.addComponent(_versionLabel);
    _controllerBundle.addComponent(_javaLabel);
    _controllerBundle.addComponent(_modeLabel);

    _controllerBundle.addComponent(_copyrightLabel);

    _controllerBundle.addComponent(_licensedToLabel);
    _controllerBundle.addComponent(_typeLabel);
    _controllerBundle.addComponent(_expLabel);

    _controllerBundle.addComponent(_closeBtn);
    _controllerBundle.addComponent(_detailsBtn);

    _controllerBundle.init();

    setVisible(true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void dispose() {
    // Guards the case where the dialog is disposed without display() ever having created the
    // bundle.
    if (_controllerBundle != null)
      _controllerBundle.free();

    super.dispose();
  }

  @Override
  public void setVisible(boolean value) {
    // Focus is requested only when showing, and after the superclass call, so the button is
    // displayed when it asks for focus.
    super.setVisible(value);
    if (value)
      _closeBtn.requestFocus();
  }

  /**
   * Work is posted with invokeLater so the model is changed on the Swing event thread whatever
   * thread delivers the updater response.
   */
  public void updateStatus(final AboutModel model, final UpdaterResponse response) {
    SwingUtilities.invokeLater(new Runnable() {
      /**
       * {@inheritDoc}
       */
      @Override
      public void run() {
        // Version text is the version label, then the IDE version, then the update status that
        // AboutUtils derives from the response.
        model.setVersion(AboutResource.VERSION_LABEL.getValue()
            + IdeConfig.instance().getVersion()
            + AboutUtils.getUpdateStatus(response));
      }
    });
  }
}
