/*
 * Describes an info control whose text is the scripts folder from the SystemConfig singleton, read
 * again on each getInfo call.
 */
package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.config.SystemConfig;

public class ScriptsFolderInfoControlType extends InfoControlType {
	public static final String SCRIPTS_FOLDER_TYPE = "scriptsfolder";

	public ScriptsFolderInfoControlType() {
		super(SCRIPTS_FOLDER_TYPE);
	}

	@Override
	public String getInfo() {
		return SystemConfig.instance().getScriptsFolder();
	}

}
