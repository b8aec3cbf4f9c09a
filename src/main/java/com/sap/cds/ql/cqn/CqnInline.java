package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * An inline: the items of its select list become items of the enclosing select list, prefixed by
 * its path.
 */
public interface CqnInline extends CqnSelectList {

	@Override
	Stream<CqnSelectListItem> unfold(Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements);

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
