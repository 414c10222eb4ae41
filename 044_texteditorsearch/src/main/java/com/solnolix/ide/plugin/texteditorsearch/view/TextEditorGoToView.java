package com.solnolix.ide.plugin.texteditorsearch.view;

import com.solnolix.ide.plugin.texteditorsearch.controller.TextEditorGoToControllerAdapter;

/**
 * <p/>
 * A view in terms of Model View Controller pattern.
 */
public interface TextEditorGoToView {
    /**
     * Receives the controller adapter to work with. Any failure reaches the caller as Exception.
     */
    public void display(TextEditorGoToControllerAdapter controller)
            throws Exception;

    public void dispose();
}
