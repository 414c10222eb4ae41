package com.solnolix.ui.swing.common;

import com.solnolix.ui.common.DateTimeConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * Date field with a button that opens a month calendar to pick the day. The value is a
 * {@link Date}; changes fire the property "value" on this panel.
 */
public class TCalendar extends JPanel {
    private final DateTimeField _textField;

    private final JButton _button;

    /**
     * Month shown in the popup.
     */
    private final Calendar _month = Calendar.getInstance();

    private final JPopupMenu _popup = new JPopupMenu();

    private final JLabel _monthLabel = new JLabel("", SwingConstants.CENTER);

    private final JPanel _daysPanel = new JPanel(new GridLayout(0, 7, 1, 1));

    /**
     * Creates the field with the locale's date and time format.
     */
    public TCalendar() {
        super(new BorderLayout(2, 0));

        _textField = new DateTimeField();
        _textField.addPropertyChangeListener("value",
                evt -> firePropertyChange("value", evt.getOldValue(), evt.getNewValue()));

        _button = new JButton("...");
        _button.setMargin(new Insets(0, 4, 0, 4));
        _button.addActionListener(evt -> showPopup());

        final JButton prev = new JButton("<");
        prev.setMargin(new Insets(0, 4, 0, 4));
        prev.addActionListener(evt -> moveMonth(-1));

        final JButton next = new JButton(">");
        next.setMargin(new Insets(0, 4, 0, 4));
        next.addActionListener(evt -> moveMonth(1));

        final JPanel header = new JPanel(new BorderLayout());
        header.add(prev, BorderLayout.WEST);
        header.add(_monthLabel, BorderLayout.CENTER);
        header.add(next, BorderLayout.EAST);

        final JPanel calendarPanel = new JPanel(new BorderLayout(0, 3));
        calendarPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        calendarPanel.add(header, BorderLayout.NORTH);
        calendarPanel.add(_daysPanel, BorderLayout.CENTER);

        _popup.add(calendarPanel);

        add(_textField, BorderLayout.CENTER);
        add(_button, BorderLayout.EAST);
    }

    /**
     * Returns the date text field.
     *
     * @return text field
     */
    public DateTimeField getTextField() {
        return _textField;
    }

    /**
     * Returns the date, null if none.
     *
     * @return date
     */
    public Date getValue() {
        return (Date) _textField.getValue();
    }

    /**
     * Sets the date.
     *
     * @param value date or null
     */
    public void setValue(final Date value) {
        _textField.setValue(value);
    }

    /**
     * Sets the format and null handling.
     *
     * @param constraints date constraints
     */
    public void setConstraints(final DateTimeConstraints constraints) {
        _textField.setConstraints(constraints);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        _textField.setEnabled(enabled);
        _button.setEnabled(enabled);
    }

    private void showPopup() {
        _month.setTime(getValue() != null ? getValue() : new Date());
        _month.set(Calendar.DAY_OF_MONTH, 1);

        fillDays();
        _popup.show(this, 0, getHeight());
    }

    private void moveMonth(final int months) {
        _month.add(Calendar.MONTH, months);

        fillDays();
        _popup.pack();
    }

    /**
     * Builds the day grid of the shown month: weekday names, blanks up to the first day, then one
     * button per day with the current day marked.
     */
    private void fillDays() {
        _daysPanel.removeAll();
        _monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(_month.getTime()));

        final String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        final int firstDay = _month.getFirstDayOfWeek();

        for (int i = 0; i < 7; i++)
            _daysPanel.add(new JLabel(weekdays[(firstDay - 1 + i) % 7 + 1], SwingConstants.CENTER));

        final Calendar selected = Calendar.getInstance();
        if (getValue() != null)
            selected.setTime(getValue());

        final int blanks = (_month.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        for (int i = 0; i < blanks; i++)
            _daysPanel.add(new JLabel());

        final int days = _month.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int day = 1; day <= days; day++) {
            final JButton dayButton = new JButton(String.valueOf(day));
            dayButton.setMargin(new Insets(1, 1, 1, 1));

            if (getValue() != null && selected.get(Calendar.YEAR) == _month.get(Calendar.YEAR)
                    && selected.get(Calendar.MONTH) == _month.get(Calendar.MONTH)
                    && selected.get(Calendar.DAY_OF_MONTH) == day)
                dayButton.setForeground(Color.RED);

            final int pickedDay = day;
            dayButton.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent evt) {
                    pickDay(pickedDay);
                }
            });

            _daysPanel.add(dayButton);
        }

        _daysPanel.revalidate();
    }

    /**
     * Sets the value to the picked day, keeping the time of day of the current value.
     */
    private void pickDay(final int day) {
        final Calendar value = Calendar.getInstance();

        if (getValue() != null)
            value.setTime(getValue());
        else {
            value.set(Calendar.HOUR_OF_DAY, 0);
            value.set(Calendar.MINUTE, 0);
            value.set(Calendar.SECOND, 0);
            value.set(Calendar.MILLISECOND, 0);
        }

        value.set(_month.get(Calendar.YEAR), _month.get(Calendar.MONTH), day);

        _popup.setVisible(false);
        setValue(value.getTime());
    }
}
