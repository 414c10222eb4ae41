package com.solnolix.ui.swing.codeeditor;

import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.KeyMapping;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.util.log.Logger;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RUndoManager;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

/**
 * Syntax colouring text editor. Cursor positions are points whose x is the column (from 0) and
 * whose y is the line (from 1). Indent size, tab mode, caret blink rate and undo levels follow the
 * stored code editor settings ("codeeditor.indentunit", "tabmode", "cursorinterval", "undosize").
 */
public class CodeEditor extends RSyntaxTextArea implements TextEditor {
    /**
     * When true the caret follows new text to its end, as a log does; otherwise new text is shown
     * from its start.
     */
    private final boolean _autoScroll;

    /**
     * Creates the editor.
     *
     * @param name       component name, also the editor id
     * @param lang       language name, see {@link RSyntaxTextAreaParserType}
     * @param keyMapping key strokes and actions to install, may be null
     * @param textWrap   wrap long lines
     * @param autoScroll keep the caret at the end of the text after setText
     * @param antiAlias  anti-alias the text
     * @param folding    enable code folding
     */
    public CodeEditor(final String name, final String lang,
                      final KeyMapping keyMapping, final boolean textWrap,
                      final boolean autoScroll, final boolean antiAlias,
                      final boolean folding) {
        _autoScroll = autoScroll;

        setName(name);
        setLang(lang);
        setLineWrap(textWrap);
        setWrapStyleWord(true);
        setAntiAliasingEnabled(antiAlias);
        setCodeFoldingEnabled(folding);

        setTabSize(StorageManager.instance().getIntProperty("codeeditor.indentunit", 2));
        setTabsEmulated("spaces".equalsIgnoreCase(
                StorageManager.instance().getStringProperty("codeeditor.tabmode", "spaces")));
        getCaret().setBlinkRate(StorageManager.instance().getIntProperty("codeeditor.cursorinterval", 800));

        if (keyMapping != null)
            addKeyMapping(keyMapping);
    }

    /**
     * Installs the key strokes of the mapping on this editor, ahead of the editor's own bindings.
     */
    private void addKeyMapping(final KeyMapping keyMapping) {
        final InputMap inputMap = keyMapping.getInputMap(this);
        final ActionMap actionMap = keyMapping.getActionMap();

        if (inputMap != null && inputMap.keys() != null)
            for (KeyStroke keyStroke : inputMap.keys())
                getInputMap(WHEN_FOCUSED).put(keyStroke, inputMap.get(keyStroke));

        if (actionMap != null && actionMap.keys() != null)
            for (Object key : actionMap.keys())
                getActionMap().put(key, actionMap.get(key));
    }

    /**
     * The undo history keeps as many edits as the "codeeditor.undosize" setting says.
     */
    @Override
    protected RUndoManager createUndoManager() {
        final RUndoManager undoManager = super.createUndoManager();
        undoManager.setLimit(StorageManager.instance().getIntProperty("codeeditor.undosize", 50));

        return undoManager;
    }

    /**
     * Requests the focus for the editor.
     *
     * @param lastpos if true the caret, left where it was, is scrolled into view
     */
    public void doRequestFocus(final boolean lastpos) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                requestFocusInWindow();

                if (lastpos)
                    scrollToCaret();
            }
        });
    }

    /**
     * Returns the caret position: x is the column (from 0), y the line (from 1).
     *
     * @return caret position
     */
    public Point getCursorPosition() {
        try {
            final int pos = getCaretPosition();
            final int line = getLineOfOffset(pos);

            return new Point(pos - getLineStartOffset(line), line + 1);
        } catch (BadLocationException ex) {
            return new Point(0, 1);
        }
    }

    /**
     * Returns the editor id, which is the component name.
     *
     * @return editor id
     */
    public String getEditorId() {
        return getName();
    }

    /**
     * Returns this editor.
     *
     * @return this editor
     */
    public TextEditor getTextEditor() {
        return this;
    }

    /**
     * Returns the word around the caret. A word ends at white space or at one of the given
     * characters.
     *
     * @param terminators characters that end a word, may be null
     * @return word at the caret, or null if there is none
     */
    public String getWordAtCursor(final Set<Character> terminators) {
        final String text = getText();
        final int pos = Math.min(getCaretPosition(), text.length());

        int start = pos;
        while (start > 0 && !isTerminator(text.charAt(start - 1), terminators))
            start--;

        int end = pos;
        while (end < text.length() && !isTerminator(text.charAt(end), terminators))
            end++;

        return start < end ? text.substring(start, end) : null;
    }

    private static boolean isTerminator(final char c, final Set<Character> terminators) {
        return Character.isWhitespace(c) || (terminators != null && terminators.contains(c));
    }

    /**
     * Moves the caret to the start of the given line (from 1).
     *
     * @param line line number
     */
    public void gotoLine(final int line) {
        moveCaret(new Point(0, line));
    }

    /**
     * Lays the editor out and paints it again.
     */
    public void refreshEditor() {
        revalidate();
        repaint();
    }

    /**
     * Replaces the next match of the search, then selects the match after it.
     *
     * @param filter search settings
     */
    public void replace(final TextEditorSearch filter) {
        final SearchContext context = createContext(filter);

        if (context == null)
            return;

        try {
            feedback(SearchEngine.replace(this, context));
        } catch (PatternSyntaxException ex) {
            patternError(ex);
        }
    }

    /**
     * Replaces all matches of the search.
     *
     * @param filter search settings
     */
    public void replaceAll(final TextEditorSearch filter) {
        final SearchContext context = createContext(filter);

        if (context == null)
            return;

        try {
            feedback(SearchEngine.replaceAll(this, context));
        } catch (PatternSyntaxException ex) {
            patternError(ex);
        }
    }

    /**
     * Selects the next match of the search.
     *
     * @param filter search settings
     */
    public void search(final TextEditorSearch filter) {
        final SearchContext context = createContext(filter);

        if (context == null)
            return;

        try {
            feedback(SearchEngine.find(this, context));
        } catch (PatternSyntaxException ex) {
            patternError(ex);
        }
    }

    /**
     * Builds the search context from the filter. On the first search of a dialog whose scope is
     * the start of the document, the caret goes to the start (or, searching back, the end) first.
     *
     * @return search context, or null if there is nothing to search for
     */
    private SearchContext createContext(final TextEditorSearch filter) {
        if (filter == null || filter.getSearchStr() == null || filter.getSearchStr().isEmpty())
            return null;

        final boolean forward = filter.getDirection() == null || filter.getDirection() != 1;

        final SearchContext context = new SearchContext(filter.getSearchStr());
        context.setReplaceWith(filter.getReplaceStr() != null ? filter.getReplaceStr() : "");
        context.setSearchForward(forward);
        context.setMatchCase(Boolean.TRUE.equals(filter.getCaseSens()));
        context.setRegularExpression(Boolean.TRUE.equals(filter.getRegExp()));
        context.setWholeWord(Boolean.TRUE.equals(filter.getWholeWord()));
        context.setMarkAll(false);

        if (filter.isFirst() && filter.getScope() != null && filter.getScope() == 0)
            setCaretPosition(forward ? 0 : getDocument().getLength());

        return context;
    }

    private void feedback(final SearchResult result) {
        if (result == null || !result.wasFound())
            UIManager.getLookAndFeel().provideErrorFeedback(this);
    }

    private void patternError(final PatternSyntaxException ex) {
        UIManager.getLookAndFeel().provideErrorFeedback(this);
        Logger.log(2, this, ex.getMessage(), ex);
    }

    /**
     * Moves the caret to the given position: x is the column (from 0), y the line (from 1). Both
     * are kept inside the text.
     *
     * @param point    position, nothing happens if null
     * @param schedule if true the caret moves later on the event thread, after pending events
     */
    public void setCursorPosition(final Point point, final boolean schedule) {
        if (point == null)
            return;

        if (!schedule) {
            moveCaret(point);
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                moveCaret(point);
            }
        });
    }

    private void moveCaret(final Point point) {
        try {
            final int line = Math.max(0, Math.min(point.y - 1, getLineCount() - 1));
            final int start = getLineStartOffset(line);
            int end = getLineEndOffset(line);

            // the line end includes the line separator, except on the last line
            if (end > start && line < getLineCount() - 1)
                end--;

            setCaretPosition(Math.max(start, Math.min(start + point.x, end)));
            scrollToCaret();
        } catch (BadLocationException ex) {
            Logger.log(0, this, ex.getMessage(), ex);
        }
    }

    private void scrollToCaret() {
        try {
            final Rectangle2D rect = modelToView2D(getCaretPosition());

            if (rect != null)
                scrollRectToVisible(rect.getBounds());
        } catch (BadLocationException ex) {
            Logger.log(0, this, ex.getMessage(), ex);
        }
    }

    /**
     * Sets the syntax style by language name; an unknown name turns colouring off.
     *
     * @param lang language name
     */
    public void setLang(final String lang) {
        setSyntaxEditingStyle(RSyntaxTextAreaParserType.getByName(lang).getStyle());
    }

    /**
     * Replaces the text. The caret goes to the end when the editor follows its text, else to
     * the start.
     *
     * @param text new text
     */
    @Override
    public void setText(final String text) {
        super.setText(text);

        setCaretPosition(_autoScroll ? getDocument().getLength() : 0);
    }
}
