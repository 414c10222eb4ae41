// Stand-in for the SQL parser library class gudusoft.gsqlparser.pp.para.GFmtOpt, written for this
// project from its caller (SqlFormatterImpl), not from the library.
package gudusoft.gsqlparser.pp.para;

import gudusoft.gsqlparser.pp.para.styleenums.TCaseOption;
import gudusoft.gsqlparser.pp.para.styleenums.TEmptyLinesOption;

/**
 * Options of the SQL formatter. A null case or empty-lines option leaves the text as it is.
 */
public class GFmtOpt {
    /** Columns of one indentation step. */
    public int indentLen = 4;
    /** Longest line; a longer line is wrapped between tokens (0 or less: no limit). */
    public int lineWidth = 80;
    /** Columns of a tab when useTab is set. */
    public int tabSize = 4;
    /** Indent with tabs (and spaces for the rest) instead of spaces only. */
    public boolean useTab = false;
    /** Case of identifiers (names of tables, columns, aliases). */
    public TCaseOption caseIdentifier = TCaseOption.CoNoChange;
    /** Case of keywords. */
    public TCaseOption caseKeywords = TCaseOption.CoUppercase;
    /** Case of data type names. */
    public TCaseOption caseDatatype = TCaseOption.CoUppercase;
    /** Case of function names. */
    public TCaseOption caseFuncname = TCaseOption.CoNoChange;
    /** Empty lines between statements. */
    public TEmptyLinesOption emptyLines = TEmptyLinesOption.EloPreserve;

    GFmtOpt() {
    }
}
