/*
 * Builds a grouping step that groups rows by element references and can nest further steps, such
 * as an aggregation or a filter. Every factory leads into the stream variant, which drops
 * duplicate dimensions and collects them into an unmodifiable list. The instance methods append
 * nested steps to a separate mutable list. rowType supports at most one nested step and derives
 * the output from the dimensions plus any aggregate expressions. toJson writes the dimensions and,
 * when present, the nested steps.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.transformation.CqnAggregateTransformation;
import com.sap.cds.ql.cqn.transformation.CqnGroupByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class GroupByTrafo implements CqnGroupByTransformation {

	private final List<CqnElementRef> dimensions;
	private final List<CqnTransformation> transformations;

	private GroupByTrafo(List<CqnElementRef> dimensions) {
		// Starts with a mutable list so that aggregate, filter and transformations can append to
		// it.
		this(dimensions, new ArrayList<>(1));
	}

	private GroupByTrafo(List<CqnElementRef> dimensions, List<CqnTransformation> transformations) {
		this.dimensions = dimensions;
		this.transformations = transformations;
	}

	public static GroupByTrafo groupBy(Stream<CqnElementRef> dimensions) {
		// distinct relies on the references' equals, so groupBy("a","b","a") keeps a and b in that
		// order; Stream.toList returns an unmodifiable list.
		return new GroupByTrafo(dimensions.distinct().toList());
	}

	public static GroupByTrafo groupBy(List<CqnElementRef> dimensions) {
		return groupBy(dimensions.stream());
	}

	public static GroupByTrafo groupBy(CqnElementRef... dimensions) {
		return groupBy(Arrays.stream(dimensions));
	}

	public static GroupByTrafo groupBy(String... dimensions) {
		// Each name is turned into an element reference through CQL.get before the duplicates are
		// removed.
		return groupBy(Arrays.stream(dimensions).map(d -> CQL.get(d)));
	}

	public GroupByTrafo aggregate(CqnSelectListValue... items) {
		transformations.add(AggregateTrafo.aggregate(items));
		return this;
	}

	public GroupByTrafo filter(CqnPredicate pred) {
		transformations.add(FilterTrafo.filter(pred));
		return this;
	}

	public GroupByTrafo transformations(List<CqnTransformation> trafos) {
		// Appends rather than replaces, so combining this with aggregate or filter grows the list,
		// and more than one entry makes rowType throw.
		transformations.addAll(trafos);
		return this;
	}

	@Override
	public List<CqnElementRef> dimensions() {
		return dimensions;
	}

	@Override
	public List<CqnTransformation> transformations() {
		return transformations;
	}

	@Override
	public CdsStructuredType rowType(CdsStructuredType in) {
		List<CqnSelectListItem> slis = new ArrayList<>();
		slis.addAll(dimensions);
		switch (transformations.size()) {
			case 0:
				// return input + dims
				return CqnStatementUtils.rowType(in, slis);
			case 1:
				// add agg items
				CqnTransformation first = transformations.get(0);
				if(first.kind() == CqnTransformation.Kind.FILTER) {
					// filter does not change the row type
					return in;
				}
				// Any nested step that is not a filter must be an aggregate for this cast;
				// groupBy("a").aggregate(s) yields a row type of a followed by s.
				CqnAggregateTransformation agg = (CqnAggregateTransformation)first;
				slis.addAll(agg.aggregateExpressions());
				return CqnStatementUtils.rowType(in, slis);
			default:
				throw new CqnSyntaxException("At most one transformation can be nested in group by");
		}
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		cqn.put("dimensions", dimensions);
		// The steps key is written only when there are nested steps, so a plain grouping
		// serializes just its step name and dimensions.
		if (!transformations.isEmpty())
			cqn.put("steps", transformations);
		return cqn.toJson();
	}
}
