/*
 * ETag check expressed as an IN predicate: the compared value must equal one of the listed values.
 * The single-argument factory compares the "$etag" element.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnEtagPredicate;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnValue;

public class EtagPredicate extends InPredicate implements CqnEtagPredicate {

	private EtagPredicate(CqnValue ref, CqnListValue values) {
		super(ref, values);
	}

	public static Predicate match(CqnListValue values) {
		// CQL.get("$etag") is the default reference when the caller names none.
		return new EtagPredicate(CQL.get("$etag"), values);
	}

	public static Predicate match(CqnValue ref, CqnListValue values) {
		return new EtagPredicate(ref, values);
	}

}
