package com.solnolix.ide.plugin.texteditorsearch.view;

import com.solnolix.ide.plugin.texteditorsearch.controller.TextEditorSearchControllerAdapter;

/**
 * <p/>
 * A view in terms of Model View Controller pattern.
 */
public interface TextEditorSearchView {
    public void activate();

    /**
     * Receives the controller adapter to work with. Any failure reaches the caller as Exception.
     */
    public void display(TextEditorSearchControllerAdapter controller)
            throws Exception;

    public void dispose();
}
