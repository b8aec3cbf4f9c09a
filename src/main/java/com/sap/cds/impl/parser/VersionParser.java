package com.sap.cds.impl.parser;

import com.sap.cds.reflect.impl.CdsVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses version strings such as "4.1.2" into a {@link CdsVersion}. Missing parts are 0, and text
 * after the last number (such as "-beta") is ignored.
 */
public class VersionParser {

	private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:\\.(\\d+))?");

	private VersionParser() {
	}

	/**
	 * @throws IllegalArgumentException if the text does not start with a version number
	 */
	public static CdsVersion parse(String version) {
		Matcher m = VERSION.matcher(version.trim());
		if (!m.lookingAt()) {
			throw new IllegalArgumentException("Invalid version: " + version);
		}
		return new CdsVersion(part(m, 1), part(m, 2), part(m, 3), part(m, 4));
	}

	private static int part(Matcher m, int group) {
		String part = m.group(group);
		return part == null ? 0 : Integer.parseInt(part);
	}
}
