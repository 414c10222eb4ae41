package com.solnolix.ide.plugin.securitypolicy.controller;

import com.solnolix.ide.plugin.securitypolicy.model.ActionsModel;
import com.solnolix.ide.plugin.securitypolicy.model.provider.ActionsData;
import com.solnolix.ide.plugin.securitypolicy.model.provider.ActionsModelProvider;
import com.solnolix.ide.plugin.securitypolicy.view.ActionsDialog;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;

/**
 * Actions controller adapter.
 */
public class ActionsControllerAdapter extends ControlPanelControllerAdapter
{
    public static final String OK_CMD = "saveactionscmd";
    public static final String CLOSE_CMD = "closeactionsdialog";

    private ActionsData _data;
    private ActionsModelProvider _provider;
    private RoleControllerAdapter _roleControllerAdapter;

    public ActionsControllerAdapter(final ActionsData data,
                                    final RoleControllerAdapter roleControllerAdapter)
    {
        _data = data;
        _roleControllerAdapter = roleControllerAdapter;
    }

    /**
     * The adapter registers itself before the control panel is initialised. The init call reads
     * the model, so populate must have run first.
     */
    public void addControllerAdapters(final View view)
    {
        view.registerControllerAdapter(this);
        getControlPanelView().init(view, getModel().getSelectControlGroup());
    }

    public ActionsData getData()
    {
        return _data;
    }

    public RoleControllerAdapter getRoleControllerAdapter()
    {
        return _roleControllerAdapter;
    }

    public void init(View view) {addControllerAdapters(view);}

    public void populate(Controller controller) throws Exception
    {
        // A new provider rebuilds the model from _data on each call, so anything picked but not
        // saved is discarded.
        _provider = new ActionsModelProvider();
        setModel(_provider.getControlModel(_data));
    }

    /**
     * Close the dialog without saving
     *
     * @param controller calling controller
     * @param source     calling view
     * @param param      param as a string for reflection
     * @return true
     */
    @ViewAction(name = ActionsControllerAdapter.CLOSE_CMD)
    public boolean close(final Controller controller,
                         final Object source,
                         final String param)
    {
        ((ActionsDialog) getControlPanelView()).dispose();

        return true;
    }

    /**
     * Pass the selected actions to the role and close the dialog
     *
     * @param controller calling controller
     * @param source     calling view
     * @param param      param as a string for reflection
     * @return true
     */
    @ViewAction(name = ActionsControllerAdapter.OK_CMD)
    public boolean save(final Controller controller,
                        final Object source,
                        final String param)
    {
        // The checked actions go to the role adapter, which writes them into the right selected in
        // the role dialog. They are not persisted until the role is saved.
        ActionsModel model = (ActionsModel) getModel();

        _roleControllerAdapter.updateRight(model.getActions());

        ((ActionsDialog) getControlPanelView()).dispose();

        return true;
    }
}
