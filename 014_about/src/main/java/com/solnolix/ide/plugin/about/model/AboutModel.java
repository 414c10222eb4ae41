/*
 * Supplies the text shown in the About dialog, with each getter bound by annotation to a view
 * attribute name. Most values join a label from AboutResource with current config, runtime or
 * license data. The license getters return an empty string when there is no master license or the
 * field is empty. The version string is the only value held as state and can be replaced through
 * setVersion.
 */
package com.solnolix.ide.plugin.about.model;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.plugin.about.resource.AboutResource;
import com.solnolix.ide.plugin.about.util.AboutUtils;
import com.solnolix.license.License;
import com.solnolix.license.LicenseManager;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.resource.Resource;
import com.solnolix.storage.StorageManager;
import com.solnolix.updater.service.UpdaterResponse;
import com.solnolix.updater.service.UpdaterResponse.ResponseCode;
import com.solnolix.util.Utils;

import java.io.Serializable;

public class AboutModel implements Serializable {

	public static final String NAME = "aboutname";
	public static final String VERSION = "aboutversion";
	public static final String JAVA = "aboutjava";
	public static final String MODE = "aboutmode";
	public static final String COPYRIGHT = "aboutcopyright";
	public static final String TYPE = "abouttype";
	public static final String LICENSED_TO = "aboutowner";
	public static final String EXP_DATE = "aboutexpdate";

	/**
	 * Read once when the model is created, so later license changes are not reflected.
	 */
	private License _master = LicenseManager.instance().getMasterLicense();
	/**
	 * Starts as the version label plus the IDE version plus whatever status suffix getUpdateStatus
	 * gives for the CHECKING code.
	 */
	private String _version = AboutResource.VERSION_LABEL.getValue()
			+ IdeConfig.instance().getVersion()
			+ AboutUtils.getUpdateStatus(new UpdaterResponse(
					ResponseCode.CHECKING, null, null));

	@Getter(name = COPYRIGHT)
	public String getCopyright() {
		return IdeConfig.instance().getCopyrightString();
	}

	@Getter(name = EXP_DATE)
	public String getExpDate() {
		// The date is formatted with the user's general.date_format setting, falling back to the
		// default date format.
		if (_master == null || _master.getExpirationDate() == null)
			return "";
		else
			return AboutResource.EXP_LABEL.getValue()
					+ Utils.date2Str(
							_master.getExpirationDate(),
							StorageManager.instance().getStringProperty(
									"general.date_format",
									Resource.DEF_DATE_FORMAT.getValue()));
	}

	@Getter(name = JAVA)
	public String getJavaVersion() {
		// sun.arch.data.model gives the JVM's bitness, for example "64", so the text reads as
		// label, version, then "64 bit".
		return AboutResource.JAVA_LABEL.getValue()
				+ System.getProperty("java.version") + " "
				+ System.getProperty("sun.arch.data.model") + " bit";
	}

	@Getter(name = LICENSED_TO)
	public String getLicensedTo() {
		if (_master == null || Utils.isNothing(_master.getOwner()))
			return "";
		else
			return AboutResource.LICENSED_TO_LABEL.getValue()
					+ _master.getOwner();
	}

	@Getter(name = TYPE)
	public String getLicenseType() {
		if (_master == null || Utils.isNothing(_master.getType()))
			return "";
		else
			return AboutResource.TYPE_LABEL.getValue() + _master.getType();
	}

	@Getter(name = MODE)
	public String getMode() {
		return AboutResource.MODE_LABEL.getValue()
				+ SystemConfig.instance().getMode();
	}

	@Getter(name = NAME)
	public String getName() {
		return IdeConfig.instance().getDisplayName();
	}

	@Getter(name = VERSION)
	public String getVersion() {
		return _version;
	}

	@Setter(name = VERSION)
	public void setVersion(final String value) {
		_version = value;
	}

}
