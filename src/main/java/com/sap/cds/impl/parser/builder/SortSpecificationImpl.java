/*
 * Pairs a value with a sort order and serializes it as the value's own JSON, extended by "sort"
 * and "nulls" properties that depend on the order; item() turns the value into a select-list
 * entry.
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectListValueBuilder;

public class SortSpecificationImpl extends AbstractJSONizable implements CqnSortSpecification {
	private final CqnValue value;
	private final Order order;

	private SortSpecificationImpl(CqnValue value, CqnSortSpecification.Order order) {
		this.value = value;
		this.order = order;
	}

	public static CqnSortSpecification sort(CqnValue value, Order order) {
		return new SortSpecificationImpl(value, order);
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public Order order() {
		return order;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object(value);
		// DESC adds only "sort"; DESC_NULLS_FIRST falls through, so it adds both "sort" and
		// "nulls"; ASC_NULLS_LAST adds only "nulls"; any other order leaves the value's JSON
		// unchanged.
		switch (order) {
		case DESC:
			cqn.put("sort", order.sort);
			break;
		case DESC_NULLS_FIRST:
			cqn.put("sort", order.sort);
		case ASC_NULLS_LAST:
			cqn.put("nulls", order.nulls);
			break;
		default:
			break;
		}
		return cqn.toJson();
	}

	public CqnSelectListValue item() {
		return SelectListValueBuilder.select(value).build();
	}

}
