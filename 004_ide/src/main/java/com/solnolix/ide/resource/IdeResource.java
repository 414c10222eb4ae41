/*
 * Holds the IDE's fixed strings as enum constants: user messages, tooltips, label prefixes, CSS
 * style and panel names, a stylesheet path and image paths. Each constant keeps its declared text,
 * which toString returns. getValue instead asks the SystemConfig singleton for the property keyed
 * by the constant itself, so the two results can differ depending on what that configuration
 * holds.
 */
package com.solnolix.ide.resource;

import com.solnolix.config.SystemConfig;

/**
 * IdeResource contains default values for the IDE.
 *
 */

public enum IdeResource {

    /**
     * Constants up to EXPAND_STUB_NODE_NAME are user-facing text. CANNOT_DELETE_NODE_MSG and the
     * two confirm messages carry a literal %1 placeholder that nothing in this enum replaces, so
     * the caller has to put the node name in.
     */
    DEFAULT_FILTER_CONTEXT("Ide"),
    CANNOT_DELETE_NODE_MSG("Cannot delete %1."),
    APPS_LABEL("Tasks"),
    ERROR_CREATING_NODE("Error creating Node."),
    ERROR_DELETING_NODE("Error deleting Node."),
    ERROR_PERSISTING_NODE("Error persising Node."),
    ERROR_CREATING_PLUGIN("Error creating plug-in."),
    ERROR_REMOVING_PLUGIN("Error removing plug-in."),
    ERROR_CREATING_DIALOG("Error creating dialog."),
    ERROR_ENTITY_NAME_IS_MISSING_MSG("There is no Name attribute."),
    ERROR_EXPANDING_NODE("Error expanding Node."),
    WARING_NODE_WITH_CLASS_NAME("Node does not have a class name attribute."),
    WARNING_NODE_WITHOUT_LICENSE("Node type is not licensed, node skipped:"),
    RESTART_OR_REFRESH_MSG("To see changes please save settings and restart application or click on Refresh All button."),
    RESTART_MSG("To see changes please save settings and restart application."),
    ADD_NODE_TOOLTIP("Add Node"),
    DEL_NODE_TOOLTIP("Delete Node"),
    REFRESH_NODE_TOOLTIP("Refresh Node"),
    REFRESH_TOOLTIP("Refresh All"),
    CUT_NODE_TOOLTIP("Cut Node"),
    COPY_NODE_TOOLTIP("Copy Node"),
    PASTE_NODE_TOOLTIP("Paste Node"),
    CLOSE_NODE_TOOLTIP("Close Node"),
    GO_BACK_TOOLTIP("Go Back one Node"),
    GO_FORWARD_TOOLTIP("Go Forward one Node"),
    GO_HOME_TOOLTIP("Go Home"),
    SETTINGS_TOOLTIP("SettingsPlugin"),
    ABOUT_TOOLTIP("About"),
    LOGOUT_TOOLTIP("Logout"),
    CONFIRM_DELETE_NODE("Are you sure you want to Delete %1?"),
    CONFIRM_CUT_NODE("Are you sure you want to Cut %1?"),
    EXPAND_STUB_NODE_NAME("Expanding..."),
    /**
     * Both prefixes end with a space so they can be joined directly to a following word:
     * ADD_PREFIX followed by "Folder" gives "Add Folder".
     */
    ADD_PREFIX("Add "),
    ABOUT_PREFIX("About "),
    /**
     * The stylesheet is given as a relative path, unlike the images below. The constants after it
     * are plain style class and panel name strings, not paths.
     */
    STYLES_FILE("../css/solnolix.css"),
    ROOT_CONTENT_PANEL_STYLE("root-content-panel"),
    CONTENT_PANEL_STYLE("content-panel"),
    LOGIN_PANEL_STYLE("login-panel"),
    LEFT_PANEL_STYLE("left-panel"),
    RIGHT_PANEL_STYLE("right-panel"),
    APP_BANNER_STYLE("app-banner"),
    TOP_TAB_CONTENT_STYLE("top-tab-content"),
    COMPONENT_PANEL_STYLE("component-panel"),
    HEADER_PANEL_STYLE("header-panel"),
    ABOUT_SEP_PANEL_STYLE("about-sep-panel"),
    LEFT_PANEL_NAME("leftpanel"),
    RIGHT_PANEL_NAME("rightpanel"),
    /**
     * Image paths are slash-separated, have no leading slash and sit under
     * com/solnolix/ide/images. Many icons are paired with a _DISABLED_ICON constant that names a
     * separate file, so a caller must pick the matching constant when a control's enabled state
     * changes.
     */
    LOGO_BLUE_IMAGE("com/solnolix/ide/images/logo_blue.png"),
    LOGO_WHITE_IMAGE("com/solnolix/ide/images/logo_white.png"),
    IDE_ICON("com/solnolix/ide/images/solnolix.ico"),
    IDE_ICON_OTHERS("com/solnolix/ide/images/solnolix.png"),
    FOLDER_ICON("com/solnolix/ide/images/folder.gif"),
    ADD_FOLDER_ICON("com/solnolix/ide/images/add_folder.gif"),
    ADD_SOMETHING_ICON("com/solnolix/ide/images/add_node.gif"),
    ADD_SOMETHING_DISABLED_ICON("com/solnolix/ide/images/add_node_disabled.gif"),
    DEL_SOMETHING_ICON("com/solnolix/ide/images/del_node.gif"),
    DEL_SOMETHING_DISABLED_ICON("com/solnolix/ide/images/del_node_disabled.gif"),
    EDIT_SOMETHING_ICON("com/solnolix/ide/images/edit.gif"),
    EDIT_SOMETHING_DISABLED_ICON("com/solnolix/ide/images/edit_disabled.gif"),
    REFRESH_ICON("com/solnolix/ide/images/refresh.gif"),
    REFRESH_DISABLED_ICON("com/solnolix/ide/images/refresh_disabled.gif"),
    REFRESH_ALL_ICON("com/solnolix/ide/images/refresh_all.gif"),
    CLOSE_DISABLED_ICON("com/solnolix/ide/images/close_disabled.gif"),
    CLOSE_ICON("com/solnolix/ide/images/close.gif"),
    CUT_NODE_ICON("com/solnolix/ide/images/cut.png"),
    CUT_NODE_DISABLED_ICON("com/solnolix/ide/images/cut_disabled.gif"),
    COPY_NODE_ICON("com/solnolix/ide/images/copy.gif"),
    COPY_NODE_DISABLED_ICON("com/solnolix/ide/images/copy_disabled.gif"),
    PASTE_NODE_ICON("com/solnolix/ide/images/paste.gif"),
    PASTE_NODE_DISABLED_ICON("com/solnolix/ide/images/paste_disabled.gif"),
    FILTER_ICON("com/solnolix/ide/images/filter.gif"),
    BACK_ICON("com/solnolix/ide/images/back.gif"),
    BACK_DISABLED_ICON("com/solnolix/ide/images/back_disabled.gif"),
    FORWARD_ICON("com/solnolix/ide/images/forward.gif"),
    FORWARD_DISABLED_ICON("com/solnolix/ide/images/forward_disabled.gif"),
    HOME_ICON("com/solnolix/ide/images/home.gif"),
    SETTINGS_ICON("com/solnolix/ide/images/settings.gif"),
    /**
     * Each of these series gives one image per pixel size as encoded in the file names: the
     * unnumbered constant is 16, then 32, 64 and 128.
     */
    TOOLVERSE_ICON("com/solnolix/ide/images/solnolix_16.png"),
    TOOLVERSE32_ICON("com/solnolix/ide/images/solnolix_32.png"),
    TOOLVERSE64_ICON("com/solnolix/ide/images/solnolix_64.png"),
    TOOLVERSE128_ICON("com/solnolix/ide/images/solnolix_128.png"),
    MIGRATION_ICON("com/solnolix/ide/images/migration_16.png"),
    MIGRATION32_ICON("com/solnolix/ide/images/migration_32.png"),
    MIGRATION64_ICON("com/solnolix/ide/images/migration_64.png"),
    MIGRATION128_ICON("com/solnolix/ide/images/migration_128.png"),
    EXT_SEARCH_ICON("com/solnolix/ide/images/ext_search.gif"),
    EXT_PROGRAMS_ICON("com/solnolix/ide/images/external_programs.gif"),
    GRID_DEFAULTS_ICON("com/solnolix/ide/images/grid_defaults.gif"),
    GRID_DEFAULTS_DISABLED_ICON("com/solnolix/ide/images/grid_defaults_disabled.gif"),
    FIRST_ICON("com/solnolix/ide/images/first.png"),
    FIRST_DISABLED_ICON("com/solnolix/ide/images/first_disabled.png"),
    LAST_ICON("com/solnolix/ide/images/last.png"),
    LAST_DISABLED_ICON("com/solnolix/ide/images/last_disabled.png"),
    PREV_ICON("com/solnolix/ide/images/prev.png"),
    PREV_DISABLED_ICON("com/solnolix/ide/images/prev_disabled.png"),
    NEXT_ICON("com/solnolix/ide/images/next.png"),
    NEXT_DISABLED_ICON("com/solnolix/ide/images/next_disabled.png"),
    SAVE_ICON("com/solnolix/ide/images/save.gif"),
    SAVE_DISABLED_ICON("com/solnolix/ide/images/save_disabled.gif"),
    SAVE_AS_ICON("com/solnolix/ide/images/saveas.gif"),
    SAVE_AS_DISABLED_ICON("com/solnolix/ide/images/saveas_disabled.gif"),
    OPEN_ICON("com/solnolix/ide/images/open.gif"),
    OPEN_DISABLED_ICON("com/solnolix/ide/images/open_disabled.gif"),
    SORT_ICON("com/solnolix/ide/images/sort.gif"),
    LOGOUT_ICON("com/solnolix/ide/images/logout.gif"),
    NEW_OBJ_ICON("com/solnolix/ide/images/new_obj.png");

    /**
     * Declared text of the constant. It is set once by the constructor and read only by toString.
     */
    private String _value;

    private IdeResource(String value) {
        _value = value;
    }

    /**
     * Does not return _value. The lookup is handed to the SystemConfig singleton with this
     * constant as the key, so the result depends on that configuration rather than on the text
     * declared above.
     */
    public String getValue() {

        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * Returns the declared text directly without going through SystemConfig, so string
     * concatenation or logging of a constant shows the built-in value.
     */
    @Override
    public String toString() {

        return _value;
    }

}
