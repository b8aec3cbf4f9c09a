/*
 * Builds an EXISTS predicate around a select wrapped in a subquery, rendered as the EXISTS keyword
 * followed by the subquery token. The outer query is stored on the subquery, and setOuter and
 * getOuter both go through it.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

public class ExistsSubquery extends AbstractPredicate implements CqnExistsSubquery {

	/**
	 * Constant column "1" without an alias, used when a select lists no columns.
	 */
	private static final CqnSelectListItem DUMMY = CqnPlainImpl.plain("1").withoutAlias();

	private final Subquery subquery;

	public ExistsSubquery(CqnSelect select) {
		// EXISTS only tests whether rows exist, so a select without columns gets the constant
		// column, set on the result of Select.copy.
		if (select.items().isEmpty()) {
			select = Select.copy(select).columns(new Selectable[] { DUMMY });
		}
		this.subquery = new SubqueryImpl(select);
	}

	@Override
	public Subquery subquery() {
		return subquery;
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(CqnPlainImpl.plain("EXISTS"), subquery);
	}

	/**
	 * The outer query object is kept on the subquery.
	 */
	public void setOuter(Object outer) {
		// Delegates so the outer query lives only on the subquery, the same place getOuter reads
		// from.
		subquery.setOuter(outer);
	}

	public Object getOuter() {
		return subquery.getOuter();
	}
}
