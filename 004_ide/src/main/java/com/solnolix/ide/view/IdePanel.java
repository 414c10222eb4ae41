package com.solnolix.ide.view;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.App;
import com.solnolix.mvc.view.View;

import java.util.List;

/**
 * IDE Tab interface.
 * 
 */
public interface IdePanel {
  /**
   * The class <code>IdePanelInfo</code> is a container for a panel, panel title
   * and panel resource. Two infos are equal when their titles are equal.
   * 
   */
  class IdePanelInfo {
    /**
     * Set only by the constructor, with no setters, so an info never changes after creation.
     */
    private IdePanel _panel;
    private String _title;
    private Object _resource;

    /**
     * Instantiates a new ide panel info.
     * 
     * @param panel
     *          the panel
     * @param title
     *          the title
     * @param resource
     *          the resource
     */
    public IdePanelInfo(IdePanel panel, String title, Object resource) {
      _panel = panel;
      _title = title;
      _resource = resource;
    }

    /**
     * Gets the panel.
     * 
     * @return the panel
     */
    public IdePanel getPanel() {
      return _panel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object compareTo) {
      // Equality depends only on toString, which is the title. Any object whose text matches the
      // title is equal, even a plain String. Panel and resource are ignored, so infos for
      // different panels with the same title are equal. With a non-null title, null compares
      // unequal.
      return this.toString().equals(
          compareTo != null ? compareTo.toString() : null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
      // Based on toString, the title, to stay consistent with equals.
      String text = toString();
      return text != null ? text.hashCode() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      // Returns the title as is. Changing this also changes how equals matches infos.
      return getTitle();
    }

    /**
     * Gets the resource.
     * 
     * @return the resource
     */
    public Object getResource() {
      return _resource;
    }

    /**
     * Gets the title.
     * 
     * @return the title
     */
    public String getTitle() {
      return _title;
    }
  }

  /**
   * Close the panel.
   * 
   * @param view
   *          the view
   */
  void close(View view);

  /**
   * Register controls, listeners etc...
   * 
   * @param view
   *          the view
   */
  void registerControls(View view);

  /**
   * Unregister (unbind) controls, listeners etc...
   * 
   * @param view
   *          the view
   */
  void unRegisterControls(View view);

  /**
   * Initializes the panel.
   * 
   * @param view
   *          the associated view
   * @param ideResource
   *          the ide resource
   * @param controllerAdapter
   *          the controller adapter
   */
  public void init(View view, IdeNode ideResource,
      IdeControllerAdapter controllerAdapter) throws Exception;

  /**
   * Specifies if the panel is kept alive.
   * 
   * @return true, if the panel is kept alive
   */
  boolean keepAlive();

  
  /**
   * Validates the ide resource.
   * 
   * @param ideResource
   *          the ide resource
   * 
   * @return the validated ide resource
   */
  IdeNode validate(IdeNode ideResource);

  /**
   * Sets the commands that the panel can display in the command bar.
   * 
   * @param commands
   *          the new commands
   */
  void setCommands(List<App> commands);

  /**
   * Gets the panel common property name.
   * 
   * @return the common property name
   */
  String getCommonPropertyName();

  /**
   * Called to indicate that this control has become the currently active
   * control.
   */
  void activate(View view);

  /**
   * Called to indicate that this control has become the currently in-active
   * control.
   */
  void deactivate(View view);

  /**
   * Called to indicate that this control has become the currently active
   * control and it is a sub-panel within the panel.
   */
  void activateTab(View view);

  /**
   * Called to indicate that this control has become the currently in-active
   * control and it is a sub-panel within the panel.
   */
  void deActivateTab(View view);

  /**
   * Display the node on the screen.
   */
  void display();

  /**
   * Update the controls, update buttons etc.
   */
  public void updateUi();

  /**
   * Update the controls like editors menus, interact with other controls.
   */
  public void updateControls();

  /**
   * Gets the panel number of panels.
   * 
   * @return the number of panels
   */
  int getNumberOfPanels();

  /**
   * Gets the controller adapter.
   * 
   * @return the controller adapter
   */
  PluginControllerAdapter getControllerAdapter();
}
