// Stand-in for the Amazon MWS client library class com.amazonaws.mws.model.IdList, written for this
// project from its caller (MwsFeedsProcessor), not from the library.
package com.amazonaws.mws.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of marketplace ids.
 */
public class IdList {
    private final List<String> _id;

    public IdList(final List<String> id) {
        _id = new ArrayList<String>(id);
    }

    /**
     * @return the ids
     */
    public List<String> getId() {
        return _id;
    }
}
