/*
 * Settings for one transformator: init fills them from an ObjectStorage, and validate returns null
 * when they are usable.
 */
package com.solnolix.ide.plugin.transformator.model;

import com.solnolix.util.ObjectStorage;

import java.io.Serializable;

public interface TransformatorParams extends Serializable {
	void init(ObjectStorage config);

	String validate();

	/**
	 * Each implementation prefixes this with its own group name before reading it from the
	 * storage.
	 */
	static final String USE_SELECTED_PROP = "useselected";

	boolean useSelectedDataSet();
}
