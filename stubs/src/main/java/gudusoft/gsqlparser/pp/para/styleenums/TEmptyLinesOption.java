// Stand-in for the SQL parser library enum
// gudusoft.gsqlparser.pp.para.styleenums.TEmptyLinesOption, written for this project from its
// caller (SqlFormatterImpl), not from the library.
package gudusoft.gsqlparser.pp.para.styleenums;

/**
 * What the formatter does with empty lines between statements: keep them all, merge a run of them
 * into one, or drop them.
 */
public enum TEmptyLinesOption {
    EloPreserve, EloMergeIntoOne, EloRemove
}
