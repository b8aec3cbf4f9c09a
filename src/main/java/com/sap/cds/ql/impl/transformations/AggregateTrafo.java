/*
 * Builds an aggregation step holding the select-list values to compute. Its row type contains only
 * the aggregate outputs, and its JSON form pairs the step name with those expressions.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.transformation.CqnAggregateTransformation;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.impl.CdsSimpleTypeBuilder;
import com.sap.cds.reflect.impl.CdsStructuredTypeBuilder;

import java.util.List;

public class AggregateTrafo implements CqnAggregateTransformation {
	private final List<CqnSelectListValue> items;

	private AggregateTrafo(List<CqnSelectListValue> items) {
		this.items = items;
	}

	public static CqnAggregateTransformation aggregate(List<CqnSelectListValue> items) {
		return new AggregateTrafo(items);
	}

	public static CqnAggregateTransformation aggregate(CqnSelectListValue... items) {
		// List.of yields an immutable list and throws on a null item.
		return new AggregateTrafo(List.of(items));
	}

	@Override
	public List<CqnSelectListValue> aggregateExpressions() {
		return items;
	}

	@Override
	public CdsStructuredType rowType(CdsStructuredType in) {
		CdsStructuredTypeBuilder<?> structBuilder = CdsStructuredTypeBuilder.anonymous();
		// Each item becomes an element named by its display name with an undefined type, so none
		// of the input's elements survive; items named total and cnt give a row type with exactly
		// those two elements.
		items.stream().forEach(i -> structBuilder.addElement(i.displayName(), CdsSimpleTypeBuilder.undefinedType()));
		return structBuilder.build();
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		cqn.put("expressions", items);
		return cqn.toJson();
	}

}
