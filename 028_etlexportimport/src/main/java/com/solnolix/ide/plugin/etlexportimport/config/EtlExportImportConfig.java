/*
 * Holds the property keys and defaults for the ETL export/import tool, plus static getters that
 * read current values from StorageManager and pass a default as the second argument. Keystroke
 * getters choose a Meta-based default when Utils.isMac() and a Ctrl-based one otherwise. The new,
 * open and save getters also branch on SystemConfig.isClient(), reading a separate server key with
 * a single default that does not depend on the platform. Nothing is cached, so each call asks
 * storage again and sees the latest setting.
 */
package com.solnolix.ide.plugin.etlexportimport.config;

import com.solnolix.config.SystemConfig;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.Utils;

public class EtlExportImportConfig
{

    public static final int RETRY = 4;
    public static final int SLEEP_TIME = 500;

    /**
     * Keys read by isShowPrompt and isShowProgress.
     */
    public static final String SHOW_PROMPT = "etlexportimport.showprompt";
    public static final String SHOW_PROGRESS = "etlexportimport.showprogress";

    public static final String LOG_LEVEL = "etlexportimport.loglevel";
    public static final String LOG_LINES = "etlexportimport.loglines";

    /**
     * Client and server use separate keys for new, open and save, while execute and save-as-ETL
     * have one key each.
     */
    public static final String EXECUTE_KEYSTROKE_PROP = "etlexportimport.executekeystroke";
    public static final String OPEN_KEYSTROKE_PROP = "etlexportimport.openkeystroke";
    public static final String NEW_KEYSTROKE_PROP = "etlexportimport.newkeystroke";
    public static final String SERVER_NEW_KEYSTROKE_PROP = "etlexportimport.servernewkeystroke";
    public static final String SERVER_OPEN_KEYSTROKE_PROP = "etlexportimport.serveropenkeystroke";
    public static final String SAVE_KEYSTROKE_PROP = "etlexportimport.savekeystroke";
    public static final String SERVER_SAVE_KEYSTROKE_PROP = "etlexportimport.serversavekeystroke";
    public static final String SAVE_AS_ETL_KEYSTROKE_PROP = "etlexportimport.saveasetlkeystroke";

    public static final boolean DEF_SHOW_PROMPT = true;
    public static final boolean DEF_SHOW_PROGRESS = false;

    /**
     * Equals LOG_LEVEL_ERROR, so getLogLevel maps this default to 3.
     */
    public static final String DEF_LOG_LEVEL = "error";
    public static final int DEF_LOG_LINES = 100;

    /**
     * Keystrokes are text such as "Ctrl F2"; each _MAC variant swaps Ctrl for Meta, and the server
     * defaults have no Mac variant.
     */
    public static final String DEF_EXECUTE_KEYSTROKE = "Ctrl F2";
    public static final String DEF_EXECUTE_KEYSTROKE_MAC = "Meta F2";
    public static final String DEF_NEW_KEYSTROKE = "Ctrl N";
    public static final String DEF_NEW_KEYSTROKE_MAC = "Meta N";
    public static final String DEF_SERVER_NEW_KEYSTROKE = "Shift F4";

    public static final String DEF_OPEN_KEYSTROKE = "Ctrl O";
    public static final String DEF_OPEN_KEYSTROKE_MAC = "Meta O";
    public static final String DEF_SERVER_OPEN_KEYSTROKE = "Ctrl F3";

    public static final String DEF_SAVE_KEYSTROKE = "Ctrl S";
    public static final String DEF_SAVE_KEYSTROKE_MAC = "Meta S";
    public static final String DEF_SERVER_SAVE_KEYSTROKE = "Ctrl F6";

    public static final String DEF_SAVE_AS_ETL_KEYSTROKE = "Ctrl F11";
    public static final String DEF_SAVE_AS_ETL_KEYSTROKE_MAC = "Meta F11";

    public static final String LOG_LEVEL_INFO = "info";
    public static final String LOG_LEVEL_ERROR = "error";

    public static String getExecuteKeyStroke()
    {
        // The default passed is "Meta F2" on a Mac and "Ctrl F2" elsewhere.
        return StorageManager.instance()
                .getStringProperty(EXECUTE_KEYSTROKE_PROP,
                        Utils.isMac() ? DEF_EXECUTE_KEYSTROKE_MAC : DEF_EXECUTE_KEYSTROKE);
    }

    public static String getLicensePropertyName()
    {
        // A fixed name that the App in EtlExportImportPlugin returns as its license property.
        return "etlexportimport";
    }

    // 0 is the info level, 3 the error level
    public static int getLogLevel()
    {
        String level = StorageManager.instance().getStringProperty(
                LOG_LEVEL, DEF_LOG_LEVEL);

        // The match is exact and case-sensitive through equals, and "info" gives 0.
        if (LOG_LEVEL_INFO.equals(level))
            return 0;
        else if (LOG_LEVEL_ERROR.equals(level))
            return 3;

        // Any other value, such as "INFO", "debug" or null, also gives 3, so an unknown level
        // counts as error.
        return 3;
    }

    public static int getLogLines()
    {
        // Read as an int, with 100 as the default.
        return StorageManager.instance().getIntProperty(LOG_LINES,
                DEF_LOG_LINES);
    }

    public static String getNewKeyStroke()
    {
        // For example, a client on Windows gets the default "Ctrl N", while the server branch gets
        // "Shift F4" on any platform.
        if (SystemConfig.instance().isClient())
            return StorageManager.instance()
                    .getStringProperty(NEW_KEYSTROKE_PROP,
                            Utils.isMac() ? DEF_NEW_KEYSTROKE_MAC : DEF_NEW_KEYSTROKE);
        else
            return StorageManager.instance()
                    .getStringProperty(SERVER_NEW_KEYSTROKE_PROP, DEF_SERVER_NEW_KEYSTROKE);
    }

    public static String getOpenKeyStroke()
    {
        // Same split as getNewKeyStroke, and the server default is "Ctrl F3".
        if (SystemConfig.instance().isClient())
            return StorageManager.instance()
                    .getStringProperty(OPEN_KEYSTROKE_PROP,
                            Utils.isMac() ? DEF_OPEN_KEYSTROKE_MAC : DEF_OPEN_KEYSTROKE);
        else
            return StorageManager.instance()
                    .getStringProperty(SERVER_OPEN_KEYSTROKE_PROP, DEF_SERVER_OPEN_KEYSTROKE);
    }

    public static String getSaveAsEtlKeyStroke()
    {
        // Only the platform decides the default here; there is no client/server branch.
        return StorageManager.instance().getStringProperty(
                SAVE_AS_ETL_KEYSTROKE_PROP,
                Utils.isMac() ? DEF_SAVE_AS_ETL_KEYSTROKE_MAC : DEF_SAVE_AS_ETL_KEYSTROKE);
    }

    public static String getSaveKeyStroke()
    {
        // The server branch default is "Ctrl F6", with no Mac variant.
        if (SystemConfig.instance().isClient())
            return StorageManager.instance()
                    .getStringProperty(SAVE_KEYSTROKE_PROP, Utils.isMac() ? DEF_SAVE_KEYSTROKE_MAC : DEF_SAVE_KEYSTROKE);
        else
            return StorageManager.instance()
                    .getStringProperty(SERVER_SAVE_KEYSTROKE_PROP, DEF_SERVER_SAVE_KEYSTROKE);
    }


    public static boolean isShowProgress()
    {
        // The default is false, so progress display stays off unless set.
        return StorageManager.instance().getBooleanProperty(SHOW_PROGRESS,
                DEF_SHOW_PROGRESS);
    }

    public static boolean isShowPrompt()
    {
        // The default is true, so prompts appear unless turned off.
        return StorageManager.instance().getBooleanProperty(SHOW_PROMPT,
                DEF_SHOW_PROMPT);
    }
}
