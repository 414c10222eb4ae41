// Part of the stand-in for the SQL parser library's formatter (see FormatterFactory), written for
// this project from its caller (SqlFormatterImpl), not from the library.
package gudusoft.gsqlparser.pp.stmtformatter;

import gudusoft.gsqlparser.TSourceToken;
import gudusoft.gsqlparser.pp.para.GFmtOpt;
import gudusoft.gsqlparser.pp.para.styleenums.TCaseOption;
import gudusoft.gsqlparser.pp.para.styleenums.TEmptyLinesOption;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lays out a list of SQL tokens. Token codes are the ones TGSqlParser gives.
 */
class SqlLayout {
    private enum Kind { SPACE, LINE_COMMENT, BLOCK_COMMENT, STRING, QUOTED, NUMBER, WORD, BIND, OPERATOR, PUNCT }

    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
            "ADD", "AFTER", "ALL", "ALTER", "AND", "ANY", "APPLY", "AS", "ASC", "AUTO_INCREMENT",
            "BEFORE", "BEGIN", "BETWEEN", "BY", "CALL", "CASCADE", "CASE", "CHECK", "COLLATE",
            "COLUMN", "COMMIT", "CONFLICT", "CONSTRAINT", "CREATE", "CROSS", "DATABASE", "DECLARE",
            "DEFAULT", "DELETE", "DESC", "DISTINCT", "DO", "DROP", "EACH", "ELSE", "ELSIF", "END",
            "ESCAPE", "EXCEPT", "EXEC", "EXECUTE", "EXISTS", "FETCH", "FIRST", "FOR", "FOREIGN",
            "FROM", "FULL", "FUNCTION", "GRANT", "GROUP", "HAVING", "IDENTITY", "IF", "ILIKE", "IN",
            "INDEX", "INNER", "INSERT", "INSTEAD", "INTERSECT", "INTERVAL", "INTO", "IS", "JOIN",
            "KEY", "LAST", "LATERAL", "LEFT", "LIKE", "LIMIT", "LOOP", "MATCHED", "MERGE", "MINUS",
            "NATURAL", "NEXT", "NOT", "NOTHING", "NULL", "NULLS", "OF", "OFFSET", "ON", "ONLY", "OR",
            "ORDER", "OUTER", "OVER", "PARTITION", "PRIMARY", "PROCEDURE", "RECURSIVE",
            "REFERENCES", "RESTRICT", "RETURN", "RETURNING", "RETURNS", "REVOKE", "RIGHT",
            "ROLLBACK", "ROW", "ROWS", "SCHEMA", "SELECT", "SEQUENCE", "SET", "SOME", "TABLE",
            "TEMP", "TEMPORARY", "THEN", "TO", "TOP", "TRANSACTION", "TRIGGER", "TRUE", "FALSE",
            "TRUNCATE", "UNION", "UNIQUE", "UPDATE", "USING", "VALUES", "VIEW", "WHEN", "WHERE",
            "WHILE", "WINDOW", "WITH"));

    private static final Set<String> DATATYPES = new HashSet<String>(Arrays.asList(
            "BIGINT", "BINARY", "BIT", "BLOB", "BOOL", "BOOLEAN", "BYTEA", "CHAR", "CHARACTER",
            "CLOB", "DATE", "DATETIME", "DATETIME2", "DEC", "DECIMAL", "DOUBLE", "FLOAT", "INT",
            "INTEGER", "JSON", "JSONB", "LONG", "MONEY", "NCHAR", "NCLOB", "NUMBER", "NUMERIC",
            "NVARCHAR", "NVARCHAR2", "PRECISION", "RAW", "REAL", "SERIAL", "SMALLINT", "TEXT", "TIME",
            "TIMESTAMP", "TINYINT", "UUID", "VARBINARY", "VARCHAR", "VARCHAR2", "XML"));

    // clauses whose items go one per line below the clause words
    private static final Set<String> LIST_CLAUSES = new HashSet<String>(Arrays.asList(
            "SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "VALUES", "SET", "WITH"));

    private static final Set<String> TABLE_WORDS = new HashSet<String>(Arrays.asList(
            "INTO", "TABLE", "VIEW"));

    private static final Set<String> JOIN_WORDS = new HashSet<String>(Arrays.asList(
            "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL", "OUTER"));

    /** Layout state of a statement or subquery. */
    private static final class Block {
        final int base;
        final int closeIndent;
        final boolean subquery;
        int depth;
        String clause;
        boolean between;
        boolean update;

        Block(final int base, final int closeIndent, final boolean subquery) {
            this.base = base;
            this.closeIndent = closeIndent;
            this.subquery = subquery;
        }
    }

    private final GFmtOpt _opt;
    private final int _indent;
    private final StringBuilder _out = new StringBuilder();
    private final Deque<Block> _blocks = new ArrayDeque<Block>();

    private List<TSourceToken> _tokens;
    private int _col;
    private int _lineStart;
    private int _lineIndent;
    private boolean _lineEmpty = true;
    private int _pending = -1;
    private boolean _unary;
    private Kind _prevKind;
    private String _prevText;
    private String _prevPrevText;
    private String _firstWord;
    private boolean _statementStart = true;
    private boolean _statementEnd;
    private int _newlines;
    private int _clauseWordsLeft;
    private int _clauseAfter = -1;
    private int _current = -1;

    SqlLayout(final GFmtOpt opt) {
        _opt = opt;
        _indent = Math.max(0, opt.indentLen);
    }

    String format(final List<TSourceToken> tokens) {
        _tokens = tokens;
        _blocks.push(new Block(0, 0, false));

        for (int i = 0; i < tokens.size(); i++) {
            final TSourceToken token = tokens.get(i);
            final String text = token.toString();
            final Kind kind = kind(token);

            if (kind == Kind.SPACE) {
                for (int c = 0; c < text.length(); c++)
                    if (text.charAt(c) == '\n')
                        _newlines++;
                continue;
            }

            _current = i;

            if (_statementEnd)
                startStatement(kind);

            if (kind == Kind.LINE_COMMENT || kind == Kind.BLOCK_COMMENT)
                comment(text, kind);
            else {
                if (kind == Kind.WORD)
                    word(i, text);
                else if (kind == Kind.PUNCT || kind == Kind.OPERATOR)
                    punctuation(i, text, kind);
                else
                    emit(text, kind, text);

                _statementStart = false;
            }

            _newlines = 0;
        }

        return _out.toString();
    }

    private static Kind kind(final TSourceToken token) {
        final String text = token.toString();

        if ("::".equals(text) || ":=".equals(text))
            return Kind.OPERATOR;

        switch (token.tokencode) {
            case 257:
            case 267:
                return Kind.BIND;
            case 300:
                return Kind.SPACE;
            case 301:
                return Kind.LINE_COMMENT;
            case 302:
                return Kind.BLOCK_COMMENT;
            case 303:
                return Kind.STRING;
            case 304:
                return Kind.QUOTED;
            case 305:
                return Kind.NUMBER;
            case 306:
                return Kind.WORD;
            case 307:
                return Kind.OPERATOR;
            default:
                return text.trim().isEmpty() ? Kind.SPACE : Kind.PUNCT;
        }
    }

    private void startStatement(final Kind kind) {
        _statementEnd = false;

        // a comment on the line of the ';' stays there
        if (_newlines == 0 && (kind == Kind.LINE_COMMENT || kind == Kind.BLOCK_COMMENT)) {
            _statementEnd = true;
            return;
        }

        int blank = Math.max(0, _newlines - 1);

        if (_opt.emptyLines == TEmptyLinesOption.EloMergeIntoOne)
            blank = Math.min(blank, 1);
        else if (_opt.emptyLines == TEmptyLinesOption.EloRemove)
            blank = 0;

        for (int i = 0; i <= blank; i++)
            _out.append('\n');

        _lineStart = _out.length();
        _col = 0;
        _lineIndent = 0;
        _lineEmpty = true;
        _pending = -1;
        _prevKind = null;
        _prevText = null;
        _prevPrevText = null;
        _unary = false;
        _statementStart = true;
        _firstWord = null;
        _blocks.clear();
        _blocks.push(new Block(0, 0, false));
    }

    private void comment(final String text, final Kind kind) {
        final boolean ownLine = _newlines > 0 && !_lineEmpty;

        if (ownLine) {
            if (_pending < 0)
                _pending = _lineIndent;
            write(text, false);
        } else {
            final int pending = _pending;
            _pending = -1;
            write(text, !_lineEmpty);
            _pending = pending;
        }

        if (kind == Kind.LINE_COMMENT && _pending < 0)
            _pending = _lineIndent;
        else if (kind == Kind.BLOCK_COMMENT && ownLine && _pending < 0)
            _pending = _lineIndent;
    }

    private int next(final int i) {
        for (int j = i + 1; j < _tokens.size(); j++) {
            final Kind kind = kind(_tokens.get(j));
            if (kind != Kind.SPACE && kind != Kind.LINE_COMMENT && kind != Kind.BLOCK_COMMENT)
                return j;
        }

        return -1;
    }

    private String nextUpper(final int i) {
        final int j = next(i);

        return j < 0 ? "" : _tokens.get(j).toString().toUpperCase(Locale.ROOT);
    }

    private void word(final int i, final String text) {
        final String up = text.toUpperCase(Locale.ROOT);
        final Block block = _blocks.peek();
        final String prev = _prevText != null ? _prevText.toUpperCase(Locale.ROOT) : "";
        final boolean first = _firstWord == null;

        if (first)
            _firstWord = up;

        if (_clauseWordsLeft > 0) {
            emit(text, Kind.WORD, up);
            if (--_clauseWordsLeft == 0)
                _pending = _clauseAfter;
            return;
        }

        if (block.depth == 0) {
            int words = 0;
            int after = -1;

            if ("SELECT".equals(up) || "WHERE".equals(up) || "HAVING".equals(up) || "VALUES".equals(up)
                    || "FROM".equals(up) || ("WITH".equals(up) && (first || "(".equals(prev)))
                    || ("SET".equals(up) && block.update)) {
                words = 1 + ("SELECT".equals(up) && ("DISTINCT".equals(nextUpper(i)) || "ALL".equals(nextUpper(i))) ? 1 : 0);
                after = block.base + _indent;
            } else if (("GROUP".equals(up) || "ORDER".equals(up)) && "BY".equals(nextUpper(i))) {
                words = 2;
                after = block.base + _indent;
            } else if ("UNION".equals(up) || "INTERSECT".equals(up) || "EXCEPT".equals(up) || "MINUS".equals(up)) {
                words = 1 + ("ALL".equals(nextUpper(i)) || "DISTINCT".equals(nextUpper(i)) ? 1 : 0);
                after = block.base;
            } else if (("INSERT".equals(up) || "UPDATE".equals(up) || "DELETE".equals(up))
                    && (first || ")".equals(prev))) {
                words = 1 + ("INTO".equals(nextUpper(i)) || "FROM".equals(nextUpper(i)) ? 1 : 0);
                block.update = "UPDATE".equals(up);
            } else if ("LIMIT".equals(up))
                words = 1;

            if (words > 0) {
                if (!_statementStart)
                    _pending = block.base;
                block.clause = up;
                block.between = false;
                _clauseAfter = after;
                _clauseWordsLeft = words;
                word(i, text);
                return;
            }

            if ("FROM".equals(block.clause) && isJoin(i, up, prev))
                _pending = block.base + _indent;
            else if (("AND".equals(up) || "OR".equals(up)) && ("WHERE".equals(block.clause)
                    || "HAVING".equals(block.clause) || "FROM".equals(block.clause))) {
                if (block.between && "AND".equals(up))
                    block.between = false;
                else
                    _pending = block.base + _indent * ("FROM".equals(block.clause) ? 2 : 1);
            }
        }

        if ("BETWEEN".equals(up))
            block.between = true;

        emit(text, Kind.WORD, up);
    }

    private boolean isJoin(final int i, final String up, final String prev) {
        if ("JOIN".equals(up))
            return !JOIN_WORDS.contains(prev);

        if (!JOIN_WORDS.contains(up) || JOIN_WORDS.contains(prev))
            return false;

        for (int j = next(i); j >= 0; j = next(j)) {
            final String word = _tokens.get(j).toString().toUpperCase(Locale.ROOT);
            if ("JOIN".equals(word) || "APPLY".equals(word))
                return true;
            if (!JOIN_WORDS.contains(word))
                return false;
        }

        return false;
    }

    private void punctuation(final int i, final String text, final Kind kind) {
        final Block block = _blocks.peek();

        if ("(".equals(text)) {
            final String following = nextUpper(i);
            emit(text, kind, text);
            if ("SELECT".equals(following) || "WITH".equals(following)) {
                _blocks.push(new Block(_lineIndent + _indent, _lineIndent, true));
                _pending = _lineIndent + _indent;
            } else
                block.depth++;
        } else if (")".equals(text)) {
            if (block.subquery && block.depth == 0) {
                _blocks.pop();
                _pending = block.closeIndent;
            } else if (block.depth > 0)
                block.depth--;
            emit(text, kind, text);
        } else if (",".equals(text)) {
            emit(text, kind, text);
            if (block.depth == 0 && block.clause != null && LIST_CLAUSES.contains(block.clause))
                _pending = block.base + _indent;
        } else if (";".equals(text) && _blocks.size() == 1) {
            _pending = -1;
            emit(text, kind, text);
            _statementEnd = true;
        } else
            emit(text, kind, text);
    }

    /**
     * Writes a token with the spacing and case its kind and neighbours call for.
     */
    private void emit(final String text, final Kind kind, final String up) {
        boolean space = !_lineEmpty && needsSpace(kind, text);

        final boolean unary = ("-".equals(text) || "+".equals(text)) && (_prevKind == null
                || (_prevKind == Kind.PUNCT && !")".equals(_prevText) && !"]".equals(_prevText))
                || _prevKind == Kind.OPERATOR
                || (_prevKind == Kind.WORD && KEYWORDS.contains(_prevText.toUpperCase(Locale.ROOT))));

        String out = text;

        if (kind == Kind.WORD)
            out = changeCase(text, up);

        write(out, space);

        _unary = unary;
        _prevPrevText = _prevText;
        _prevKind = kind;
        _prevText = text;
    }

    private boolean needsSpace(final Kind kind, final String text) {
        if (_prevKind == null)
            return false;

        if (",".equals(text) || ")".equals(text) || ";".equals(text) || ".".equals(text)
                || "]".equals(text) || "::".equals(text) || "::".equals(_prevText))
            return false;

        if ("(".equals(_prevText) || ".".equals(_prevText) || "[".equals(_prevText) || _unary)
            return false;

        if ("(".equals(text) || "[".equals(text)) {
            // a keyword or a table name ("INTO t (", "TABLE t (") is followed by a space, a function name not
            if (_prevKind == Kind.WORD)
                return KEYWORDS.contains(_prevText.toUpperCase(Locale.ROOT)) || (_prevPrevText != null
                        && TABLE_WORDS.contains(_prevPrevText.toUpperCase(Locale.ROOT)));
            return _prevKind != Kind.QUOTED && _prevKind != Kind.BIND && !")".equals(_prevText);
        }

        return true;
    }

    private String changeCase(final String text, final String up) {
        TCaseOption option;

        if (DATATYPES.contains(up) && isDatatypeContext())
            option = _opt.caseDatatype;
        else if (KEYWORDS.contains(up))
            option = _opt.caseKeywords;
        else if (isFunction())
            option = _opt.caseFuncname;
        else
            option = _opt.caseIdentifier;

        if (option == TCaseOption.CoUppercase)
            return up;
        if (option == TCaseOption.CoLowercase)
            return text.toLowerCase(Locale.ROOT);

        return text;
    }

    private boolean isDatatypeContext() {
        final String prev = _prevText != null ? _prevText.toUpperCase(Locale.ROOT) : "";

        return "::".equals(prev) || ("AS".equals(prev) && _blocks.peek().depth > 0)
                || "CREATE".equals(_firstWord) || "ALTER".equals(_firstWord) || "DECLARE".equals(_firstWord);
    }

    /** A word right before '(' is a function name. */
    private boolean isFunction() {
        return _current >= 0 && "(".equals(nextText(_current));
    }

    private String nextText(final int i) {
        final int j = next(i);

        return j < 0 ? "" : _tokens.get(j).toString();
    }

    /**
     * Writes text, first breaking the line when a new line is pending or the line would get too
     * long.
     */
    private void write(final String text, boolean space) {
        final int firstLine = text.indexOf('\n') < 0 ? text.length() : text.indexOf('\n');

        if (_pending < 0 && space && _opt.lineWidth > 0 && _col + 1 + firstLine > _opt.lineWidth
                && _col > _lineIndent)
            _pending = Math.max(_blocks.peek().base + 2 * _indent, _lineIndent);

        if (_pending >= 0) {
            if (_lineEmpty)
                _out.setLength(_lineStart);
            else {
                trimLineEnd();
                _out.append('\n');
                _lineStart = _out.length();
            }
            _out.append(indent(_pending));
            _col = _pending;
            _lineIndent = _pending;
            _pending = -1;
            space = false;
        }

        if (!space && _out.length() > _lineStart && !text.isEmpty()) {
            final char last = _out.charAt(_out.length() - 1);
            final char c = text.charAt(0);
            // never glue two words, or two characters that would start or end a comment
            if ((isWordChar(last) && isWordChar(c)) || (last == '-' && c == '-')
                    || (last == '/' && c == '*') || (last == '*' && c == '/'))
                space = true;
        }

        if (space) {
            _out.append(' ');
            _col++;
        }

        _out.append(text);

        final int newline = text.lastIndexOf('\n');

        if (newline >= 0) {
            _col = text.length() - newline - 1;
            _lineStart = _out.length() - _col;
        } else
            _col += text.length();

        _lineEmpty = false;
    }

    private void trimLineEnd() {
        int end = _out.length();

        while (end > _lineStart && (_out.charAt(end - 1) == ' ' || _out.charAt(end - 1) == '\t'))
            end--;

        _out.setLength(end);
    }

    private static boolean isWordChar(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@'
                || c == '\'' || c == '"';
    }

    private String indent(final int columns) {
        final StringBuilder sb = new StringBuilder();
        int rest = columns;

        if (_opt.useTab && _opt.tabSize > 0) {
            for (int i = 0; i < columns / _opt.tabSize; i++)
                sb.append('\t');
            rest = columns % _opt.tabSize;
        }

        for (int i = 0; i < rest; i++)
            sb.append(' ');

        return sb.toString();
    }
}
