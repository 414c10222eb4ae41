package com.solnolix.ui.common;

import java.awt.Point;
import java.util.Set;

/**
 * A component or controller that edits text: read and replace the text, move the cursor, search
 * and replace.
 */
public interface TextEditor {

    /**
     * Moves the keyboard focus into the editor.
     *
     * @param lastPos implementation specific flag (keep the last cursor position or force a
     *                refresh).
     */
    void doRequestFocus(boolean lastPos);

    /**
     * @return cursor position, x is the column and y the line.
     */
    Point getCursorPosition();

    /**
     * @return id that tells this editor from others.
     */
    String getEditorId();

    /**
     * @return selected text or null.
     */
    String getSelectedText();

    /**
     * @return the whole text.
     */
    String getText();

    /**
     * @return the editor that does the work; may be this object.
     */
    TextEditor getTextEditor();

    /**
     * Returns the word at the cursor.
     *
     * @param delimiters characters that end a word.
     * @return the word or null.
     */
    String getWordAtCursor(Set<Character> delimiters);

    /**
     * @return true when the text may be changed.
     */
    boolean isEditable();

    /**
     * Repaints and reparses the editor content.
     */
    void refreshEditor();

    /**
     * Replaces the next match.
     *
     * @param search search request.
     */
    void replace(TextEditorSearch search);

    /**
     * Replaces every match.
     *
     * @param search search request.
     */
    void replaceAll(TextEditorSearch search);

    /**
     * Selects the next match.
     *
     * @param search search request.
     */
    void search(TextEditorSearch search);

    /**
     * Moves the cursor.
     *
     * @param position x is the column and y the line.
     * @param schedule implementation specific flag (run later on the event thread).
     */
    void setCursorPosition(Point position, boolean schedule);

    /**
     * Replaces the whole text.
     *
     * @param text new text.
     */
    void setText(String text);
}
