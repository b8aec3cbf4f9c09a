package com.sap.cds.reflect.impl.reader.issuecollector;

/**
 * Receives the issues a reader finds. The message is a format string with its arguments; the path
 * names the definition or element concerned.
 */
public interface IssueCollector {

	void critical(String path, String format, Object... args);

	void error(String path, String format, Object... args);

	void warning(String path, String format, Object... args);

	void unrecognized(String path, String format, Object... args);

	void unsupported(String path, String format, Object... args);
}
