package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.util.Utils;

/**
 * Represents custom control type.
 *
 * Should be used when toolkit does not support certain control.
 * Using this type developer can inject any custom Swing control into the toolkit.
 *
 * For example in xml it should looks like
 * <pre>
 * {@code
 *          <control type="custom" ctrlClass="com.solnolix.ide.db.util.QueryHistoryCtrl" minX="70" maxX="-1">
 &lt;![CDATA[
 [1,2,3]
 ]]&gt;
 *              <hint>
 *                  <![CDATA[
 *                    Run specified query on any of your database connection.
 *                    After it is done select an action to perform.
 *                  ]]
 *              </hint>
 *              <label>Run Query</label>
 *          </control>
 * }
 * </pre>
 */
public class CustomControlType extends StringControlType {
    public static final String CUSTOM_TYPE = "custom";

    /**
     * Fully qualified class name of the corresponding control.
     */
    private String _controlClassName;

    public CustomControlType() {
        // The control class name stays null until setControlClassName is called. Until then
        // getControlClassName returns null, not this class's name.
        super(CUSTOM_TYPE);
    }

    /**
     * {@inheritDoc}
     *
     * Here it returns _controlClassName;
     */
    @Override
    public String getControlClassName() {
        // Returns the configured custom control class instead of this class's own name.
        return _controlClassName;
    }

    /**
     * {@inheritDoc}
     *
     * Here it returns -1.
     */
    @Override
    public int getDefaultPrefY() {
        return -1;
    }

    /**
     * Sets fully qualified class name of the corresponding control.
     *
     * @param controlClassName Fully qualified class name.
     *                         <p/>
     *                         Cannot be null or empty.
     */
    public void setControlClassName(String controlClassName) {
        // Null or empty names are rejected, so once set the name is never empty.
        if (Utils.isNothing(controlClassName))
            throw new IllegalArgumentException("ControllClassName cannot be null");

        _controlClassName = controlClassName;
    }
}
