// Stand-in for the SQL parser library enum gudusoft.gsqlparser.pp.para.styleenums.TCaseOption,
// written for this project from its caller (SqlFormatterImpl), not from the library.
package gudusoft.gsqlparser.pp.para.styleenums;

/**
 * How the formatter writes the case of a kind of word.
 */
public enum TCaseOption {
    CoUppercase, CoLowercase, CoNoChange
}
