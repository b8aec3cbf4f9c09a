package com.sap.cds.impl.localized;

import java.util.Locale;

/**
 * Helpers for locales of localized data.
 */
public final class LocaleUtils {

	private LocaleUtils() {
	}

	/**
	 * Returns the locale as string of language and, if present, country, e.g. {@code en} or
	 * {@code en_US}.
	 *
	 * @param locale the locale, may be {@code null}
	 * @return the locale string or {@code null} if no locale is given
	 */
	public static String getLocaleString(Locale locale) {
		if (locale == null) {
			return null;
		}
		String country = locale.getCountry();
		return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
	}
}
