package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.resource.Resource;
import com.solnolix.ui.common.DateTimeConstraints;
import com.solnolix.util.DateUtil;
import com.solnolix.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents a date and time control type.
 * Use it to display date and time picker.
 *
 * For example in xml it should looks like
 * <pre>
 * {@code
 *          <control type="datetime" prefY="21" minX="70" maxX="-1">
 &lt;![CDATA[
 &nbsp;{
 &nbsp;&nbsp;"format" : "yyyy-MM-dd HH:mm:ss",
 &nbsp;&nbsp;"defaultValue" : "+1m"
 &nbsp;}
 ]]&gt;
 *              <hint>
 *                  <![CDATA[
 *  Expected format is an actual date, for instance 03/09/2014 or a special value +1d (tomorrow) or +17h (17 hours from now) and so on.
 *  ]]
 *              </hint>
 *              <label>Reminder</label>
 *          </control>
 * }
 * </pre>
 *
 * Sometimes it could be a good idea to make control editable,
 * to do that set attribute "editable" to true into the control tag. For example
 *  <pre>
 * {@code
 *          <control type="datetime" editable="true" prefY="21" minX="70" maxX="-1">
 &lt;![CDATA[
 &nbsp;{
 &nbsp;&nbsp;"format" : "yyyy-MM-dd HH:mm:ss",
 &nbsp;&nbsp;"defaultValue" : "+1m"
 &nbsp;}
 ]]&gt;
 *              <hint>
 *                  <![CDATA[
 *  Expected format is an actual date, for instance 03/09/2014 or a special value +1d (tomorrow) or +17h (17 hours from now) and so on.
 *  ]]
 *              </hint>
 *              <label>Reminder</label>
 *          </control>
 * }
 * </pre>
 *
 * If the value cannot be parsed with the format from the constraints it falls back to {@link DateUtil#parse}.
 */
public class DateTimeControlType extends ControlType<Date, DateTimeConstraints> {
    public static final String DATE_TIME_TYPE = "datetime";

    public DateTimeControlType() {
        super(DATE_TIME_TYPE);
        setValue(new ControlValue<Date>());
        // Constraints exist from construction, so setValue and setDefaultValue can call
        // getFormat() directly.
        setControlConstraints(new DateTimeConstraints());
    }

    /**
     * Lets subclasses such as CalendarControlType supply their own type string.
     */
    public DateTimeControlType(String type) {
        super(type);
        setValue(new ControlValue<Date>());
        setControlConstraints(new DateTimeConstraints());
    }

    /**
     * {@inheritDoc}
     *
     * Here it returns 21.
     */
    @Override
    public int getDefaultPrefY() {
        return 21;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultValue(String defaultValue) {
        if (defaultValue == null)
            return;

        try {
            // Unlike setValue, there is no DateUtil fallback when a format is set but fails. The
            // failure is logged and the previous default stays.
            if (getControlConstraints().getFormat() != null)
                _defaultValue = new SimpleDateFormat(getControlConstraints().getFormat()).parse(defaultValue);
            else
                _defaultValue = DateUtil.parse(defaultValue);
        } catch (Exception ex) {
            Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(String value) {
        ControlValue<Date> cv = new ControlValue<Date>();
        cv.setValue(null);

        if (value != null) {
            try {
                Date date = null;
                // Tries the configured format first. If that throws, DateUtil.parse gets a second
                // try with the same text.
                if (getControlConstraints().getFormat() != null) {
                    try {
                        // A new SimpleDateFormat is made on each call because instances are not
                        // thread-safe. parse(String) may stop before the end of the text, so
                        // trailing characters after a valid date are accepted.
                        date = new SimpleDateFormat(getControlConstraints().getFormat()).parse(value);
                    } catch (Exception ex) {
                        date = DateUtil.parse(value);
                    }
                } else
                    date = DateUtil.parse(value);
                cv.setValue(date);
            } catch (Exception ex) {
                // If both attempts fail, the error is logged and the value stays null.
                Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);
            }
        }
        setValue(cv);
    }
}
