package com.solnolix.ui.swing.common;

import com.solnolix.ui.resource.UiResource;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Field to pick a local file: the button opens a file chooser, the text field shows the name of
 * the chosen file and may be edited to change the name.
 */
public class FileSelectField extends JPanel {
    private final JTextField _field;

    private final JButton _button;

    private File _selectedFile;

    /**
     * Creates the field.
     */
    public FileSelectField() {
        super(new BorderLayout(2, 0));

        _field = new JTextField();

        _button = new JButton("...");
        _button.setMargin(new Insets(0, 4, 0, 4));
        _button.setToolTipText(UiResource.SELECT_FILE_TOOLTIP.getValue());
        _button.addActionListener(evt -> selectFile());

        add(_field, BorderLayout.CENTER);
        add(_button, BorderLayout.EAST);
    }

    /**
     * Returns the button that opens the file chooser.
     *
     * @return button
     */
    public JButton getButton() {
        return _button;
    }

    /**
     * Returns the file name in the text field.
     *
     * @return file name, empty if none
     */
    public String getFileName() {
        return _field.getText();
    }

    /**
     * Returns the chosen file, null if none.
     *
     * @return file
     */
    public File getSelectedFile() {
        return _selectedFile;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        _field.setEnabled(enabled);
        _button.setEnabled(enabled);
    }

    private void selectFile() {
        final JFileChooser chooser = new JFileChooser(
                _selectedFile != null ? _selectedFile.getParentFile() : null);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setSelectedFile(_selectedFile);
        chooser.setDialogTitle(UiResource.SELECT_FILE_TOOLTIP.getValue());

        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;

        _selectedFile = chooser.getSelectedFile();
        _field.setText(_selectedFile.getName());
    }
}
