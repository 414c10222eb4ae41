package com.solnolix.codeformatter.sql;

import com.solnolix.codeformatter.Formatter;
import com.solnolix.codeformatter.sql.config.SqlFormatterConfig;
import com.solnolix.etl.core.util.SqlParserFactory;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.AnyMessage;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import gudusoft.gsqlparser.EDbVendor;
import gudusoft.gsqlparser.ITokenHandle;
import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.TSourceToken;
import gudusoft.gsqlparser.pp.para.GFmtOpt;
import gudusoft.gsqlparser.pp.para.GFmtOptFactory;
import gudusoft.gsqlparser.pp.para.styleenums.TCaseOption;
import gudusoft.gsqlparser.pp.para.styleenums.TEmptyLinesOption;
import gudusoft.gsqlparser.pp.stmtformatter.FormatterFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Formats SQL code.
 */
@SuppressWarnings("unused")
public class SqlFormatterImpl implements Formatter {
    /**
     * Marks tokens starting with ":" (but not ":=") as bind variables
     * using the token code for the given vendor.
     */
    private static class TokenHandler implements ITokenHandle {
        Integer code;

        TokenHandler(Integer code) {
            this.code = code;
        }

        /**
         * Every token passes through here. Only tokens whose text starts with ":" are retagged;
         * ":=" is excluded so an assignment operator keeps its own token code.
         */
        public boolean processToken(TSourceToken token) {
            if (token.toString().startsWith(":") && !token.toString().startsWith(":=")) {
                // A null code means the vendor is not in HANDLER_FOR_BIND, so 257 is used. The
                // generic retry in format passes null as well.
                token.tokencode =
                        code != null ? code : 257;
            }
            return true;
        }
    }

    /**
     * Keys are lowercase vendor names because format looks them up with lang.toLowerCase().
     * Entries are put by the instance initializer below, so they are present once an instance has
     * been constructed.
     */
    private static final Map<String, Integer> HANDLER_FOR_BIND =
            new HashMap<String, Integer>();

    {
        HANDLER_FOR_BIND.put("oracle", 267);
        HANDLER_FOR_BIND.put("mysql", 267);
        HANDLER_FOR_BIND.put("db2", 267);
        HANDLER_FOR_BIND.put("ms sql server", 257);
        HANDLER_FOR_BIND.put("informix", 257);
        HANDLER_FOR_BIND.put("postgresql", 257);
        HANDLER_FOR_BIND.put("sybase adaptive server", 257);
        HANDLER_FOR_BIND.put("generic odbc", 257);
        HANDLER_FOR_BIND.put("teradata", 257);
        HANDLER_FOR_BIND.put("access", 257);
        HANDLER_FOR_BIND.put("etezza", 257);
    }

    /**
     * Keys are the values accepted for the four case properties. Any other value maps to null.
     */
    private static Map<String, TCaseOption> CASE_OPTIONS =
            new HashMap<String, TCaseOption>();

    static {
        CASE_OPTIONS.put("lower", TCaseOption.CoLowercase);
        CASE_OPTIONS.put("upper", TCaseOption.CoUppercase);
        CASE_OPTIONS.put("nochange", TCaseOption.CoNoChange);
    }

    /**
     * Keys are the values accepted for sqlformatter.emptyline. Any other value maps to null.
     */
    private static Map<String, TEmptyLinesOption> EMPTY_LINE_OPTIONS =
            new HashMap<String, TEmptyLinesOption>();

    static {
        EMPTY_LINE_OPTIONS.put("preserve", TEmptyLinesOption.EloPreserve);
        EMPTY_LINE_OPTIONS.put("merge", TEmptyLinesOption.EloMergeIntoOne);
        EMPTY_LINE_OPTIONS.put("remove", TEmptyLinesOption.EloRemove);
    }

    /**
     * Returns configuration file name or null if there is no configuration file.
     *
     * @return configuration file name.
     */
    public String getConfigFileName() {
        return null;
    }

    /**
     * Returns license property name.
     *
     * @return license property name or null for open source
     * extensions.
     */
    public String getLicensePropertyName() {
        return null;
    }

    /**
     * Compares this extension with the provided extension.
     *
     * @param ext extension to compare to.
     * @return comparison result.
     */
    public int compareTo(final ExtensionModule ext) {
        return ExtUtils.compareTo(this, ext);
    }

    /**
     * Returns the rank of the extension.
     *
     * @return extension rank.
     */
    public int getExtensionRank() {
        return 10000;
    }

    /**
     * Returns the xml file name for the tool properties.
     *
     * @return xml properties file name.
     */
    public String getXmlConfigFileName() {
        return "com/solnolix/codeformatter/sql/config/sql_formatter_config.xml";
    }

    private static final String[] LANGS = new String[]{"SQL"};

    /**
     * Returns languages implemented by this formatter.
     * <p/>
     * The valid value must match exactly the lang parameter
     * passed to the format function.
     *
     * @return languages.
     */
    public String[] getLangs() {
        return LANGS;
    }

    /**
     * Returns this extension vendor.
     *
     * @return extension vendor.
     */
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * Returns extension version.
     *
     * @return extension version.
     */
    public String getVersion() {
        return "5.0";
    }

    /**
     * Returns extension type.
     *
     * @return extension type.
     */
    public String getType() {
        return "Code Formatter";
    }

    /**
     * Returns extension display name.
     *
     * @return extension display name.
     */
    public String getDisplayName() {
        return "SQL Code Formatter";
    }

    /**
     * Formats the source code according to properties configured
     * in the ObjectStorage.
     *
     * @param lang          source code language.
     * @param source        source code to format.
     * @param properties    ObjectStorage that contains formatter
     *                      properties.
     * @param reformatedSql receives the parser error message if the source
     *                      could not be parsed.
     * @return formatted source or original source.
     */
    public String format(final String lang, final String source,
                         final ObjectStorage properties,
                         final AnyMessage<String> reformatedSql) {
        // Empty input is returned as is, before any parser is built.
        if (Utils.isNothing(source))
            return source;

        int indent =
                SqlFormatterConfig.DEF_SQL_CODEFORMATTER_INDENT;

        String indentType =
                SqlFormatterConfig.DEF_SQL_CODEFORMATTER_INDENT_TYPE;

        int lineWidth =
                SqlFormatterConfig.DEF_SQL_CODEFORMATTER_LINE_WIDTH;

        String identCase =
                SqlFormatterConfig.DEF_SQL_CODEFORMATTER_IDENT_CASE;

        String keywordCase =
                SqlFormatterConfig.DEF_SQL_CODEFORMATTER_KEYWORD_CASE;

        String dataTypeCase =
                SqlFormatterConfig.DEF_SQL_CODEFORMATTER_DATA_TYPE_CASE;

        String functCase =
                SqlFormatterConfig.DEF_SQL_CODEFORMATTER_FUNCT_CASE;

        String emptyLine =
                SqlFormatterConfig.DEF_SQL_CODEFORMATTER_EMPTY_LINE;

        // With null properties every setting keeps the SqlFormatterConfig default. Otherwise the
        // current value is passed as the fallback to str2Int/str2Str.
        if (properties != null) {
            indent = Utils.str2Int(
                    properties.getString(SqlFormatterConfig.SQL_CODEFORMATTER_INDENT_PROP),
                    indent);

            lineWidth = Utils.str2Int(
                    properties.getString(SqlFormatterConfig.SQL_CODEFORMATTER_LINE_WIDTH_PROP),
                    lineWidth);

            indentType = Utils.str2Str(
                    properties.getString(SqlFormatterConfig.SQL_CODEFORMATTER_INDENT_TYPE_PROP),
                    indentType);

            identCase = Utils.str2Str(
                    properties.getString(SqlFormatterConfig.SQL_CODEFORMATTER_IDENT_CASE_PROP),
                    identCase);

            keywordCase = Utils.str2Str(
                    properties.getString(SqlFormatterConfig.SQL_CODEFORMATTER_KEYWORD_CASE_PROP),
                    keywordCase);

            dataTypeCase = Utils.str2Str(
                    properties.getString(SqlFormatterConfig.SQL_CODEFORMATTER_DATA_TYPE_CASE_PROP),
                    dataTypeCase);

            functCase = Utils.str2Str(
                    properties.getString(SqlFormatterConfig.SQL_CODEFORMATTER_FUNCT_CASE_PROP),
                    functCase);

            emptyLine = Utils.str2Str(
                    properties.getString(SqlFormatterConfig.SQL_CODEFORMATTER_EMPTY_LINE_PROP),
                    emptyLine);
        }

        GFmtOpt option = GFmtOptFactory.newInstance();

        option.indentLen = indent;

        // The default line width is 0, which leaves the option object's own line width untouched.
        // Only a positive value overrides it.
        if (lineWidth > 0)
            option.lineWidth = lineWidth;

        // Any indent type other than "space" switches to tabs, with the tab width taken from
        // indent. For example, "tab" with indent 4 gives useTab true and tabSize 4.
        if (!indentType.equals(SqlFormatterConfig.DEF_SQL_CODEFORMATTER_INDENT_TYPE)) {
            option.useTab = true;
            option.tabSize = indent;
        }

        // An unrecognized case name leaves a null here, because CASE_OPTIONS has no entry for it.
        option.caseIdentifier = CASE_OPTIONS.get(identCase);
        option.caseKeywords = CASE_OPTIONS.get(keywordCase);
        option.caseDatatype = CASE_OPTIONS.get(dataTypeCase);
        option.caseFuncname = CASE_OPTIONS.get(functCase);

        option.emptyLines = EMPTY_LINE_OPTIONS.get(emptyLine);

        TGSqlParser sqlparser = SqlParserFactory.getSqlParserByVendorName(lang);

        // The bind handler is installed only when lang is not null. The lowercase lookup means
        // "Oracle" and "oracle" both get 267.
        if (lang != null)
            sqlparser.setTokenHandle(new TokenHandler(HANDLER_FOR_BIND.get(lang.toLowerCase())));

        sqlparser.setSqltext(source);

        try {
            int ret = sqlparser.parse();
            if (ret == 0) {
                return FormatterFactory.pp(sqlparser, option);
            } else {
                // The vendor parser's error is stored before the retry. It stays there if the
                // generic parser also fails.
                reformatedSql.setMessage(sqlparser.getErrormessage());

                // retry with the generic parser
                sqlparser = new TGSqlParser(EDbVendor.dbvgeneric);
                // The generic parser gets no vendor code, so bind tokens are tagged 257.
                sqlparser.setTokenHandle(new TokenHandler(null));
                sqlparser.setSqltext(source);

                ret = sqlparser.parse();
                // If both parsers fail, the source is returned unformatted and the caller can read
                // the first parser's error.
                if (ret != 0)
                    return source;

                // The generic parse succeeded, so the earlier error is cleared and the caller does
                // not report a failure for formatted output.
                reformatedSql.setMessage(null);

                return FormatterFactory.pp(sqlparser, option);
            }
        } catch (Exception e) {
            // do not throw exceptions
            return source;
        }
    }

    /**
     * Returns relative icon path for this extension.
     *
     * @return icon path.
     */
    public String getIconPath() {
        return "com/solnolix/codeformatter/sql/images/format-sql.png";
    }

    /**
     * Returns path where the extension can find local jar files.
     *
     * @return path where the extension can find local jar files or null.
     */
    public String getLocalUnitClassPath() {
        return null;
    }
}
