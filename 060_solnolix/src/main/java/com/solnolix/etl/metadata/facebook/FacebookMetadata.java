/*
 * Gives the JSON metadata handling a Facebook name and the classpath path of its logo icon,
 * inheriting all other behaviour from JsonMetadata.
 */
package com.solnolix.etl.metadata.facebook;

import com.solnolix.etl.metadata.json.JsonMetadata;

public class FacebookMetadata extends JsonMetadata {

	private static final String NAME = "Facebook";
	
	public FacebookMetadata() {
		super();
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	//================= UI specific details =================================

	@Override
	public String getIconPath() {
		return "com/solnolix/etl/metadata/facebook/images/facebook_logo.png";
	}
	
}
