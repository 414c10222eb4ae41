// Stand-in for the SQL parser library class gudusoft.gsqlparser.pp.para.GFmtOptFactory, written
// for this project from its caller (SqlFormatterImpl), not from the library.
package gudusoft.gsqlparser.pp.para;

/**
 * Makes formatter options.
 */
public final class GFmtOptFactory {
    private GFmtOptFactory() {
    }

    /**
     * @return new options with the defaults: indent 4 spaces, lines up to 80 columns, keywords and
     * data types upper case, other words as written, empty lines kept
     */
    public static GFmtOpt newInstance() {
        return new GFmtOpt();
    }
}
