// Stand-in for the SQL parser library class gudusoft.gsqlparser.pp.stmtformatter.FormatterFactory,
// written for this project from its caller (SqlFormatterImpl), not from the library.
package gudusoft.gsqlparser.pp.stmtformatter;

import gudusoft.gsqlparser.TGSqlParser;
import gudusoft.gsqlparser.pp.para.GFmtOpt;

/**
 * Pretty prints parsed SQL.
 */
public final class FormatterFactory {
    private FormatterFactory() {
    }

    /**
     * Lays out the text that the parser has parsed: each main clause on its own line, the items of
     * a list clause one per line and indented, subqueries indented, case changed as the options say.
     *
     * @param parser a parser whose {@link TGSqlParser#parse()} has run
     * @param option formatter options
     * @return the formatted SQL
     */
    public static String pp(final TGSqlParser parser, final GFmtOpt option) {
        if (parser.tokens() == null)
            throw new IllegalStateException("The SQL text has not been parsed");

        return new SqlLayout(option).format(parser.tokens());
    }
}
