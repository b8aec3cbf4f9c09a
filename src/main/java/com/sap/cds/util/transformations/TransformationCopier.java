package com.sap.cds.util.transformations;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.cqn.transformation.CqnAggregateTransformation;
import com.sap.cds.ql.cqn.transformation.CqnComputeTransformation;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;
import com.sap.cds.ql.cqn.transformation.CqnGroupByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnOrderByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.transformations.AggregateTrafo;
import com.sap.cds.ql.impl.transformations.ComputeTrafo;
import com.sap.cds.ql.impl.transformations.FilterTrafo;
import com.sap.cds.ql.impl.transformations.GroupByTrafo;
import com.sap.cds.ql.impl.transformations.OrderByTrafo;
import com.sap.cds.ql.impl.transformations.SearchTrafo;

import java.util.Collection;
import java.util.List;

/**
 * A helper to produce modified copies of {@link CqnTransformation}s. To alter
 * values of the transformation expression model the provided {@link Modifier}
 * is used.
 */
public class TransformationCopier {

	private Modifier modifier;

	/**
	 * Creates a new instance of the {@code TransformationCopier}. If needed, the
	 * given {@link Modifier} is used to copy any expression.
	 *
	 * @param modifier
	 *            The {@link Modifier} used to modify any transformation modeled by
	 *            {@link CqnElementRef}, {@link CqnPredicate} or
	 *            {@link CqnSortSpecification}.
	 */
	public TransformationCopier(Modifier modifier) {
		this.modifier = modifier;
	}

	/**
	 * Stream.toList returns an unmodifiable list.
	 */
	public List<CqnTransformation> copy(List<? extends CqnTransformation> originals) {
		return originals.stream().map(this::copy).toList();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CqnTransformation copy(CqnTransformation original) {
		// Each case rebuilds the transformation from copied expressions so the modifier can
		// replace values. The original transformation is not altered.
		return switch (original.kind()) {
		case FILTER -> {
			CqnPredicate filter = ((CqnFilterTransformation) original).filter();
			yield FilterTrafo.filter(ExpressionVisitor.copy(filter, modifier));
		}

		case SEARCH -> {
			CqnPredicate search = ((CqnSearchTransformation) original).search();
			yield SearchTrafo.search(ExpressionVisitor.copy(search, modifier));
		}

		case AGGREGATE -> {
			CqnAggregateTransformation aggregate = (CqnAggregateTransformation) original;
			// The raw cast passes the expression list to the collection overload of copy. Taking
			// the result as select list values is unchecked, hence the suppression.
			List<CqnSelectListValue> aggExpressions = ExpressionVisitor.copy((Collection) aggregate.aggregateExpressions(), modifier);
			yield AggregateTrafo.aggregate(aggExpressions);
		}

		case COMPUTE -> {
			CqnComputeTransformation compute = (CqnComputeTransformation) original;
			List<CqnSelectListValue> computedItems = ExpressionVisitor.copy((Collection) compute.computedItems(), modifier);
			yield ComputeTrafo.compute(computedItems);
		}

		case GROUPBY -> {
			CqnGroupByTransformation groupBy = (CqnGroupByTransformation) original;
			List<CqnElementRef> dimensions = groupBy.dimensions().stream().map(d -> ExpressionVisitor.copy(d, modifier)).toList();
			// Nested transformations are copied recursively, so the modifier applies at every
			// depth.
			List<CqnTransformation> transformations = copy(groupBy.transformations());
			yield GroupByTrafo.groupBy(dimensions).transformations(transformations);
		}

		case ORDERBY -> {
			CqnOrderByTransformation orderBy = (CqnOrderByTransformation) original;
			yield OrderByTrafo
					.orderBy(orderBy.orderBy().stream().map(c -> ExpressionVisitor.copy(c, modifier)).toList());
		}

		// The same instance is returned, so original and copy share it, and the modifier is never
		// applied.
		case SKIP, TOP, IDENTITY -> original; // not copied, returned as is

		// Every other kind is also shared unmodified; adding a case here is needed before its
		// expressions are copied.
		default -> original; // not copied, returned as is
		};
	}
}
