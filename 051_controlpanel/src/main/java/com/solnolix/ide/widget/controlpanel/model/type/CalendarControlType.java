package com.solnolix.ide.widget.controlpanel.model.type;

/**
 * Represents a calendar control type.
 * Use it to display date picker.
 *
 * For example in xml it should looks like
 * <pre>
 * {@code
 *      <control type="calendar" prefY="21" minX="70" maxX="-1">
 &lt;![CDATA[
 &nbsp;{
 &nbsp;&nbsp;"format" : "MM/dd/yyyy",
 &nbsp;&nbsp;"defaultValue" : "Today"
 &nbsp;}
 ]]&gt;
 *              <hint>
 *                  <![CDATA[
 *  Expected format is an actual date, for instance 03/09/2014 or a special value Today or Tomorrow or Yesterday.
 *  ]]
 *              </hint>
 *              <label>Date</label>
 *          </control>
 * }
 * </pre>
 *
 * Sometimes it could be a good idea to make control editable,
 * to do that set attribute "editable" to true into the control tag. For example
 *  <pre>
 * {@code
 *      <control type="calendar" editable="true" prefY="21" minX="70" maxX="-1">
 &lt;![CDATA[
 &nbsp;{
 &nbsp;&nbsp;"format" : "MM/dd/yyyy",
 &nbsp;&nbsp;"defaultValue" : "Today"
 &nbsp;}
 ]]&gt;
 *              <hint>
 *                  <![CDATA[
 *  Expected format is an actual date, for instance 03/09/2014 or a special value Today or Tomorrow or Yesterday.
 *  ]]
 *              </hint>
 *              <label>Date</label>
 *          </control>
 * }
 * </pre>
 */
public class CalendarControlType extends DateTimeControlType {
    public static final String CALENDAR_TYPE = "calendar";

    public CalendarControlType() {
        // Only the type string differs from DateTimeControlType. It inherits default prefY 21, the
        // DateTimeConstraints and the fallback parsing.
        super(CALENDAR_TYPE);
    }
}
