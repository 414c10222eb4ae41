/*
 * Prepares IDE configuration storage at start-up. It builds a control model from the configurable
 * extensions known to IdeConfig, loads the provider's saved properties and publishes the model as
 * a session-scoped property. It then reconciles each control item with storage: items with a
 * stored value receive it, and items without one but with a default get that default written back
 * under a local or global scope.
 */
package com.solnolix.ide.storage;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.storage.model.ConfigControlGroup;
import com.solnolix.ide.storage.model.ConfigControlItem;
import com.solnolix.ide.storage.model.ConfigControlModel;
import com.solnolix.ide.storage.model.provider.ConfigControlData;
import com.solnolix.ide.storage.model.provider.ConfigControlModelProvider;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.storage.PersistableStorage;
import com.solnolix.storage.PersistableStorageAdapter;
import com.solnolix.storage.StorageProvider;

import java.util.Map;

public class IdePersistableStorageAdapter extends PersistableStorageAdapter {

    /**
     * The provider must also implement PersistableStorage, because it is cast to that type before
     * loading, or a ClassCastException is thrown.
     */
    public void init(StorageProvider provider) throws Exception {


        ConfigControlData data = new ConfigControlData(IdeConfig.instance().getConfigurableExtensions());

        ConfigControlModelProvider modelProvider = new ConfigControlModelProvider();
        ConfigControlModel model = modelProvider.getControlModel(data);

        ((PersistableStorage) provider).load();


        if (model != null) {
            provider.setProperty(
                    ConfigControlModel.class.getName(),
                    new StorageProvider.StorageObject("session", model));

            Map<String, StorageProvider.StorageObject> properties = provider.getProperties();

            if (model.getControlGroups() != null) {
                for (ControlGroup controlGroup : model.getControlGroups()) {

                    // The casts assume the provider built the model from ConfigControlGroup and
                    // ConfigControlItem instances; any other implementation fails here.
                    ConfigControlGroup group = (ConfigControlGroup) controlGroup;

                    if (controlGroup.getControlItems() != null) {
                        for (ControlItem controlItem : controlGroup.getControlItems()) {

                            ConfigControlItem item = (ConfigControlItem) controlItem;

                            // The storage key joins the group key and item key with a dot, so
                            // group "editor" with item "font" gives "editor.font".
                            String key = group.getKey() + "." + item.getKey();

                            StorageProvider.StorageObject obj = properties.get(key);

                            if (obj == null && item.getControlType().getDefaultValue() != null) {

                                // && binds tighter than ||, so the item is local if it or its
                                // group is local, or if the app runs as client and either one is
                                // local-if-client.
                                boolean local = item.isLocal() || group.isLocal() ||
                                        SystemConfig.instance().isClient() && (item.isLocalIfClient() || group.isLocalIfClient());

                                obj = new StorageProvider.StorageObject(local ? "local" : "global", item.getControlType().getDefaultValue());
                                provider.setProperty(key, obj);
                            } else {
                                // This branch is also reached when nothing is stored and there is
                                // no default; the null check then makes it a no-op.
                                if (obj != null && obj.getValue() != null)
                                    item.getControlType().setValue(obj.getValue().toString());
                            }

                        }
                    }
                }
            }
        }
    }
}
