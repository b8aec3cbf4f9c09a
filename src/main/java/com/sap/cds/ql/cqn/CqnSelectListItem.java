package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import com.sap.cds.ql.Selectable;

/**
 * An item of a select list: a value with an optional alias, a star, an expand or an inline.
 */
public interface CqnSelectListItem extends CqnToken, Selectable {

	default boolean isValue() {
		return this instanceof CqnSelectListValue;
	}

	default CqnSelectListValue asValue() {
		return (CqnSelectListValue) this;
	}

	/**
	 * @return true if this is a value that is an element reference
	 */
	default boolean isRef() {
		return isValue() && asValue().value().isRef();
	}

	default CqnElementRef asRef() {
		return asValue().value().asRef();
	}

	/**
	 * @return a stream of this item if it is a value, else an empty stream
	 */
	default Stream<CqnSelectListValue> ofValue() {
		return isValue() ? Stream.of(asValue()) : Stream.empty();
	}

	/**
	 * @return a stream of the element reference if this is one, else an empty stream
	 */
	default Stream<CqnElementRef> ofRef() {
		return isRef() ? Stream.of(asRef()) : Stream.empty();
	}

	default boolean isStar() {
		return this instanceof CqnStar;
	}

	default boolean isSelectList() {
		return this instanceof CqnSelectList;
	}

	default CqnSelectList asSelectList() {
		return (CqnSelectList) this;
	}

	default boolean isExpand() {
		return this instanceof CqnExpand;
	}

	default CqnExpand asExpand() {
		return (CqnExpand) this;
	}

	default boolean isInline() {
		return this instanceof CqnInline;
	}

	default CqnInline asInline() {
		return (CqnInline) this;
	}

	/**
	 * Replaces inlines by the items they stand for.
	 *
	 * @param prefixToAllElements gives the names of all elements reached by a path of segments,
	 *                            for a star
	 * @return the items this item stands for; this item itself unless it is an inline
	 */
	default Stream<CqnSelectListItem> unfold(
			Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements) {
		return Stream.of(this);
	}
}
