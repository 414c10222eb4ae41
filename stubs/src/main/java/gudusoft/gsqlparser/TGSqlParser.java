// Stand-in for the SQL parser library class gudusoft.gsqlparser.TGSqlParser, written for this
// project from its callers (SqlParserFactory, SqlFormatterImpl), not from the library. It splits
// the text into tokens in the given dialect and checks what can be checked without a grammar:
// closed quotes and comments, balanced parentheses, list commas and how each statement starts.
package gudusoft.gsqlparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits SQL text into tokens and checks it.
 * <p>
 * Token codes: a single punctuation character has its character code; a bind variable
 * (":name", ":1", "?") 257; white space 300, line comment 301, block comment 302, string 303,
 * quoted identifier 304, number 305, word 306, operator of two or more characters 307.
 */
public class TGSqlParser {
    private static final int BIND = 257;
    private static final int WHITESPACE = 300;
    private static final int LINE_COMMENT = 301;
    private static final int BLOCK_COMMENT = 302;
    private static final int STRING = 303;
    private static final int QUOTED = 304;
    private static final int NUMBER = 305;
    private static final int WORD = 306;
    private static final int OPERATOR = 307;

    private static final String[] OPERATORS = {"->>", "::", ":=", "<=", ">=", "<>", "!=", "||",
            "=>", "->", "**", "<<", ">>", "^=", "!<", "!>"};

    // words after which a comma cannot stand
    private static final Set<String> CLAUSE_WORDS = new HashSet<String>(Arrays.asList("FROM",
            "WHERE", "GROUP", "ORDER", "HAVING", "UNION"));

    private final EDbVendor _vendor;
    private ITokenHandle _tokenHandle;
    private String _sqltext;
    private String _errormessage = "";
    private List<TSourceToken> _tokens;

    // position of each token in _tokens: {line, column}
    private List<int[]> _positions;

    /**
     * @param vendor dialect of the text
     */
    public TGSqlParser(final EDbVendor vendor) {
        _vendor = vendor != null ? vendor : EDbVendor.dbvgeneric;
    }

    /**
     * Sets the handler that sees each token during {@link #parse()}.
     */
    public void setTokenHandle(final ITokenHandle tokenHandle) {
        _tokenHandle = tokenHandle;
    }

    /**
     * Sets the SQL text to parse.
     */
    public void setSqltext(final String sqltext) {
        _sqltext = sqltext;
        _tokens = null;
    }

    /**
     * Splits the text into tokens, hands them to the token handler and checks them.
     *
     * @return 0 when the text is fine, otherwise 1; the message is in {@link #getErrormessage()}
     */
    public int parse() {
        _errormessage = "";
        _tokens = new ArrayList<TSourceToken>();
        _positions = new ArrayList<int[]>();

        final String error = tokenize(_sqltext != null ? _sqltext : "");

        if (_tokenHandle != null)
            for (TSourceToken token : _tokens)
                if (!_tokenHandle.processToken(token))
                    break;

        _errormessage = error != null ? error : check();

        return _errormessage == null ? 0 : 1;
    }

    /**
     * @return the message of the last failed {@link #parse()}, or "" if it succeeded
     */
    public String getErrormessage() {
        return _errormessage != null ? _errormessage : "";
    }

    /**
     * Tokens of the last {@link #parse()}, white space and comments included, for the formatter.
     *
     * @return the tokens, or null before the first parse
     */
    public List<TSourceToken> tokens() {
        return _tokens;
    }

    private boolean isVendor(final EDbVendor... vendors) {
        for (EDbVendor vendor : vendors)
            if (_vendor == vendor)
                return true;

        return false;
    }

    private static boolean isWordStart(final char c) {
        return Character.isLetter(c) || c == '_' || c == '@';
    }

    private static boolean isWordPart(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@';
    }

    /**
     * Splits the text into _tokens.
     *
     * @return an error message for an unclosed quote or comment, or null
     */
    private String tokenize(final String s) {
        final int n = s.length();
        int i = 0;

        while (i < n) {
            final char c = s.charAt(i);
            final char next = i + 1 < n ? s.charAt(i + 1) : '\0';
            int end;
            int code;

            if (Character.isWhitespace(c)) {
                end = i + 1;
                while (end < n && Character.isWhitespace(s.charAt(end)))
                    end++;
                code = WHITESPACE;
            } else if ((c == '-' && next == '-') || (c == '#' && isVendor(EDbVendor.dbvmysql))) {
                end = s.indexOf('\n', i);
                if (end < 0)
                    end = n;
                else if (end > i && s.charAt(end - 1) == '\r')
                    end--;
                code = LINE_COMMENT;
            } else if (c == '/' && next == '*') {
                end = s.indexOf("*/", i + 2);
                if (end < 0)
                    return error(s, i, "comment is not closed");
                end += 2;
                code = BLOCK_COMMENT;
            } else if (c == '\'' || ("NnEeXxBb".indexOf(c) >= 0 && next == '\''
                    && (i == 0 || !isWordPart(s.charAt(i - 1))))) {
                final int quote = c == '\'' ? i : i + 1;
                final boolean backslash = isVendor(EDbVendor.dbvmysql) || c == 'E' || c == 'e';
                end = closeQuote(s, quote, '\'', backslash);
                if (end < 0)
                    return error(s, i, "string is not closed");
                code = STRING;
            } else if (c == '"' || (c == '`' && isVendor(EDbVendor.dbvmysql, EDbVendor.dbvgeneric))) {
                end = closeQuote(s, i, c, false);
                if (end < 0)
                    return error(s, i, "quoted identifier is not closed");
                code = QUOTED;
            } else if (c == '[' && isVendor(EDbVendor.dbvmssql, EDbVendor.dbvsybase,
                    EDbVendor.dbvaccess, EDbVendor.dbvgeneric)) {
                end = closeQuote(s, i, ']', false);
                if (end < 0)
                    return error(s, i, "quoted identifier is not closed");
                code = QUOTED;
            } else if (c == '$' && isVendor(EDbVendor.dbvpostgresql, EDbVendor.dbvgeneric)
                    && dollarTag(s, i) != null) {
                final String tag = dollarTag(s, i);
                end = s.indexOf(tag, i + tag.length());
                if (end < 0)
                    return error(s, i, "dollar-quoted string is not closed");
                end += tag.length();
                code = STRING;
            } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(next)
                    && (i == 0 || !isWordPart(s.charAt(i - 1))))) {
                end = number(s, i);
                code = NUMBER;
            } else if (isWordStart(c) || (c == '#' && !isVendor(EDbVendor.dbvmysql))
                    || (c == '$' && Character.isDigit(next))) {
                end = i + 1;
                while (end < n && isWordPart(s.charAt(end)))
                    end++;
                code = WORD;
            } else if (c == ':' && isWordPart(next)) {
                end = i + 2;
                while (end < n && isWordPart(s.charAt(end)))
                    end++;
                code = BIND;
            } else if (c == '?') {
                end = i + 1;
                code = BIND;
            } else {
                end = i + 1;
                code = c;
                for (String op : OPERATORS)
                    if (s.startsWith(op, i)) {
                        end = i + op.length();
                        code = OPERATOR;
                        break;
                    }
            }

            _tokens.add(new TSourceToken(s.substring(i, end), code));
            _positions.add(position(s, i));
            i = end;
        }

        return null;
    }

    /**
     * @return the index after the closing quote, or -1 if there is none; a doubled quote is part
     * of the text
     */
    private static int closeQuote(final String s, final int open, final char close, final boolean backslash) {
        int i = open + 1;

        while (i < s.length()) {
            final char c = s.charAt(i);

            if (backslash && c == '\\')
                i += 2;
            else if (c == close) {
                if (i + 1 < s.length() && s.charAt(i + 1) == close && close != ']')
                    i += 2;
                else
                    return i + 1;
            } else
                i++;
        }

        return -1;
    }

    /**
     * @return the tag of a dollar-quoted string starting at i ("$$" or "$name$"), or null
     */
    private static String dollarTag(final String s, final int i) {
        int end = i + 1;

        while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_'))
            end++;

        if (end >= s.length() || s.charAt(end) != '$' || (end > i + 1 && Character.isDigit(s.charAt(i + 1))))
            return null;

        return s.substring(i, end + 1);
    }

    private static int number(final String s, final int i) {
        final int n = s.length();
        int end = i;

        if (s.startsWith("0x", i) || s.startsWith("0X", i)) {
            end = i + 2;
            while (end < n && Character.isLetterOrDigit(s.charAt(end)))
                end++;
            return end;
        }

        while (end < n && Character.isDigit(s.charAt(end)))
            end++;

        if (end < n && s.charAt(end) == '.' && !(end + 1 < n && s.charAt(end + 1) == '.')) {
            end++;
            while (end < n && Character.isDigit(s.charAt(end)))
                end++;
        }

        if (end < n && (s.charAt(end) == 'e' || s.charAt(end) == 'E')) {
            int exp = end + 1;
            if (exp < n && (s.charAt(exp) == '+' || s.charAt(exp) == '-'))
                exp++;
            if (exp < n && Character.isDigit(s.charAt(exp))) {
                end = exp;
                while (end < n && Character.isDigit(s.charAt(end)))
                    end++;
            }
        }

        return end;
    }

    private static int[] position(final String s, final int index) {
        int line = 1;
        int column = 1;

        for (int i = 0; i < index; i++)
            if (s.charAt(i) == '\n') {
                line++;
                column = 1;
            } else
                column++;

        return new int[]{line, column};
    }

    private static String error(final String s, final int index, final String what) {
        final int[] pos = position(s, index);

        return "syntax error at line " + pos[0] + ", column " + pos[1] + ": " + what;
    }

    private String error(final int token, final String what) {
        final int[] pos = _positions.get(token);

        return "syntax error at line " + pos[0] + ", column " + pos[1] + ": " + what;
    }

    private static boolean significant(final TSourceToken token) {
        return token.tokencode != WHITESPACE && token.tokencode != LINE_COMMENT
                && token.tokencode != BLOCK_COMMENT;
    }

    /**
     * Checks parentheses, commas and the first token of each statement.
     *
     * @return an error message or null
     */
    private String check() {
        final List<Integer> open = new ArrayList<Integer>();
        boolean statementStart = true;
        int previous = -1;

        for (int i = 0; i < _tokens.size(); i++) {
            final TSourceToken token = _tokens.get(i);

            if (!significant(token))
                continue;

            final String text = token.toString();
            final String prev = previous >= 0 ? _tokens.get(previous).toString() : null;

            if (statementStart && !";".equals(text)) {
                final int code = token.tokencode;
                if (code != WORD && code != QUOTED && !"(".equals(text) && !"{".equals(text)
                        && !text.startsWith(":") && !"?".equals(text) && !"<<".equals(text))
                    return error(i, "a statement cannot start with '" + text + "'");
                statementStart = false;
            }

            if (",".equals(prev) && (",".equals(text) || ")".equals(text) || ";".equals(text)
                    || (token.tokencode == WORD && CLAUSE_WORDS.contains(text.toUpperCase()))))
                return error(i, "'" + text + "' cannot follow a comma");

            if ("(".equals(prev) && ",".equals(text))
                return error(i, "',' cannot follow '('");

            if ("(".equals(text))
                open.add(i);
            else if (")".equals(text)) {
                if (open.isEmpty())
                    return error(i, "')' has no matching '('");
                open.remove(open.size() - 1);
            } else if (";".equals(text)) {
                if (!open.isEmpty())
                    return error(open.get(open.size() - 1), "'(' is not closed");
                statementStart = true;
            }

            previous = i;
        }

        if (!open.isEmpty())
            return error(open.get(open.size() - 1), "'(' is not closed");

        if (previous >= 0 && ",".equals(_tokens.get(previous).toString()))
            return error(previous, "the text ends with a comma");

        return null;
    }
}
