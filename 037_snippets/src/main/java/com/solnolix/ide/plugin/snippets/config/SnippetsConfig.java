/*
 * Settings for the snippets plugin: retry and sleep values, plus the keystroke property and its
 * defaults.
 */
package com.solnolix.ide.plugin.snippets.config;

public interface SnippetsConfig {
    static final int RETRY = 10;
    static final int SLEEP_TIME = 500;
    static final String SNIPPETS_KEYSTROKE_PROP = "snippets.keystroke";
    static final String DEF_SNIPPETS_KEYSTROKE = "Ctrl F12";
    static final String DEF_SNIPPETS_KEYSTROKE_MAC = "Meta F12";
}
