package com.solnolix.ide.node.file.config;

import com.solnolix.storage.StorageManager;
import com.solnolix.util.Utils;

/**
 * Settings of the file nodes, read from the stored settings ("content" group of
 * content_node_config.xml) with the defaults below.
 */
public final class ContentNodeConfig {
    public static final String MAX_FILE_SIZE_PROP = "content.maxfilesize";
    public static final String MAX_UPLOAD_FILE_SIZE_PROP = "content.maxuploadfilesize";
    public static final String MAX_NUMBER_OF_TABS_PROP = "content.maxnumberoftabs";
    public static final String SHOW_PROGRESS_PROP = "content.showprogress";
    public static final String PREVIEW_BINARY_PROP = "content.previewbinary";
    public static final String SAVE_FILE_KEYSTROKE_PROP = "content.savefilekeystroke";
    public static final String SORT_BY_NAME_KEYSTROKE_PROP = "content.sortbynamekeystroke";
    public static final String SORT_BY_TYPE_KEYSTROKE_PROP = "content.sortbytypekeystroke";
    public static final String SORT_BY_SIZE_KEYSTROKE_PROP = "content.sortbysizekeystroke";
    public static final String SORT_BY_DATE_KEYSTROKE_PROP = "content.sortbydatekeystroke";

    /**
     * Sizes are in kilobytes; zero or less means no limit.
     */
    public static final int DEF_MAX_FILE_SIZE = 1024;
    public static final int DEF_MAX_UPLOAD_FILE_SIZE = 10240;
    public static final int DEF_MAX_NUMBER_OF_TABS = 5;
    public static final boolean DEF_SHOW_PROGRESS = true;
    public static final boolean DEF_PREVIEW_BINARY = true;
    public static final String DEF_SAVE_FILE_KEYSTROKE = "Ctrl S";
    public static final String DEF_SAVE_FILE_KEYSTROKE_MAC = "Meta S";
    public static final String DEF_SORT_BY_NAME_KEYSTROKE = "Ctrl Shift 1";
    public static final String DEF_SORT_BY_NAME_KEYSTROKE_MAC = "Meta Shift 1";
    public static final String DEF_SORT_BY_TYPE_KEYSTROKE = "Ctrl Shift 2";
    public static final String DEF_SORT_BY_TYPE_KEYSTROKE_MAC = "Meta Shift 2";
    public static final String DEF_SORT_BY_SIZE_KEYSTROKE = "Ctrl Shift 3";
    public static final String DEF_SORT_BY_SIZE_KEYSTROKE_MAC = "Meta Shift 3";
    public static final String DEF_SORT_BY_DATE_KEYSTROKE = "Ctrl Shift 4";
    public static final String DEF_SORT_BY_DATE_KEYSTROKE_MAC = "Meta Shift 4";

    private ContentNodeConfig() {
    }

    /**
     * Gets the largest part of a text file that is loaded, in kilobytes.
     *
     * @return the size, zero or less for no limit
     */
    public static int getMaxFileSize() {
        return StorageManager.instance().getIntProperty(MAX_FILE_SIZE_PROP, DEF_MAX_FILE_SIZE);
    }

    /**
     * Gets the largest file that can be added to a folder, in kilobytes.
     *
     * @return the size, zero or less for no limit
     */
    public static int getMaxUploadFileSize() {
        return StorageManager.instance().getIntProperty(MAX_UPLOAD_FILE_SIZE_PROP, DEF_MAX_UPLOAD_FILE_SIZE);
    }

    /**
     * Gets how many file editors can be open at once.
     *
     * @return the number of tabs
     */
    public static int getMaxNumberOfTabs() {
        return StorageManager.instance().getIntProperty(MAX_NUMBER_OF_TABS_PROP, DEF_MAX_NUMBER_OF_TABS);
    }

    /**
     * Tells whether a progress dialog is shown while a file opens.
     *
     * @return true to show progress
     */
    public static boolean isShowProgress() {
        return StorageManager.instance().getBooleanProperty(SHOW_PROGRESS_PROP, DEF_SHOW_PROGRESS);
    }

    /**
     * Tells whether binary files are loaded as soon as their editor is activated.
     *
     * @return true to load binary files at once
     */
    public static boolean isPreviewBinary() {
        return StorageManager.instance().getBooleanProperty(PREVIEW_BINARY_PROP, DEF_PREVIEW_BINARY);
    }

    /**
     * Gets the key stroke for saving a text file.
     *
     * @return the key stroke, such as "Ctrl S"
     */
    public static String getSaveFileKeyStroke() {
        return getKeyStroke(SAVE_FILE_KEYSTROKE_PROP, DEF_SAVE_FILE_KEYSTROKE, DEF_SAVE_FILE_KEYSTROKE_MAC);
    }

    /**
     * Gets the key stroke for sorting a folder by name.
     *
     * @return the key stroke, such as "Ctrl S"
     */
    public static String getSortByNameKeyStroke() {
        return getKeyStroke(SORT_BY_NAME_KEYSTROKE_PROP, DEF_SORT_BY_NAME_KEYSTROKE, DEF_SORT_BY_NAME_KEYSTROKE_MAC);
    }

    /**
     * Gets the key stroke for sorting a folder by type.
     *
     * @return the key stroke, such as "Ctrl S"
     */
    public static String getSortByTypeKeyStroke() {
        return getKeyStroke(SORT_BY_TYPE_KEYSTROKE_PROP, DEF_SORT_BY_TYPE_KEYSTROKE, DEF_SORT_BY_TYPE_KEYSTROKE_MAC);
    }

    /**
     * Gets the key stroke for sorting a folder by size.
     *
     * @return the key stroke, such as "Ctrl S"
     */
    public static String getSortBySizeKeyStroke() {
        return getKeyStroke(SORT_BY_SIZE_KEYSTROKE_PROP, DEF_SORT_BY_SIZE_KEYSTROKE, DEF_SORT_BY_SIZE_KEYSTROKE_MAC);
    }

    /**
     * Gets the key stroke for sorting a folder by date.
     *
     * @return the key stroke, such as "Ctrl S"
     */
    public static String getSortByDateKeyStroke() {
        return getKeyStroke(SORT_BY_DATE_KEYSTROKE_PROP, DEF_SORT_BY_DATE_KEYSTROKE, DEF_SORT_BY_DATE_KEYSTROKE_MAC);
    }

    private static String getKeyStroke(final String prop, final String def, final String defMac) {
        return StorageManager.instance().getStringProperty(prop, Utils.isMac() ? defMac : def);
    }
}
