package com.sap.cds.ql.cqn;

/**
 * An insert statement.
 */
public interface CqnInsert extends CqnXsert {
}
