package com.sap.cds.reflect.impl.reader.issuecollector;

/**
 * Severity or category of an {@link Issue} found while reading a model.
 */
public enum IssueType {
	CRITICAL, ERROR, WARNING, UNRECOGNIZED, UNSUPPORTED
}
