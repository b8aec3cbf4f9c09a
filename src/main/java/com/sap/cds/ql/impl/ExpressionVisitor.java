/*
 * Copies CQN token trees and lets a Modifier rewrite each node on the way. Every static copy
 * creates a new visitor with an empty stack and calls accept on the root. Each visit pops the
 * already rebuilt children of its node and passes them to a modifier hook, then pushes the result.
 * This only works if accept visits children before their parent. copyToken takes the single token
 * left on the stack as the copy. The select-list path reads the whole stack instead, because one
 * item such as a star may expand into several.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ArithmeticNegation;
import com.sap.cds.impl.builder.model.ElementRefBuilder;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.impl.builder.model.StructuredTypeRefBuilder;
import com.sap.cds.impl.builder.model.Subquery;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.SelectableValue;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnArithmeticNegation;
import com.sap.cds.ql.cqn.CqnBetweenPredicate;
import com.sap.cds.ql.cqn.CqnCaseExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnEtagPredicate;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnInSubquery;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPassThroughSearchPredicate;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnScalarSubquery;
import com.sap.cds.ql.cqn.CqnSearchTermPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnStringExpression;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.CqnWindowFunc;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.util.CaseBuilder;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final public class ExpressionVisitor implements CqnVisitor {

	/**
	 * An anonymous Modifier that overrides nothing, so every hook keeps the interface's default
	 * behaviour.
	 */
	static final Modifier COPY = new Modifier() {
	};

	public static Predicate copy(CqnPredicate pred) {
		return copy(pred, COPY);
	}

	/**
	 * An empty Optional becomes null, and copyToken then returns null without visiting anything.
	 */
	public static Predicate copy(Optional<CqnPredicate> pred, Modifier modifier) {
		return copyToken(pred.orElse(null), modifier);
	}

	public static Predicate copy(CqnPredicate pred, Modifier modifier) {
		return copyToken(pred, modifier);
	}

	public static CqnExpression copy(CqnExpression expr, Modifier modifier) {
		return copyToken(expr, modifier);
	}

	public static CqnElementRef copy(CqnElementRef ref, Modifier modifier) {
		return copyToken(ref, modifier);
	}

	public static <V extends CqnValue> V copy(V val, Modifier modifier) {
		return copyToken(val, modifier);
	}

	public static StructuredTypeRef copy(CqnStructuredTypeRef ref, Modifier modifier) {
		return copyToken(ref, modifier);
	}

	public static <I extends CqnSelectListItem> I copy(I sli, Modifier modifier) {
		return copyToken(sli, modifier);
	}

	/**
	 * Each value is copied on its own with a new visitor.
	 */
	public static <I extends CqnValue> List<I> copy(List<I> items,
			Modifier modifier) {
		return items.stream().map(i -> copy(i, modifier)).collect(Collectors.toList());
	}

	/**
	 * This overload is for select-list items. An empty collection is not copied as empty: it is
	 * replaced by modifier.selectAll().
	 */
	public static <I extends CqnSelectListItem> List<I> copy(Collection<I> items,
			Modifier modifier) {
		if (items.isEmpty()) {
			return modifier.selectAll();
		}
		// flatMap is used because one item can turn into several, for example a star that the
		// modifier expands.
		return items.stream().flatMap(i -> modify(i, modifier)).collect(Collectors.toList());
	}

	private static <I extends CqnSelectListItem> Stream<I> modify(I sli, Modifier modifier) {
		return stream(sli, modifier);
	}

	public static CqnSortSpecification copy(CqnSortSpecification sort, Modifier modifier) {
		return copyToken(sort, modifier);
	}

	/**
	 * A null token gives an empty stream. Otherwise the stream holds every token left on the
	 * visitor's stack.
	 */
	private static <T extends CqnToken, R extends T> Stream<R> stream(T token, Modifier modifier) {
		if (token == null) {
			return Stream.empty();
		}
		ExpressionVisitor v = new ExpressionVisitor(modifier);
		token.accept(v);
		return v.stream();
	}

	/**
	 * A null token gives null. The cast to R is unchecked, so the caller's expected type must
	 * match what the modifier returns.
	 */
	private static <T extends CqnToken, R extends T> R copyToken(T token,
			Modifier modifier) {
		if (token == null) {
			return null;
		}
		ExpressionVisitor v = new ExpressionVisitor(modifier);
		token.accept(v);
		return (R) v.result();
	}

	/**
	 * One stack per visitor and per root token. The visit methods share it as their operand stack.
	 */
	private final Stack<CqnToken> tokens = new Stack<>();
	private final Modifier modifier;

	private ExpressionVisitor(Modifier modifier) {
		this.modifier = modifier;
	}

	public <T extends CqnToken> T result() {
		return pop();
	}

	private <T extends CqnToken> Stream<T> stream() {
		return (Stream<T>) tokens.stream();
	}

	private void push(CqnToken token) {
		tokens.push(token);
	}

	private <T extends CqnToken> T pop() {
		return (T) tokens.pop();
	}

	/**
	 * Returns the top n tokens in the order they were pushed, as the case-expression visit relies
	 * on.
	 */
	private <T extends CqnToken> List<T> pop(int n) {
		return (List<T>) tokens.pop(n);
	}

	@Override
	public void visit(CqnStructuredTypeRef ref) {
		// The modifier sees the original ref. Its result is sealed before it is pushed.
		CqnStructuredTypeRef modifiedRef = modifier.ref(ref);
		push(StructuredTypeRefBuilder.seal(modifiedRef));
	}

	@Override
	public void visit(CqnElementRef ref) {
		CqnValue modifiedRef = modifier.ref(ref);
		push(ElementRefBuilder.seal(modifiedRef));
	}

	@Override
	public void visit(CqnCaseExpression caseExpr) {
		// The else value, if any, was visited last, so it is on top. Below it are 2n tokens read in
		// push order as condition/value pairs. With 2 cases this pops else, then [c1, v1, c2, v2].
		CqnValue result = caseExpr.defaultValue() != null ? pop() : null;
		int n = caseExpr.cases().size();
		Iterator<CqnToken> iter = pop(2 * n).iterator();
		List<CqnCaseExpression.Case> cases = new ArrayList<>(n);
		while (iter.hasNext()) {
			CqnPredicate condition = (CqnPredicate) iter.next();
			CqnValue val = (CqnValue) iter.next();
			cases.add(new CaseBuilder.CaseImpl(condition, val));
		}
		// A missing type is passed to the modifier as null.
		push(modifier.caseExpression(cases, result, caseExpr.type().orElse(null)));
	}

	@Override
	public void visit(CqnExpression expr) {
		// The expression must be an Xpr. Its size gives the number of operand tokens to pop.
		List<CqnToken> ts = pop(((Xpr) expr).size());
		ExpressionBuilder builder = ExpressionBuilder.create(ts);
		// A predicate is rebuilt as a predicate; anything else is rebuilt as a typed value.
		if (expr instanceof CqnPredicate) {
			push(builder.predicate());
		} else {
			Value<?> v = builder.value().type(expr.type().orElse(null));
			push(v);
		}
	}

	@Override
	public void visit(CqnPredicate pred) {
		// An xpr predicate (ExpressionBuilder) is dispatched here, not to visit(CqnExpression).
		if (pred instanceof Xpr xpr) {
			// The xpr's tokens are popped and rebuilt into a predicate through ExpressionBuilder.
			push(ExpressionBuilder.create(pop(xpr.size())).predicate());
		}
	}

	@Override
	public void visit(CqnArithmeticNegation neg) {
		push(ArithmeticNegation.negate(pop()));
	}

	@Override
	public void visit(CqnArithmeticExpression expr) {
		// The right operand was pushed last, so it is popped first. For a + b the stack holds a,
		// b, so right is b and left is a.
		Value<Number> right = pop();
		Value<Number> left = pop();
		push(modifier.expression(left, expr.operator(), right, expr.type().orElse(null)));
	}

	@Override
	public void visit(CqnStringExpression expr) {
		Value<String> right = pop();
		Value<String> left = pop();
		push(modifier.expression(left, expr.operator(), right, expr.type().orElse(null)));
	}

	@Override
	public void visit(CqnMatchPredicate match) {
		push(modifier.match(match));
	}

	@Override
	public void visit(CqnInPredicate in) {
		CqnValue valueSet = pop();
		Value<?> lhs = pop();
		push(modifier.in(lhs, valueSet));
	}

	@Override
	public void visit(CqnInSubquery in) {
		// The subquery lies on top and the tested value under it. The modifier gets a new
		// InSubquery built from them.
		CqnSubquery sq = pop();
		CqnValue value = pop();
		CqnPredicate modified = modifier.in((CqnInSubquery) InSubquery.in(value, sq.query()));
		// Passing the original subquery lets its outer link be carried over to the modified
		// predicate.
		push(modified, in.subquery());
	}

	@Override
	public void visit(CqnExistsSubquery exists) {
		CqnSubquery sq = pop();
		CqnPredicate modified = modifier.existsSubquery(new ExistsSubquery(sq.query()));
		push(modified, exists.subquery());
	}

	@Override
	public void visit(CqnScalarSubquery scalar) {
		// Unlike the predicate cases, nothing is popped here. The scalar subquery is rebuilt from
		// a copy of its query.
		CqnValue modified = modifier.scalarSubquery(copyOf(scalar));
		push(modified, scalar);
	}

	/**
	 * If the original subquery had an outer link, it is set on each Subquery inside the modified
	 * token that has none. Links that are already set stay unchanged.
	 */
	private void push(CqnToken modified, CqnSubquery subquery) {
		Object outer = ((Subquery) subquery).getOuter();
		if (outer != null) {
			modified.accept(new CqnVisitor() {
				@Override
				public void visit(CqnSubquery modified) {
					if (modified instanceof Subquery) {
						Subquery sq = (Subquery) modified;
						if (sq.getOuter() == null) {
							sq.setOuter(outer);
						}
					}
				}
			});
		}
		push(modified);
	}

	@Override
	public void visit(CqnSubquery subquery) {
		// The subquery's select is copied with CQL.copy, not taken from the stack.
		push(modifier.subquery(copyOf(subquery)));
	}

	/**
	 * @return a subquery of the same kind and outer link around a copy of the subquery's select
	 */
	private static <S extends CqnSubquery> S copyOf(S subquery) {
		return CqnStatementUtils.subquery(subquery, CQL.copy(subquery.query()));
	}

	@Override
	public void visit(CqnBetweenPredicate btw) {
		// The operands were pushed as value, low, high, so they are popped in reverse.
		CqnValue high = pop();
		CqnValue low = pop();
		CqnValue val = pop();
		push(modifier.between(val, low, high));
	}

	@Override
	public void visit(CqnEtagPredicate etag) {
		// The list of values lies on top and the element ref under it.
		CqnListValue values = pop();
		CqnElementRef ref = pop();
		push(modifier.eTag(ref, values));
	}

	@Override
	public void visit(CqnFunc func) {
		// A boolean function goes to a separate hook, which is not given the function's type.
		List<Value<?>> args = pop(func.args().size());
		if (func instanceof BooleanFunction) {
			push(modifier.booleanFunction(func.func(), args));
		} else {
			push(modifier.function(func.func(), args, func.type().orElse(null)));
		}
	}

	@Override
	public void visit(CqnWindowFunc func) {
		// The stack holds the args, then the partition values, then the sort specs. They are
		// popped in that reverse order, with counts taken from the original window.
		List<CqnSortSpecification> orderBy = pop(func.window().orderBy().size());
		List<Value<?>> partitions = pop(func.window().partitionBy().size());
		List<Value<?>> args = pop(func.args().size());
		CqnWindowFunc copy = CQL.func(func.func(), args).over(partitions).orderBy(orderBy)
				.type(func.type().orElse(null));
		push(modifier.windowFunction(copy));
	}

	@Override
	public void visit(CqnContainmentTest test) {
		// The substring was pushed after the value, so it is popped first.
		CqnValue substring = pop();
		CqnValue value = pop();
		push(modifier.containment(test.position(), value, substring, test.caseInsensitive()));
	}

	@Override
	public void visit(CqnLiteral<?> literal) {
		push(modifier.literal(literal));
	}

	@Override
	public void visit(CqnListValue listValue) {
		// The number of values is taken from the stream count and narrowed to int.
		List<Value<?>> args = pop((int) listValue.values().count());
		push(modifier.list(args));
	}

	@Override
	public void visit(CqnComparisonPredicate comparison) {
		Value<?> rhs = pop();
		Value<?> lhs = pop();
		push(modifier.comparison(lhs, comparison.operator(), rhs));
	}

	@Override
	public void visit(CqnConnectivePredicate connective) {
		// Pops as many rebuilt predicates as the original connective has.
		List<Predicate> predicates = pop(connective.predicates().size());
		push(modifier.connective(connective.operator(), predicates));
	}

	@Override
	public void visit(CqnNegation neg) {
		push(modifier.negation(pop()));
	}

	@Override
	public void visit(CqnNullValue nil) {
		// Null values go onto the stack unchanged, with no modifier hook.
		push(nil);
	}

	@Override
	public void visit(CqnParameter param) {
		push(modifier.parameter(param));
	}

	@Override
	public void visit(CqnPlain plain) {
		push(modifier.plain(plain));
	}

	@Override
	public void visit(CqnSearchTermPredicate search) {
		push(modifier.searchTerm(search));
	}

	@Override
	public void visit(CqnPassThroughSearchPredicate search) {
		push(modifier.passThroughSearch(search));
	}

	@Override
	public void visit(CqnSelectListValue sli) {
		CqnValue value = pop();
		// A ref keeps only its explicit alias, or null if it has none. Any other value uses
		// displayName, so it keeps a name even without an alias.
		String alias = value.isRef() ? sli.alias().orElse(null) : sli.displayName();
		// If the popped copy is not selectable, the original item is pushed and the copy is
		// dropped.
		if (value instanceof SelectableValue) {
			push(modifier.selectListValue((SelectableValue<?>) value, alias));
		} else {
			push(sli);
		}
	}

	@Override
	public void visit(CqnStar star) {
		// If the modifier gives no items, a new star is pushed. Otherwise the items are pushed
		// last to first, so the first item ends up on top.
		List<CqnSelectListItem> items = modifier.selectAll();
		if (items.isEmpty()) {
			push(CQL.star());
		} else {
			ListIterator<CqnSelectListItem> iter = items.listIterator(items.size());
			while (iter.hasPrevious()) {
				push(iter.previous());
			}
		}
	}

	@Override
	public void visit(CqnInline inline) {
		push(modifier.inline(inline));
	}

	@Override
	public void visit(CqnExpand expand) {
		push(modifier.expand(expand));
	}

	@Override
	public void visit(CqnSortSpecification sortSpec) {
		// The copied value is paired with the original sort order through the modifier.
		Value<?> value = pop();
		push(modifier.sort(value, sortSpec.order()));
	}

}
