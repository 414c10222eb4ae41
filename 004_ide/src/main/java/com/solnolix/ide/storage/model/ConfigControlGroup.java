/*
 * Control group with two extra flags, local and local-if-client, both false until set.
 * cloneControlGroup copies the base fields and then both flags onto a target, and newControlGroup
 * returns this subtype so a new group can also hold the flags.
 */
package com.solnolix.ide.storage.model;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;

public class ConfigControlGroup extends ControlGroup {
    private boolean _isLocal = false;
    private boolean _isLocalIfClient = false;

    /**
     * The target must be a ConfigControlGroup. The casts run after the base copy, so any other
     * type throws ClassCastException after the base fields have already been written.
     */
    public void cloneControlGroup(ControlGroup controlGroup) {
        super.cloneControlGroup(controlGroup);

        ((ConfigControlGroup) controlGroup).setLocal(_isLocal);
        ((ConfigControlGroup) controlGroup).setLocalIfClient(_isLocalIfClient);
    }

    public boolean isLocal() {
        return _isLocal;
    }

    public boolean isLocalIfClient() {
        return _isLocalIfClient;
    }

    public ControlGroup newControlGroup() {
        return new ConfigControlGroup();
    }

    public void setLocal(boolean local) {
        _isLocal = local;
    }

    public void setLocalIfClient(boolean localIfClient) {
        _isLocalIfClient = localIfClient;
    }
}
