/*
 * Helpers for the About views. One builds a sorted list of credits from system properties; the
 * other formats an update status suffix.
 */
package com.solnolix.ide.plugin.about.util;

import com.solnolix.config.SystemConfig;
import com.solnolix.updater.Updater;
import com.solnolix.updater.service.UpdaterResponse;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AboutUtils {

	private static final String CREDIT_COMPANY_NAME = "credit.company.name";
	private static final String CREDIT_URL = "credit.url";
	private static final String CREDIT_POSITION = "credit.position";

	public static class Credit extends TypedKeyValue<String, String> {
		/**
		 * Sort key; set to 999 when the position property is not a number.
		 */
		int _position = 999;

		public Credit(final String name, final String url) {
			super(name, url);
		}
	}

	/**
	 * Returns list of the credits.
	 * 
	 * @return list of {@link Credit}
	 */
	public static List<Credit> getCredits() {
		List<Credit> credits = new ArrayList<Credit>();

		Map<String, String> props = SystemConfig.instance().getPropsByMask(
				CREDIT_COMPANY_NAME);

		if (props.size() == 0)
			return credits;

		for (String key : props.keySet()) {
			String name = SystemConfig.instance().getSystemProperty(key);
			if (Utils.isNothing(name))
				continue;

			// Drops the mask and one separator character, so a key credit.company.name.x yields x.
			// That suffix names the matching credit.url.x and credit.position.x properties.
			String propName = key.substring(CREDIT_COMPANY_NAME.length() + 1);

			String url = SystemConfig.instance().getSystemProperty(
					CREDIT_URL + "." + propName, "");

			Credit credit = new Credit(name, url);

			String position = SystemConfig.instance().getSystemProperty(
					CREDIT_POSITION + "." + propName, "");

			try {
				// An empty position sorts first as 0. For example, positions "2", "" and "abc"
				// become 2, 0 and 999 and sort as 0, 2, 999.
				credit._position = Utils.isNothing(position) ? 0 : Integer
						.valueOf(position);
			} catch (NumberFormatException ex) {
				credit._position = 999;
			}

			credits.add(credit);
		}

		Collections.sort(credits, new Comparator<Credit>() {
			public int compare(final Credit o1, final Credit o2) {
				return o1._position - o2._position;
			}
		});

		return credits;
	}

	public static String getUpdateStatus(final UpdaterResponse response) {
		// A null response means the updater's latest response is used. A code with no text gives
		// an empty string; otherwise the code's text is returned in parentheses after a space.
		UpdaterResponse res = response == null ? Updater.instance()
				.getResponse() : response;

		String code = UpdaterResponse.CODES.get(res.getResponseCode());
		return Utils.isNothing(code) ? "" : " (" + code + ")";
	}

}
