/*
 * Property keys and default values for the SQL formatter; its format method reads each key from
 * the supplied properties and passes the matching default as the fallback.
 */
package com.solnolix.codeformatter.sql.config;

/**
 * Holds configuration parameters for the sql code formatter.
 */
public interface SqlFormatterConfig {
    String SQL_CODEFORMATTER_INDENT_PROP =
            "sqlformatter.indentsize";

    String SQL_CODEFORMATTER_INDENT_TYPE_PROP =
            "sqlformatter.indenttype";

    String SQL_CODEFORMATTER_LINE_WIDTH_PROP =
            "sqlformatter.linewidth";

    String SQL_CODEFORMATTER_DELETE_EMPTY_LINES_PROP =
            "sqlformatter.deleteemptylines";

    String SQL_CODEFORMATTER_IDENT_CASE_PROP =
            "sqlformatter.identcase";

    String SQL_CODEFORMATTER_KEYWORD_CASE_PROP =
            "sqlformatter.keywordcase";

    String SQL_CODEFORMATTER_DATA_TYPE_CASE_PROP =
            "sqlformatter.datatypecase";

    String SQL_CODEFORMATTER_FUNCT_CASE_PROP =
            "sqlformatter.functcase";

    String SQL_CODEFORMATTER_EMPTY_LINE_PROP =
            "sqlformatter.emptyline";

    Integer DEF_SQL_CODEFORMATTER_INDENT = 4;

    /**
     * Zero leaves the parser's own line width, because format sets lineWidth only when it is above
     * zero.
     */
    Integer DEF_SQL_CODEFORMATTER_LINE_WIDTH = 0;

    /**
     * Any other indent type value turns on tabs, with tab size equal to the indent.
     */
    String DEF_SQL_CODEFORMATTER_INDENT_TYPE = "space";

    Boolean DEF_SQL_CODEFORMATTER_DELETE_EMPTY_LINES = false;

    /**
     * Case values map through "lower", "upper" or "nochange"; any other string yields no case
     * option.
     */
    String DEF_SQL_CODEFORMATTER_IDENT_CASE = "lower";

    String DEF_SQL_CODEFORMATTER_KEYWORD_CASE = "upper";

    String DEF_SQL_CODEFORMATTER_DATA_TYPE_CASE = "upper";

    String DEF_SQL_CODEFORMATTER_FUNCT_CASE = "lower";

    /**
     * Valid values are "preserve", "merge" and "remove".
     */
    String DEF_SQL_CODEFORMATTER_EMPTY_LINE = "preserve";
}
