/*
 * Describes one issue found while reading a model, created only through create and compared by all
 * four fields, so equal issues collapse to one in hash-based sets and maps. Only the type and the
 * path are readable from outside.
 */
package com.sap.cds.reflect.impl.reader.issuecollector;

import java.util.Objects;

/**
 * An issue found while reading a model. Two issues are equal when type, path, message and reporter
 * are equal.
 */
public final class Issue {
	private final IssueType type;
	private final String path;
	private final String message;
	private final String reporter;

	private Issue(IssueType type, String path, String message, String reporter) {
		this.type = type;
		this.path = path;
		this.message = message;
		this.reporter = reporter;
	}

	public static Issue create(IssueType type, String path, String message, String reporter) {
		return new Issue(type, path, message, reporter);
	}

	public IssueType getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Issue)) {
			return false;
		}
		Issue other = (Issue) obj;
		// The enum type is compared by identity and the other fields by Objects.equals, so two
		// null paths or messages count as equal.
		return type == other.type && Objects.equals(path, other.path) && Objects.equals(message, other.message)
				&& Objects.equals(reporter, other.reporter);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal issues always have equal hash codes.
		return Objects.hash(type, path, message, reporter);
	}
}
