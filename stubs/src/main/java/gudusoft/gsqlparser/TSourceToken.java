// Stand-in for the SQL parser library class gudusoft.gsqlparser.TSourceToken, written for this
// project from its caller (SqlFormatterImpl), not from the library.
package gudusoft.gsqlparser;

/**
 * One token of the SQL text: its text and its code. Bind variables (":name", "?") have code 257
 * (a token handler may give them another one, such as 267).
 */
public class TSourceToken {
    /** Token code; see {@link TGSqlParser} for the codes the tokenizer gives. */
    public int tokencode;

    private final String _text;

    TSourceToken(final String text, final int code) {
        _text = text;
        tokencode = code;
    }

    /**
     * @return the text of the token as written in the source
     */
    @Override
    public String toString() {
        return _text;
    }
}
