/*
 * Shows a finished JFreeChart in a dialog whose preferred size comes from ChartConfig. display()
 * takes the window title from the chart, wraps the chart in a ChartPanel, adds a right-aligned
 * close button that disposes the dialog, and then makes the dialog visible.
 */
package com.solnolix.ide.plugin.chart.view.swing;

import com.solnolix.ide.plugin.chart.config.ChartConfig;
import com.solnolix.ide.plugin.chart.resource.ChartResource;
import com.solnolix.ide.plugin.chart.view.ChartView;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.TDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Implementation of the chart dialog with Swing.
 */
public class ChartSwing extends TDialog implements ChartView {
    private JButton _closeButton;

    public ChartSwing() {
        super(ChartResource.CHART_TITLE.getValue(), true);
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(ChartConfig.getChartWidth(), ChartConfig.getChartHeight()));
    }

    /**
     * @inheritDoc
     */
    @Override
    public void display(JFreeChart chart) {
        // Requires the chart to carry a title, since its text is read with no null check.
        setTitle(chart.getTitle().getText());

        // The true argument turns on the ChartPanel's off-screen buffer for drawing.
        ChartPanel chartPanel = new ChartPanel(chart, true);

        final ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));

        _closeButton = new JButton(UiResource.CLOSE_LABEL.getValue());
        _closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposing releases the dialog rather than just hiding it.
                dispose();
            }
        });
        btnPanel.add(_closeButton);

        add(chartPanel, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        // Making close the default button lets Enter dismiss the chart.
        setDefaultButton(_closeButton);

        setVisible(true);
    }
}
