// Stand-in for the SQL parser library interface gudusoft.gsqlparser.ITokenHandle, written for this
// project from its caller (SqlFormatterImpl), not from the library.
package gudusoft.gsqlparser;

/**
 * Sees every token of the text while {@link TGSqlParser#parse()} splits it and may change its
 * {@link TSourceToken#tokencode}.
 */
public interface ITokenHandle {
    /**
     * @return true to go on; false to stop handing the remaining tokens of this parse to the handler
     */
    boolean processToken(TSourceToken token);
}
