/*
 * Defines a folder node that groups other nodes in the IDE tree. It allows adding, deleting and
 * persisting, but refuses closing, copying, cutting and expanding. Its name lives in the
 * "nodename" attribute that ContainerNode sets in its constructor. Any service lookup resolves to
 * ContainerFolderNodeService.
 */
package com.solnolix.ide.node.common;

import com.solnolix.ide.node.common.service.ContainerFolderNodeService;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.model.Setter;
import com.solnolix.security.SecuritySubject;
import com.solnolix.service.Service;

/**
 * A folder node which groups other nodes.
 * It can be added, deleted and persisted,
 * but it cannot be cut, copied or expanded.
 */
public abstract class ContainerFolderNode extends ContainerNode implements
        SecuritySubject {

    private static final String ICON_PATH = IdeResource.OPEN_ICON.getValue();

    private static final String EDITOR_CLASS_NAME =
            "com.solnolix.ide.node.common.view.ContainerFolderNodeEditor";

    public ContainerFolderNode() {
        // A new folder starts out named "New Folder", which ContainerNode writes into the
        // "nodename" attribute.
        super("New Folder");
    }

    public boolean canBeDeleted() {
        return true;
    }

    public boolean canBePersisted() {
        return true;
    }

    public String getActions() {
        return "view";
    }

    public String getConfigFileName() {
        return null;
    }

    public String getDisplayName() {
        return getName();
    }

    public int getDistanceToRoot() {
        return -1;
    }

    /**
     * Replaces ContainerNode's generic editor with the folder editor.
     */
    @Override
    public String getEditorClass() {
        return EDITOR_CLASS_NAME;
    }

    public String getIconPath() {
        return ICON_PATH;
    }

    /**
     * The method argument is ignored, so every operation uses the same service type.
     */
    public Class<? extends Service> getServiceClass(final String method) {
        return ContainerFolderNodeService.class;
    }

    public String getXmlConfigFileName() {
        return null;
    }

    public boolean isAddAllowed() {
        return true;
    }

    public boolean isCloseAllowed() {
        return false;
    }

    public boolean isCopyAllowed() {
        return false;
    }

    public boolean isCutAllowed() {
        return false;
    }

    public boolean isExpandable() {
        return false;
    }

    /**
     * ContainerNode only declares the getter, so this setter completes the pair on the same
     * "nodename" key.
     */
    @Setter(name = "nodename")
    public void setName(final String name) {
        setAttributeValue("nodename", name);
    }
}
