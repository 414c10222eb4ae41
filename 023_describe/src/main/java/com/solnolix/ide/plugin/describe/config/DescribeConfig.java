package com.solnolix.ide.plugin.describe.config;

/**
 * DescribeConfig is a static class, which contains configuration
 * attributes for the Describe.
 */
public class DescribeConfig {
    /**
     * These are keys for stored settings. Each DEF_ constant is the default passed alongside its
     * key.
     */
    public static final String DESCRIBE_KEYSTROKE_PROP = "describe.keystroke";
    public static final String DESCRIBE_OBJECT_KEYSTROKE_PROP = "describeobject.keystroke";
    public static final String SHOW_PROGRESS_PROP = "describeobject.isshowprogress";
    public static final String DEF_DESCRIBE_KEYSTROKE = "Shift F12";
    public static final String DEF_DESCRIBE_OBJECT_KEYSTROKE = "Shift F11";
    public static final boolean DEF_SHOW_PROGRESS = false;
}
