package com.sap.cds.ql.cqn;

/**
 * An upsert statement: entries are inserted or, where they exist, updated.
 */
public interface CqnUpsert extends CqnXsert {
}
