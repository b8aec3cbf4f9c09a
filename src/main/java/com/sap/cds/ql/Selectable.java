package com.sap.cds.ql;

/**
 * Anything that can be put on the select list of a query or an expand.
 */
public interface Selectable {
}
