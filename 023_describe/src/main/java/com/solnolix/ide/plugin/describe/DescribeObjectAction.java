package com.solnolix.ide.plugin.describe;

import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.metadata.MetadataProvider;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.describe.config.DescribeConfig;
import com.solnolix.ide.plugin.describe.resource.DescribeResource;
import com.solnolix.ide.plugin.describe.view.DescribeDialogView;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;
import com.solnolix.util.factory.ObjectFactory;

import java.util.Map;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * DescribeObjectAction is responsible for creating an instance of the DescribeDialog.
 * <p/>
 * The DescribeObject action works only for the database objects. The action
 * retrieves metadata and displays DescribeDialog with the information.
 */
public class DescribeObjectAction extends CommandAction {

    /**
     * The key binding is read from DESCRIBE_OBJECT_KEYSTROKE_PROP, with
     * DEF_DESCRIBE_OBJECT_KEYSTROKE ("Shift F11") as its default.
     */
    @Override
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
        return getKeyMapping(DescribeConfig.DESCRIBE_OBJECT_KEYSTROKE_PROP,
                DescribeConfig.DEF_DESCRIBE_OBJECT_KEYSTROKE);
    }

    /**
     * Creates an instance of the DescribeDialog.
     *
     * @param controller        the controller associated with the source passed in
     *                          as a source argument in this method. It is possible that controller is null.
     * @param source            the "sender" of the action
     * @param attributeName     an attribute name; can be null in many cases, especially if there
     *                          is only one source operates with one type of data and there no need to
     *                          distinguish data on the controller level. If attributeName is not
     *                          null it normally should be a part of the source name. For example,
     *                          if the source is a Table, and attributeName is a "User", it means the action
     *                          is associated with the User table, or it can be the column in
     *                          the table.
     * @param controllerAdapter the controller adapter associated with this
     *                          action, or null if there is no adapter.
     */
    public void invokeAction(Controller controller, Object source,
                             String attributeName,
                             PluginControllerAdapter controllerAdapter) {
        // The guard ensures the adapter is a MetadataProvider that reports ready, so the cast
        // below holds.
        if (!isEnabled(controllerAdapter))
            return;

        final MetadataProvider metadataProvider =
                (MetadataProvider) controllerAdapter;

        try {
            final String objectName =
                    metadataProvider.getDatabaseObjectName();

            // With no object name, an information message is shown, and the method returns before
            // the dialog is created or any metadata is requested.
            if (Utils.isNothing(objectName)) {
                DefaultOptionsHandler.instance().
                        handleOptions(null, DescribeResource.SELECT_TEXT_MSG.getValue(),
                                JOptionPane.INFORMATION_MESSAGE,
                                null);
                return;
            }

            // The dialog is created on the calling thread before the task runs. It is final so the
            // anonymous adapter can use it.
            final DescribeDialogView dialog = (DescribeDialogView)
                    ObjectFactory.instance().get(DescribeDialogView.class.
                            getName());

            // execute() loads the metadata into the fields member, and done() reads that member to
            // show the dialog.
            ConcurrentAdapter concurrentAdapter = new ConcurrentAdapter() {
                Map<String, FieldDef> fields;

                public void canceled() {
                }

                public void done() {
                    // A null or empty result shows nothing: no dialog and no message.
                    if (fields != null && fields.size() > 0)
                        dialog.display(null, metadataProvider.getDriver(), fields, objectName);
                }

                // Errors thrown while retrieving metadata arrive here, not in the outer catch, and
                // are reported with their own message.
                public void onException(Throwable throwable) {
                    DefaultExceptionHandler.instance().handleException(3,
                            this, DescribeResource.ERROR_RETRIEVING_METADATA.getValue(), throwable);
                }

                public void execute() throws Exception {
                    fields = metadataProvider.getMetaData(objectName);
                }
            };

            // Whether progress is shown comes from the stored SHOW_PROGRESS_PROP setting, which
            // defaults to false.
            ConcurrentFeature concurrentFeature =
                    new ConcurrentFeature(StorageManager.instance().getBooleanProperty(DescribeConfig.SHOW_PROGRESS_PROP, DescribeConfig.DEF_SHOW_PROGRESS));
            concurrentFeature.setMessage(DescribeResource.RETRIEVING_METADATA.getValue());

            // Runs the adapter with the progress settings configured above.
            concurrentAdapter.executeAndWait(concurrentFeature);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3,
                    this, IdeResource.ERROR_CREATING_DIALOG.getValue(), ex);
        }
    }

    /**
     * Returns true if the action should be enabled. The data passed in as an
     * argument should indicate that the data is not null, and it is possible
     * to perform the operation with it.
     *
     * @param controllerAdapter the controller adapter associated with this
     *                          action.
     * @return true if the action should be enabled.
     */
    public boolean isEnabled(PluginControllerAdapter controllerAdapter) {
        // instanceof is false for null, so a null adapter disables the action without a separate
        // check.
        return controllerAdapter instanceof MetadataProvider
                && ((MetadataProvider) controllerAdapter).isReady();
    }
}
