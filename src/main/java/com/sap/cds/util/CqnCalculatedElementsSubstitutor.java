/*
 * Rewrites CQN expressions so that references to calculated elements of the target type are
 * replaced by the expressions defining them. References that don't resolve to a calculated element
 * stay as they are. Literal definitions are returned directly. Reference definitions are copied
 * under the original display name. Other expressions are copied through this same modifier, so
 * calculated references nested inside them are substituted too.
 */
package com.sap.cds.util;

import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.SelectableValue;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.List;

public class CqnCalculatedElementsSubstitutor extends AbstractCqnFilterModifier {
	private final CdsStructuredType target;

	public CqnCalculatedElementsSubstitutor(CdsStructuredType target) {
		this.target = target;
	}

	@Override
	public CqnSelectListItem selectListValue(SelectableValue value, String alias) {
		// Before super substitutes the value, an unaliased ref gets its own display name as alias,
		// so the select item keeps that name after substitution.
		if (alias == null && value.isRef()) {
			alias = value.asRef().displayName();
		}

		return super.selectListValue(value, alias);
	}

	@Override
	public CqnValue ref(CqnElementRef ref) {
		return target.findElement(ref.path()).filter(CdsElementDefinition::isCalculated).map(e -> substituteCalculated(ref, e)).orElse(ref);
	}

	private CqnValue substituteCalculated(final CqnElementRef ref, final CdsElement calcElement) {
		CqnValue calcExpr = calcElement.getExpression()
				.orElseThrow(() -> new IllegalStateException("Calculated element without expression: " + calcElement.getQualifiedName()));

		if (calcExpr.isLiteral()) {
			return calcExpr;
		} else if (calcExpr.isRef()) {
			CqnElementRef calcExprRef = calcExpr.asRef();
			if (calcExprRef.segments().stream().anyMatch(s -> s.filter().isPresent()) ) {
				// segment filters are processed against the target of their segment
				List<? extends Segment> path = calcExprRef.segments();
				// Each segment filter gets its own substitutor, targeted at the type reached by
				// the path up to and including that segment.
				return copyRef(calcExprRef, segment -> new CqnCalculatedElementsSubstitutor(
						CdsModelUtils.target(target, path.subList(0, path.indexOf(segment) + 1)))).as(ref.displayName());
			}
			return CQL.copy(calcExprRef).as(ref.displayName()).build();
		} else {
			// Copying with this modifier recursively substitutes calculated refs inside the
			// expression.
			return ExpressionBuilder.create(ExpressionVisitor.copy(calcExpr, this)).value();
		}
	}
}
