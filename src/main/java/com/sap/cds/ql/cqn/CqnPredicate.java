package com.sap.cds.ql.cqn;

/**
 * A boolean-valued expression: a condition of a where clause, a filter, an on-condition.
 */
public interface CqnPredicate extends CqnValue {
}
