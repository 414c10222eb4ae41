/*
 * Contract for building a ControlModel with its groups and items from a source described by
 * ParserParams. Each level reads its input from the params object, and any method may throw any
 * exception.
 */
package com.solnolix.ide.widget.controlpanel.model.parser;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.util.IndexList;

public interface ControlParser {

    public ControlModel parse(ParserParams params) throws Exception;

    public ControlGroup parseGroup(ParserParams params) throws Exception;

    public IndexList<ControlGroup> parseGroups(ParserParams params) throws Exception;

    public ControlItem parseItem(ParserParams params) throws Exception;

}
