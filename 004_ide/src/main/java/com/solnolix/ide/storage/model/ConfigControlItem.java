/*
 * Control item with two extra flags, local and local-if-client, both false until set.
 * cloneConfigControlItem copies the base item fields and then both flags onto a target, and
 * newControlItem returns this subtype so a new item can also hold the flags.
 */
package com.solnolix.ide.storage.model;

import com.solnolix.ide.widget.controlpanel.model.ControlItem;

public class ConfigControlItem extends ControlItem {
    private boolean _isLocal = false;
    private boolean _isLocalIfClient = false;

    /**
     * The target must be a ConfigControlItem. The casts run after cloneControlItem has copied the
     * base fields, so any other type throws ClassCastException after that copy.
     */
    public void cloneConfigControlItem(ControlItem controlItem) {
        super.cloneControlItem(controlItem);

        ((ConfigControlItem) controlItem).setLocal(_isLocal);
        ((ConfigControlItem) controlItem).setLocalIfClient(_isLocalIfClient);
    }

    public boolean isLocal() {
        return _isLocal;
    }

    public boolean isLocalIfClient() {
        return _isLocalIfClient;
    }

    public ConfigControlItem newControlItem() {
        return new ConfigControlItem();
    }

    public void setLocal(boolean local) {
        _isLocal = local;
    }

    public void setLocalIfClient(boolean localIfClient) {
        _isLocalIfClient = localIfClient;
    }
}
