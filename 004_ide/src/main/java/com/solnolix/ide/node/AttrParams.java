/*
 * Serializable holder for one flag, whether something comes from the parent; the no-argument
 * constructor defaults it to true.
 */
package com.solnolix.ide.node;

import java.io.Serializable;

public class AttrParams implements Serializable {

	private boolean _fromParent;

	public AttrParams() {
		_fromParent = true;
	}

	public AttrParams(boolean fromParent) {
		_fromParent = fromParent;
	}

	public boolean isFromParent() {
		return _fromParent;
	}
}
