/*
 * Holds the property names under which the search and go-to keystrokes are looked up, and the
 * keystroke text used when no value is set. Each action reads either the client or the server pair
 * depending on SystemConfig, and on a client picks the Meta variant on Mac.
 */
package com.solnolix.ide.plugin.texteditorsearch.config;

/**
 * Text editor configuration constants.
 *
 */
public interface TextEditorSearchConfig
{
    public static final String SEARCH_KEYSTROKE_PROP = "texteditorsearch.keystroke";
    public static final String GOTO_KEYSTROKE_PROP = "texteditorgoto.keystroke";
    public static final String SERVER_SEARCH_KEYSTROKE_PROP = "texteditorsearch.serverkeystroke";
    public static final String SERVER_GOTO_KEYSTROKE_PROP = "texteditorgoto.serverkeystroke";

    public static final String DEF_SEARCH_KEYSTROKE = "Ctrl F";
    public static final String DEF_SEARCH_KEYSTROKE_MAC = "Meta F";
    public static final String DEF_GOTO_KEYSTROKE = "Ctrl L";
    public static final String DEF_GOTO_KEYSTROKE_MAC = "Meta L";
    public static final String DEF_SERVER_SEARCH_KEYSTROKE = "Ctrl F7";
    public static final String DEF_SERVER_GOTO_KEYSTROKE = "Ctrl F8";


}
