package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.SelectableValue;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.impl.SelectListValueBuilder;

/**
 * Default implementation of {@link SelectableValue} for predicates, which are selected as boolean
 * values.
 */
public interface SelectableValueDefaults extends SelectableValue<Boolean> {

	@Override
	default CqnSelectListValue as(String alias) {
		return SelectListValueBuilder.select(this).as(alias).build();
	}
}
