/*
 * Builds a step that adds calculated select-list values to each row while keeping the input's
 * elements, and writes them under expressions in its JSON form.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.transformation.CqnComputeTransformation;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.List;

public class ComputeTrafo implements CqnComputeTransformation {
	private final List<CqnSelectListValue> computed;

	private ComputeTrafo(List<CqnSelectListValue> computed) {
		this.computed = computed;
	}

	public static CqnComputeTransformation compute(List<CqnSelectListValue> computed) {
		return new ComputeTrafo(computed);
	}

	public static CqnComputeTransformation compute(CqnSelectListValue... computed) {
		// List.of makes the stored list immutable and throws on a null item.
		return compute(List.of(computed));
	}

	@Override
	public List<CqnSelectListValue> computedItems() {
		return computed;
	}

	@Override
	public CdsStructuredType rowType(CdsStructuredType in) {
		// The row type is derived as if selecting star followed by the computed items, and the
		// extra capacity slot is for the star; with input elements id and name and computed c1 and
		// c2, the list is star, c1, c2.
		List<CqnSelectListItem> slis = new ArrayList<>(computed.size() + 1);
		slis.add(CQL.star());
		slis.addAll(computed);
		return CqnStatementUtils.rowType(in, slis);
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		cqn.put("expressions", computed);
		return cqn.toJson();
	}
}
