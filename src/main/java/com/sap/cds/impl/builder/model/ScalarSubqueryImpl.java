package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.ScalarSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.reflect.CdsBaseType;

/**
 * A select of one value, used as a value of the given CDS type.
 */
public class ScalarSubqueryImpl<T> extends Subquery implements ScalarSubquery<T>, ValueDefaults<T> {

	private final CdsBaseType cdsType;

	private ScalarSubqueryImpl(CqnSelect query, CdsBaseType cdsType) {
		super(query);
		this.cdsType = cdsType;
	}

	public static <T> ScalarSubquery<T> scalarSubquery(CqnSelect query, CdsBaseType cdsType) {
		return new ScalarSubqueryImpl<>(query, cdsType);
	}

	/**
	 * @return the first item of the select list
	 */
	@Override
	public CqnSelectListValue value() {
		return query().items().get(0).asValue();
	}

	@Override
	public CdsBaseType cdsType() {
		return cdsType;
	}

	@Override
	protected Subquery newSubquery(CqnSelect query) {
		return new ScalarSubqueryImpl<T>(query, cdsType);
	}
}
