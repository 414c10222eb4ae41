package com.solnolix.etl.aliasreader;

import com.solnolix.util.KeyValue;

import java.util.List;

/**
 * Reads the connections a database client keeps elsewhere (a name service, a file) so that a
 * connection node can pick one of them.
 */
public interface AliasReader {
    /**
     * @return pairs of connection URL (key) and display name (value); null or empty if there are
     * none.
     */
    List<KeyValue> getAliases() throws Exception;
}
