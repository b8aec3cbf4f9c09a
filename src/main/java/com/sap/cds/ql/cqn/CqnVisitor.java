package com.sap.cds.ql.cqn;

/**
 * Visits the nodes of a CQN tree. {@link CqnToken#accept(CqnVisitor)} calls the operands' accept
 * first and then the visit method for the node itself, so a visitor sees the operands of a node
 * before the node. Each visit method does nothing by default, but that of a kind of predicate calls
 * {@link #visit(CqnPredicate)} and that of a scalar subquery {@link #visit(CqnSubquery)}; a visitor
 * overrides those it needs.
 */
public interface CqnVisitor {

	default void visit(CqnSelect select) {
	}

	default void visit(CqnStructuredTypeRef ref) {
	}

	default void visit(CqnElementRef ref) {
	}

	default void visit(CqnLiteral<?> literal) {
	}

	default void visit(CqnParameter param) {
	}

	default void visit(CqnNullValue nil) {
	}

	default void visit(CqnPlain plain) {
	}

	default void visit(CqnListValue list) {
	}

	default void visit(CqnFunc func) {
	}

	default void visit(CqnWindowFunc func) {
	}

	default void visit(CqnExpression expr) {
	}

	default void visit(CqnArithmeticExpression expr) {
	}

	default void visit(CqnArithmeticNegation neg) {
	}

	default void visit(CqnStringExpression expr) {
	}

	default void visit(CqnCaseExpression expr) {
	}

	default void visit(CqnSubquery subquery) {
	}

	default void visit(CqnScalarSubquery subquery) {
		visit((CqnSubquery) subquery);
	}

	default void visit(CqnPredicate pred) {
	}

	default void visit(CqnComparisonPredicate comparison) {
		visit((CqnPredicate) comparison);
	}

	default void visit(CqnConnectivePredicate connective) {
		visit((CqnPredicate) connective);
	}

	default void visit(CqnNegation negation) {
		visit((CqnPredicate) negation);
	}

	default void visit(CqnInPredicate in) {
		visit((CqnPredicate) in);
	}

	default void visit(CqnEtagPredicate etag) {
		visit((CqnPredicate) etag);
	}

	default void visit(CqnInSubquery in) {
		visit((CqnPredicate) in);
	}

	default void visit(CqnExistsSubquery exists) {
		visit((CqnPredicate) exists);
	}

	default void visit(CqnBetweenPredicate between) {
		visit((CqnPredicate) between);
	}

	default void visit(CqnContainmentTest test) {
		visit((CqnPredicate) test);
	}

	default void visit(CqnMatchPredicate match) {
		visit((CqnPredicate) match);
	}

	default void visit(CqnSearchTermPredicate search) {
		visit((CqnPredicate) search);
	}

	default void visit(CqnPassThroughSearchPredicate search) {
		visit((CqnPredicate) search);
	}

	default void visit(CqnSelectListValue item) {
	}

	default void visit(CqnStar star) {
	}

	default void visit(CqnInline inline) {
	}

	default void visit(CqnExpand expand) {
	}

	default void visit(CqnSortSpecification sortSpec) {
	}
}
