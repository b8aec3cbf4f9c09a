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

	private static final CqnSelectListItem DUMMY = CqnPlainImpl.plain("1").withoutAlias();

	private final CqnSelect query;
	private Object qat;

	public ExistsSubquery(CqnSelect select) {
		// An EXISTS subquery with an empty select list gets the constant column 1, applied to a
		// copy of the select.
		if (select.items().isEmpty()) {
			select = Select.copy(select).columns(new Selectable[] { DUMMY });
		}
		this.query = select;
	}

	@Override
	public CqnSelect subquery() {
		return query;
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(CqnPlainImpl.plain("EXISTS"), query);
	}

	/**
	 * The outer query object is only stored here and returned unchanged by getOuter.
	 */
	public void setOuter(Object qat) {
		this.qat = qat;
	}

	public Object getOuter() {
		return qat;
	}
}
