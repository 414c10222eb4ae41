/*
 * Backs the settings panel. populate loads a ConfigControlModel from the StorageManager and
 * selects its first group. Each edited value then passes through convertForStorage, which marks
 * the adapter dirty and records a scoped StorageObject for persistable items under "group.key".
 * save writes the pending map to storage and clears it. While selectGroup switches groups,
 * _isChanging makes conversions pass through without being recorded. save only stores once a panel
 * has been set with setSettingsPanel.
 */
package com.solnolix.ide.plugin.settings.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.settings.resource.SettingsResource;
import com.solnolix.ide.plugin.settings.view.SettingsPanel;
import com.solnolix.ide.storage.model.ConfigControlGroup;
import com.solnolix.ide.storage.model.ConfigControlItem;
import com.solnolix.ide.storage.model.ConfigControlModel;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.util.KeyValue;

import java.util.HashMap;
import java.util.Map;

public class SettingsControllerAdapter extends ControlPanelControllerAdapter {
    /**
     * Optional: while null, edits skip the UI refresh and save neither stores nor clears anything.
     */
    private SettingsPanel _settingsPanel;

    /**
     * Set by any conversion outside a group switch, and cleared only by init and by a successful
     * save.
     */
    private boolean _isDirty = false;

    private boolean _isChanging = false;

    public static final String SAVE_SETTINGS_CMD = "savesettings";

    /**
     * Pending values keyed "group.key"; a later edit of the same item replaces the earlier one,
     * and the map survives init and failed saves.
     */
    private Map<String, StorageProvider.StorageObject> _properties = new HashMap<String, StorageProvider.StorageObject>();

    @Override
    public Object convertForStorage(Controller controller, String attributeName,
            Object input) {
        // Conversions triggered while selectGroup runs are returned unchanged and neither recorded
        // nor counted as edits.
        if (_isChanging)
            return input;

        _isDirty = true;

        if (getModel() != null) {
            ConfigControlItem controlItem = (ConfigControlItem) getModel().getControlItem(
                    attributeName);

            if (controlItem != null) {
                // Example: attribute "editorfontSize" with key "fontSize" leaves group "editor",
                // and the value is recorded under "editor.fontSize".
                String key = controlItem.getKey();

                // the attribute name is the group key followed by the item key
                String group = attributeName.substring(0, attributeName.length()
                        - key.length());

                ConfigControlGroup controlGroup = (ConfigControlGroup) getModel()
                        .getControlGroup(group);

                // A local flag on either the item or its group stores the value in "local" scope,
                // otherwise "global"; null input is stored as an empty string, and a choice of a
                // list as its key.
                boolean isLocal = controlItem.isLocal() || controlGroup.isLocal();

                Object value = input instanceof KeyValue ? ((KeyValue) input).getKey() : input;

                StorageProvider.StorageObject storageObject = new StorageProvider.StorageObject(
                        isLocal ? "local" : "global",
                        value != null ? value.toString() : "");

                // Non-persistable control types still set the dirty flag but never reach the
                // pending map.
                if (controlItem.getControlType().isPersistable())
                    _properties.put(group + "." + key, storageObject);
            }
        }

        if (_settingsPanel != null)
            _settingsPanel.updateUi();

        // The input is returned unchanged; the conversion exists only for the side effects above.
        return input;
    }

    @Override
    public void init(View view) {
        super.init(view);

        // Clears the dirty flag after the base init but keeps any pending values in _properties.
        _isDirty = false;

        if (_settingsPanel != null)
            _settingsPanel.updateUi();
    }

    @Override
    public boolean isDirty() {
        return _isDirty;
    }

    @Override
    public void populate(Controller controller) throws Exception {
        // The storage manager is initialized before the model is read from it.
        StorageManager.instance().init();

        ConfigControlModel model = (ConfigControlModel) StorageManager.instance()
                .getProperty(ConfigControlModel.class.getName());

        setModel(model);

        // The model is set even when null; the first group is selected only when there is at least
        // one.
        if (model != null && model.getControlGroups() != null
                && model.getControlGroups().size() > 0)
            getModel().getControlGroups().setSelectedIndex(0);
    }

    @ViewAction(name = SAVE_SETTINGS_CMD)
    public boolean save(Controller controller, Object source, String attributeName) {
        // Without a panel nothing is stored, pending values stay, and the action still reports
        // true.
        if (_settingsPanel != null) {
            try {
                StorageManager.instance().store(_properties);
            } catch (Exception e) {
                // On failure the error goes to the default handler and both the pending map and
                // the dirty flag are kept, so a later save retries the same values.
                DefaultExceptionHandler
                        .instance()
                        .handleException(
                                3,
                                this,
                                SettingsResource.ERROR_SAVING_SETTINGS
                                        .getValue(), e);

                return true;
            }

            // Reached only after store returns normally.
            _properties.clear();
            _isDirty = false;
            _settingsPanel.updateUi();
        }

        return true;
    }

    @Override
    @ViewAction(name = "ideconfigcontrolgroups")
    public boolean selectGroup(Controller controller, Object source,
            String attributeName) {
        _isChanging = true;
        try {
            return super.selectGroup(controller, source, attributeName);
        } finally {
            // Reset in finally so a failing group switch cannot leave later edits unrecorded.
            _isChanging = false;
        }
    }

    public void setSettingsPanel(SettingsPanel value) {
        _settingsPanel = value;
    }
}
