package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A statement with a where clause: a select, update or delete.
 */
public interface CqnFilterableStatement extends CqnStatement {

	Optional<CqnPredicate> where();
}
