package com.sap.cds.ql.cqn;

/**
 * A delete statement.
 */
public interface CqnDelete extends CqnFilterableStatement {
}
