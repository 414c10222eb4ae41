package com.solnolix.ui.swing.codeeditor;

import com.solnolix.ui.common.KeyMapping;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.ImageLocatorSwing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Panel holding a {@link CodeEditor} in a scroll pane with an optional line number and bookmark
 * gutter, and an optional language panel with the language combo box above it.
 */
public class CodeEditorPanel extends JPanel {
    private CodeEditor _codeEditor;

    private RTextScrollPane _scrollPane;

    private JComboBox<String> _langCb;

    private JPanel _langPanel;

    /**
     * Creates an empty panel; {@link #init} builds the editor.
     */
    public CodeEditorPanel() {
        super(new BorderLayout());
    }

    /**
     * Creates the panel and its editor, see {@link #init}.
     */
    public CodeEditorPanel(final String componentName, final String lang,
                           final Dimension size, final KeyMapping keyMapping,
                           final boolean lineNumbers, final boolean textWrap,
                           final boolean autoScroll, final boolean noBorder,
                           final boolean antiAlias, final boolean bookmarks,
                           final boolean folding) {
        this();

        init(componentName, lang, size, keyMapping, lineNumbers, textWrap, autoScroll, noBorder,
                antiAlias, bookmarks, folding);
    }

    /**
     * Builds the editor, replacing one built before.
     *
     * @param componentName name of the editor component, also its editor id
     * @param lang          language name, see {@link RSyntaxTextAreaParserType}
     * @param size          preferred size, may be null
     * @param keyMapping    key strokes and actions for the editor, may be null
     * @param lineNumbers   show line numbers
     * @param textWrap      wrap long lines
     * @param autoScroll    keep the caret at the end of the text after setText, as a log does
     * @param noBorder      no border around the scroll pane, for a panel inside a tab
     * @param antiAlias     anti-alias the text
     * @param bookmarks     allow bookmarks in the gutter
     * @param folding       enable code folding
     */
    public void init(final String componentName, final String lang,
                     final Dimension size, final KeyMapping keyMapping,
                     final boolean lineNumbers, final boolean textWrap,
                     final boolean autoScroll, final boolean noBorder,
                     final boolean antiAlias, final boolean bookmarks,
                     final boolean folding) {
        removeAll();

        _codeEditor = new CodeEditor(componentName, lang, keyMapping, textWrap, autoScroll,
                antiAlias, folding);

        _scrollPane = new RTextScrollPane(_codeEditor, lineNumbers);
        _scrollPane.setFoldIndicatorEnabled(folding);
        _scrollPane.setIconRowHeaderEnabled(bookmarks);
        _scrollPane.getGutter().setBookmarkingEnabled(bookmarks);

        if (bookmarks)
            _scrollPane.getGutter().setBookmarkIcon(
                    ImageLocatorSwing.getIcon(UiResource.BOOKMARK_ICON.getValue()));

        if (noBorder)
            _scrollPane.setBorder(BorderFactory.createEmptyBorder());

        if (size != null)
            _scrollPane.setPreferredSize(size);

        final DefaultComboBoxModel<String> langModel = new DefaultComboBoxModel<String>();

        for (RSyntaxTextAreaParserType type : RSyntaxTextAreaParserType.values())
            langModel.addElement(type.getName());

        _langCb = new JComboBox<String>(langModel) {
            @Override
            public void setSelectedItem(final Object item) {
                // any spelling of a language name selects its entry, an unknown one selects None
                super.setSelectedItem(RSyntaxTextAreaParserType.getByName(
                        item != null ? item.toString() : null).getName());
            }
        };
        _langCb.setSelectedItem(lang);
        _langCb.addItemListener(new ItemListener() {
            public void itemStateChanged(final ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED)
                    _codeEditor.setLang((String) event.getItem());
            }
        });

        _langPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        _langPanel.setVisible(false);

        add(_langPanel, BorderLayout.NORTH);
        add(_scrollPane, BorderLayout.CENTER);

        revalidate();
    }

    /**
     * Shows or hides the language panel with the language combo box above the editor.
     *
     * @param hasLangPanel true to show it
     */
    public void setHasLangPanel(final boolean hasLangPanel) {
        if (hasLangPanel && _langCb.getParent() == null)
            _langPanel.add(_langCb);

        _langPanel.setVisible(hasLangPanel);
        revalidate();
    }

    /**
     * Returns the editor, null before {@link #init}.
     *
     * @return code editor
     */
    public CodeEditor getCodeEditor() {
        return _codeEditor;
    }

    /**
     * Returns the language combo box; selecting a language changes the syntax colouring.
     *
     * @return language combo box
     */
    public JComboBox<String> getLangCb() {
        return _langCb;
    }

    /**
     * @see CodeEditor#doRequestFocus(boolean)
     */
    public void doRequestFocus(final boolean lastpos) {
        _codeEditor.doRequestFocus(lastpos);
    }

    /**
     * @see CodeEditor#getCursorPosition()
     */
    public Point getCursorPosition() {
        return _codeEditor.getCursorPosition();
    }

    /**
     * @see CodeEditor#getEditorId()
     */
    public String getEditorId() {
        return _codeEditor.getEditorId();
    }

    /**
     * Returns the selected text, null if none.
     *
     * @return selected text
     */
    public String getSelectedText() {
        return _codeEditor.getSelectedText();
    }

    /**
     * Returns the editor text.
     *
     * @return text
     */
    public String getText() {
        return _codeEditor.getText();
    }

    /**
     * Returns the editor.
     *
     * @return text editor
     */
    public TextEditor getTextEditor() {
        return _codeEditor;
    }

    /**
     * @see CodeEditor#getWordAtCursor(Set)
     */
    public String getWordAtCursor(final Set<Character> terminators) {
        return _codeEditor.getWordAtCursor(terminators);
    }

    /**
     * @see CodeEditor#refreshEditor()
     */
    public void refreshEditor() {
        _codeEditor.refreshEditor();
    }

    /**
     * @see CodeEditor#replace(TextEditorSearch)
     */
    public void replace(final TextEditorSearch filter) {
        _codeEditor.replace(filter);
    }

    /**
     * @see CodeEditor#replaceAll(TextEditorSearch)
     */
    public void replaceAll(final TextEditorSearch filter) {
        _codeEditor.replaceAll(filter);
    }

    /**
     * @see CodeEditor#search(TextEditorSearch)
     */
    public void search(final TextEditorSearch filter) {
        _codeEditor.search(filter);
    }

    /**
     * @see CodeEditor#setCursorPosition(Point, boolean)
     */
    public void setCursorPosition(final Point point, final boolean schedule) {
        _codeEditor.setCursorPosition(point, schedule);
    }

    /**
     * @see CodeEditor#setText(String)
     */
    public void setText(final String text) {
        _codeEditor.setText(text);
    }
}
