/*
 * Holds the property keys for the record dialog's settings, each paired with a DEF_ value. Callers
 * pass the key and its default together to StorageManager, and the default applies when no value
 * is stored.
 */
package com.solnolix.ide.plugin.crud.config;

public interface CrudConfig {
    public static final String CRUD_KEYSTROKE_PROP = "crud.keystroke";
    public static final String CRUD_VIEWER_WIDTH_PROP = "crud.viewerwidth";
    public static final String CRUD_VIEWER_HEIGHT_PROP = "crud.viewerheight";
    /**
     * When true, each move between records in the dialog also moves the table's selected row.
     */
    public static final String CRUD_FOLLOW_RECORD_PROP = "crud.followrecord";
    /**
     * Character fields whose size or precision exceeds this value are shown in a wrapping code
     * control. With the default of 100, a field of size 255 gets that control and one of size 50
     * does not.
     */
    public static final String CRUD_VIEW_AS_CLOB_AFTER_SIZE_PROP = "crud.clobaftersize";
    public static final String CRUD_BLOB_HEIGHT_PROP = "crud.blobheight";
    /**
     * When true, binary fields are shown as text in the code control instead of as an image.
     */
    public static final String CRUD_BLOB_AS_CLOB_PROP = "crud.blobasclob";
    public static final String CRUD_PREVIEW_WIDTH_PROP = "crud.previewwidth";
    public static final String CRUD_PREVIEW_HEIGHT_PROP = "crud.previewheight";

    public static final String DEF_CRUD_KEYSTROKE = "F4";
    public static final int DEF_CRUD_VIEWER_WIDTH = 800;
    public static final int DEF_CRUD_VIEWER_HEIGHT = 600;
    public static final boolean DEF_CRUD_FOLLOW_RECORD = false;
    public static final int DEF_CRUD_VIEW_AS_CLOB_AFTER_SIZE = 100;
    public static final int DEF_CRUD_BLOB_HEIGHT = 200;
    public static final boolean DEF_CRUD_BLOB_AS_CLOB = false;
    public static final int DEF_CRUD_PREVIEW_WIDTH = 200;
    public static final int DEF_CRUD_PREVIEW_HEIGHT = 200;
}
