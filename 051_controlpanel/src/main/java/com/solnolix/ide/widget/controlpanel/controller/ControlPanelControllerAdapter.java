package com.solnolix.ide.widget.controlpanel.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ide.widget.controlpanel.model.parser.ControlParser;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;
import com.solnolix.ide.widget.controlpanel.resource.ControlPanelResource;
import com.solnolix.ide.widget.controlpanel.view.ControlPanelList;
import com.solnolix.ide.widget.controlpanel.view.ControlPanelView;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.view.View;

/**
 * Abstract super class for the control panel controllers.
 * 
 * <Code>PluginControllerAdapter</Code> is the abstract implementation of the
 * common controller. For more details about the common controller, read the
 * <Code>com.solnolix.mvc</Code> package.
 * 
 * <Code>ControlPanelControllerAdapter</Code> holds the control panel model and
 * view, registers them with the master view and updates the view when a
 * different group is selected.
 */
public abstract class ControlPanelControllerAdapter extends PluginControllerAdapter
		 {
	/**
	 * Set through setModel by the subclass's populate(Controller). init and addControllerAdapters
	 * dereference it, so it must be set before init.
	 */
	private ControlModel _model;
	private ControlPanelView _controlPanelView;
	/**
	 * The group the view last showed. selectGroup compares it with the model's selected group to
	 * skip a rebuild.
	 */
	private ControlGroup _selected;

	/**
	 * {@inheritDoc}
	 */
	public void addControllerAdapters(View masterView) {
		masterView.registerControllerAdapter(this);

		_controlPanelView.registerControls(masterView);

		// The selection is remembered before the view is built, so a later selectGroup can tell a
		// new selection from the one already shown.
		_selected = _model.getSelectControlGroup();

		_controlPanelView.init(masterView, _selected);

		masterView.getController().init(_model, this);

	}

	/**
	 * {@inheritDoc}
	 */
	public void free(View masterView) {
		// Adapters are removed before the model is detached. This is the reverse of init, which
		// attaches the model first.
		removeControllerAdapters(masterView);

		masterView.getController().getMasterModel().removeSubModel(_model);
		masterView.getController().unRegisterModel(_model);

		// Cleared so that after a later init the next selectGroup is not mistaken for a repeat.
		_selected = null;
	}

	/**
	 * @return Control panel view
	 */
	public ControlPanelView getControlPanelView() {
		return _controlPanelView;
	}

	/**
	 * @return Control panel model
	 */
	public ControlModel getModel() {
		return _model;
	}

	/**
	 * {@inheritDoc}
	 */
	public void init(View masterView) {
		// The model must join the master model and be registered before the adapters are added,
		// because addControllerAdapters passes it to the controller's init.
		masterView.getController().getMasterModel().addSubModel(_model);
		masterView.getController().registerModel(_model);

		addControllerAdapters(masterView);
	}

	/**
	 * Populates the model. Implementations are expected to set up the control
	 * panel model (see <Code>setModel(ControlModel)</Code>) before
	 * <Code>init(View masterView)</Code> is called.
	 * 
	 * @param controller
	 *            controller to use during populate
	 */
	public abstract void populate(Controller controller) throws Exception;

	/**
	 * Populates the model.
	 * 
	 * @param parser
	 *            model parser
	 * @param params
	 *            parser parameters
	 * @see #populate(Controller)
	 */
	public ControlModel populate(ControlParser parser, ParserParams params) throws Exception {
		return parser.parse(params);
	}

	/**
	 * This method is a default callback which is executed when user selects
	 * new group.
	 * 
	 * @param controller
	 *            controller to use
	 * @param target
	 *            UI element which generated the action. Only
	 *            <Code>ControlPanelList</Code> is handled: user selects the
	 *            different group in the groups list.
	 * @param actionText
	 *            action text
	 * 
	 * @return always <Code>true</Code>
	 */
	public boolean selectGroup(Controller controller, Object target, String actionText) {
		// If the model's selected group is still the one shown, nothing is rebuilt. Every path
		// returns true.
		if (_model != null && _selected == _model.getSelectControlGroup())
			return true;

		// just handle the group selection
		if (target instanceof ControlPanelList) {
			ControlPanelList controlList = (ControlPanelList) target;

			updateView(controller, controlList.getSelectedGroup());
		}

		return true;
	}

	/**
	 * Sets control panel view.
	 * 
	 * @param view
	 *            panel view
	 * @see #getControlPanelView()
	 */
	public void setControlPanelView(ControlPanelView view) {
		_controlPanelView = view;
		// The view gets a back-reference to this adapter. A null view throws NullPointerException
		// here.
		_controlPanelView.setControllerAdapter(this);
	}

	/**
	 * Sets control panel model.
	 * 
	 * @param model
	 *            panel model
	 * @see #getModel()
	 */
	public void setModel(ControlModel model) {
		_model = model;
	}

	/**
	 * Called when new group is selected and controller needs to update the view
	 * to show new group.
	 * 
	 * @param controller
	 *            controller to use
	 * @param group
	 *            control group
	 */
	public void updateView(Controller controller, ControlGroup group) {
		try {
			_controlPanelView.init(controller.getMasterView(), group);

			controller.init(_model, this);

			// The model's selected group is stored, not the argument. A null group clears it, so
			// the next selectGroup always rebuilds.
			_selected = group != null ? _model.getSelectControlGroup() : null;
		} catch (Exception ex) {
			// Failures go to the default handler instead of propagating, and _selected then keeps
			// its previous value.
			DefaultExceptionHandler.instance().handleException(
					3,
					this,
					ControlPanelResource.ERROR_CREATING_CONTROL_PANEL
							.getValue(), ex);
		}
	}
}
