package com.solnolix.ide.plugin.transformator.resource;

import com.solnolix.config.SystemConfig;

/**
 * <p/>
 * Title: TransformatorResource</p>
 * <p/>
 * Description: Transformator Resources.<br>
 */
public enum TransformatorResource {

    /**
     * Title
     */
    TRANSFORMATOR_TITLE("Transform Data Set"),
    /**
     * Transforming label
     */
    TRANSFORMING_DATA_SET("Transforming Data Set..."),
    /**
     * Error transforming label
     */
    ERROR_TRANSFORMING_DATA_SET("Error transforming data set."),
    /**
     * The same transformation setting is open error
     */
    TRANSFORMATOR_ALREADY_EXISTS("Transformation setting " +
            "is in process. Please close current 'Transform Data Set' " +
            "dialog and try again."),
    /**
     * Transform label
     */
    TRANSFORM_LABEL("Transform"),
    /**
     * Transform using label
     */
    TRANSFORM_USING_LABEL("Transform using:"),
    /**
     * Transform icon path
     */
    TRANSFORMATOR_ICON("com/solnolix/ide/plugin/transformator/images/transform.png"),
    /**
     * Disabled transform icon path
     */
    TRANSFORMATOR_DISABLED_ICON("com/solnolix/ide/plugin/transformator/images/transform_disabled.png");

    /**
     * Holds the text or icon resource path given in each constant's declaration; it is set only by
     * the constructor.
     */
    private String _value;

    /**
     * Constructor.
     *
     * @param value value
     */
    TransformatorResource(String value) {
        _value = value;
    }

    /**
     * Gets the value.
     *
     * @return value.
     */
    public String getValue() {
        // Looks the value up in SystemConfig using this constant as the key and does not read
        // _value, so the result can differ from toString.
        return SystemConfig.instance().getObjectProperty(this);
    }

    /**
     * Gets value as a string.
     *
     * @return the string value
     */
    @Override
    public String toString() {
        // Always returns the declared text, whatever SystemConfig holds.
        return _value;
    }
}
