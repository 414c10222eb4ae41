package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.node.file.FileNodeText;
import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.ide.node.file.controller.FileNodeTextEditorControllerAdapter;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.view.FileNodeTextEditor;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.view.View;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.ui.swing.codeeditor.CodeEditorPanel;
import com.solnolix.ui.swing.codeeditor.RSyntaxTextAreaParserType;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.SwingUtils;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.util.Utils;
import com.solnolix.util.lang.ParserType;

import java.awt.Component;
import java.awt.Point;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Implements {@link FileNodeTextEditor}.
 */
public class FileNodeTextEditorSwing extends FileNodeEditorSwing<FileNodeTextEditorControllerAdapter> implements FileNodeTextEditor
{
  /**
   * Button used to save the file.
   */
  private TButton _saveButton;

  /**
   * Code editor.
   */
  private CodeEditorPanel _editorPanel;

  /**
   * Label with Parser.
   */
  private JLabel _langLabel;

  /**
   * Loaded file size.
   */
  private JLabel _loadedSizeLabel;

  /**
   * Truncated flag.
   */
  private boolean _truncated = false;

  /**
   * Activate this editor.
   *
   * @param view the parent view.
   */
  public void activate(View view)
  {
    super.activate(view);

    // Binary files are not loaded unless binary preview is turned on. The editor is made
    // read-only, the parser combo is disabled and placeholder text is shown instead of file
    // content.
    if (getFileNodeEditorControllerAdapter().getNode().isBinary() && !ContentNodeConfig.isPreviewBinary())
    {
      _editorPanel.getCodeEditor().setEditable(false);
      _editorPanel.getLangCb().setEnabled(false);

      _editorPanel.setText(FileNodeResource.EMPTY_TEXT.getValue());
    }
    else
    {
      // by default when user opens file it is editable
      _editorPanel.getCodeEditor().setEditable(true);

      // Non-binary files, and binary files when preview is on, are opened with true; preview()
      // passes false instead.
      getFileNodeEditorControllerAdapter().openFile(true);
    }
  }

  /**
   * Add post buttons.
   * <p>
   *
   * @param tool tool bar
   */
  public void addPostControls(TToolBar tool)
  {
    tool.addSeparator();

    // The save button exists only after this runs, so it must run before registerControls() and
    // before any setText() or updateControls() call, which read it.
    _saveButton = tool.addButton("savefilecmd", "", null,
                                 ImageLocatorSwing.getIcon(IdeResource.SAVE_ICON.getValue()),
                                 ImageLocatorSwing.getIcon(IdeResource.SAVE_DISABLED_ICON.getValue()),
                                 FileNodeResource.SAVE_FILE_TOOLTIP.getValue(), null, 0, true);

    _langLabel = new JLabel(FileNodeResource.PARSER_LABEL.getValue());
    _langLabel.setFont(UiStyleSwing.LABEL_FONT);

    tool.addComp(_langLabel, 0.0, 0);
    // The combo comes from the editor panel, so createEditorPanel() must already have run or this
    // fails with a null panel.
    tool.addComp(_editorPanel.getLangCb());
  }

  /**
   * Add post controls to the infoPanel.
   *
   * @param infoPanel info panel.
   */
  public void addPostIntoControls(TToolBar infoPanel)
  {
    JLabel loadedSizeLabel = new JLabel(FileNodeResource.LOADED_LABEL.getValue());
    loadedSizeLabel.setFont(UiStyleSwing.LABEL_FONT);

    // This label is filled by updateLabels(), so this method must run before that.
    _loadedSizeLabel = new JLabel();

    infoPanel.addComp(loadedSizeLabel, 0.0, 5);
    infoPanel.addComp(_loadedSizeLabel, 0.0, 0);
  }

  /**
   * @see FileNodeTextEditorSwing
   */
  @Override
  public FileNodeTextEditorControllerAdapter createControllerAdapter()
  {
    return new FileNodeTextEditorControllerAdapter(this);
  }

  /**
   * Create editor panel used by the editor.
   *
   * @param mainPanel main panel.
   * @return editor panel used by the editor.
   */
  public Component createEditorPanel(JPanel mainPanel)
  {
    // The UUID suffix gives every open file its own editor id. Parsing starts as NONE until
    // setText() selects the real parser type. When no property is stored, line numbers and
    // anti-aliasing are off, while bookmarks and folding are on.
    _editorPanel =
      new CodeEditorPanel("file"+ Utils.getUUIDName(), RSyntaxTextAreaParserType.NONE.getName(), null,
                          getControllerAdapter().getKeyMapping(),
                          StorageManager.instance().getBooleanProperty("codeeditor.showlinenumbers", false),
                          false, false, false,
                          StorageManager.instance().getBooleanProperty("codeeditor.useantialiasing", false),
                          StorageManager.instance().getBooleanProperty("codeeditor.enablebookmarks", true),
                          StorageManager.instance().getBooleanProperty("codeeditor.enablefolding", true));

    return _editorPanel;
  }

  /**
   * Requests focus for the editor.
   *
   * @param lastPos if true cursor is moved to the last position
   */
  public void doRequestFocus(boolean lastPos)
  {
    _editorPanel.doRequestFocus(lastPos);
  }

  /**
   * Get cursor position.
   *
   * @return cursor position.
   */
  public Point getCursorPosition()
  {
    return _editorPanel.getCursorPosition();
  }

  /**
   * Returns editor id associated with the code editor panel.
   *
   * @return editor id associated with the code editor panel.
   */
  public String getEditorId()
  {
    return _editorPanel.getEditorId();
  }

  /**
   * Returns selected text if there is any text selected in the editor.
   *
   * @return selected text if there is any text selected in the editor.
   */
  public String getSelectedText()
  {
    return _editorPanel.getSelectedText();
  }

  /**
   * Get editor text.
   *
   * @return editor text.
   */
  public String getText()
  {
    return _editorPanel.getText();
  }

  /**
   * Returns text editor used by this panel.
   *
   * @return text editor used by this panel.
   */
  public TextEditor getTextEditor()
  {
    return _editorPanel.getTextEditor();
  }

  /**
   * Returns word at the cursor position.
   *
   * @param boundary symbol considered as a boundary
   * @return word at the cursor position.
   */
  public String getWordAtCursor(Set<Character> boundary)
  {
    return _editorPanel.getWordAtCursor(boundary);
  }

  /**
   * Returns true if Editable.
   *
   * @return true if Editable.
   */
  public boolean isEditable()
  {
    return _editorPanel.getCodeEditor().isEditable();
  }

  /**
   * Preview the file.
   */
  public void preview()
  {
    // This undoes the read-only state and the disabled combo that activate() set for binary files,
    // then opens the file with false.
    _editorPanel.getCodeEditor().setEditable(true);
    _editorPanel.getLangCb().setEnabled(true);

    getFileNodeEditorControllerAdapter().openFile(false);
  }

  /**
   * Performs a code editor refresh.
   */
  public void refreshEditor()
  {
    _editorPanel.refreshEditor();
  }

  /**
   * Register controls.
   *
   * @param view view which has this editor.
   */
  public void registerControls(View view)
  {
    // The save button is added before the superclass registers its own controls.
    getControllerAdapter().addComponent(view, _saveButton);

    super.registerControls(view);
  }

  /**
   * Replace the given text into the editor.
   *
   * @param filter search filter.
   */
  public void replace(TextEditorSearch filter)
  {
    _editorPanel.replace(filter);
  }

  /**
   * Replace all the text in the editor.
   *
   * @param filter search filter.
   */
  public void replaceAll(TextEditorSearch filter)
  {
    _editorPanel.replaceAll(filter);
  }

  /**
   * Search for the given text into the editor.
   *
   * @param filter search filter.
   */
  public void search(TextEditorSearch filter)
  {
    _editorPanel.search(filter);
  }

  /**
   * Set cursor position.
   *
   * @param caretPosition caret position.
   * @param moveCursor    if true cursor will move to the position.
   */
  public void setCursorPosition(Point caretPosition, boolean moveCursor)
  {
    _editorPanel.setCursorPosition(caretPosition, moveCursor);
  }

  /**
   * Update the editor using the given text.
   *
   * @param value text value.
   */
  public void setText(String value)
  {
    _editorPanel.setText(value);
  }

  /**
   * Update the editor using the given text.
   *
   * @param value      text value.
   * @param parserType parsed type.
   * @param truncated  true if the text truncated.
   */
  public void setText(String value, ParserType parserType, boolean truncated)
  {
    // The flag is stored first because both the line below and updateControls() use it to decide
    // whether saving is allowed.
    _truncated = truncated;

    SwingUtils.requestFocus(_editorPanel.getCodeEditor());

    _editorPanel.setText(value);
    // After new text replaces the old, the cursor is reset to (0, 1), so a position from the
    // previous text is not carried over.
    _editorPanel.setCursorPosition(new Point(0, 1), true);

    // Saving is allowed only for editable, non-truncated text, so a partially loaded text cannot
    // be saved.
    _saveButton.setEnabled(_editorPanel.getCodeEditor().isEditable() && !_truncated);

    // parserType must not be null. The combo shows the name of the parser chosen for this text.
    _editorPanel.getLangCb().setSelectedItem(parserType.getName());
  }

  /**
   * Unregister controls.
   * <p>
   *
   * @param view view which has this editor.
   */
  public void unRegisterControls(View view)
  {
    getControllerAdapter().removeComponent(view, _saveButton);
    getControllerAdapter().removeComponent(view, _loadedSizeLabel);

    super.unRegisterControls(view);
  }

  /**
   * Update all the controls. <p>
   */
  public void updateControls()
  {
    // This must follow the same rule as setText(), or the save button state will depend on which
    // method ran last.
    _saveButton.setEnabled(_editorPanel.getCodeEditor().isEditable() && !_truncated);
  }

  /**
   * Update labels.
   */
  public void updateLabels()
  {
    super.updateLabels();

    // The superclass labels are updated first, then the loaded size is shown as text.
    _loadedSizeLabel.setText(Utils.makeString(getFileNodeEditorControllerAdapter().getNode().getLoadedFileSize()));
  }
}
