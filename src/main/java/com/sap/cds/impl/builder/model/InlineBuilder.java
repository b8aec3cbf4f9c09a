/*
 * Models an inline select-list item: a ref plus items that are read relative to it. unfold
 * flattens it into plain select-list items whose refs carry the full path. Stars become every
 * element under the path, using the supplied prefix-to-elements function. Nested inlines are
 * flattened recursively, and nested expands are rebuilt on the full path.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

public class InlineBuilder extends SelectList implements CqnInline {

	private InlineBuilder(StructuredTypeRef ref) {
		super(ref, Type.INLINE);
	}

	public static InlineBuilder inline(StructuredTypeRef ref) {
		return new InlineBuilder(ref);
	}

	@Override
	public Stream<CqnSelectListItem> unfold(
			Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements) {
		// A new Unfolder is used on each call because it collects its results into its own list.
		// Reusing one would repeat items.
		Unfolder unfolder = new Unfolder(prefixToAllElements);
		return unfolder.unfolded();
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object(ref());
		cqn.put(type().toString(), items());
		return cqn.toJson();
	}

	private final class Unfolder {
		Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements;
		List<CqnSelectListItem> unfoldedList = new ArrayList<>();

		Unfolder(Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements) {
			this.prefixToAllElements = prefixToAllElements;
		}

		@SuppressWarnings("unchecked")
		private void unfoldItems(List<CqnSelectListItem> items, List<? extends CqnReference.Segment> root) {
			// An empty item list counts like a lone star and selects every element under the
			// current prefix.
			if (items.isEmpty() || (items.size() == 1 && items.get(0).isStar())) {
				unfoldAll(root);
			} else {
				for (CqnSelectListItem item : items) {
					if (item.isStar()) {
						// A star among other items inserts all elements at its position in the
						// output order.
						unfoldAll(root);
					} else if (item.isSelectList()) {
						CqnSelectList selectList = item.asSelectList();
						List<CqnReference.Segment> refObjects = new ArrayList<>(root);
						if (selectList.isInline()) {
							refObjects.addAll(selectList.asInline().ref().segments());
							// A nested inline adds its segments to the prefix and is unfolded in
							// place. So its items come out flat, not as a nested item.
							unfoldItems(selectList.items(), refObjects);
						} else if (selectList.isExpand()) {
							CqnExpand expand = selectList.asExpand();
							refObjects.addAll(expand.ref().segments());
							String alias = expand.alias().orElse(null);
							// The expand is recreated with the combined path and keeps its alias,
							// items, sort order, limit and inline-count flag. The expand stays a
							// single item whose sub-items are not prefixed.
							Expand<StructuredTypeImpl> unfoldedExpand = ExpandBuilder
									.expand(StructuredTypeRefImpl.typeRef(refObjects, alias)).items(selectList.items())
									.orderBy(expand.orderBy()).limit(expand.top(), expand.skip())
									.inlineCount(expand.hasInlineCount());
							unfoldedList.add(unfoldedExpand);
						}
					} else {
						if (item.isRef()) {
							@SuppressWarnings("rawtypes")
							CqnElementRef ref = item.asRef();
							String alias = ref.alias().orElse(null);
							// For example, inline ref author with item name becomes the element
							// ref author.name, keeping any alias of name.
							item = element(root, ref, alias);
						} else if (item.isValue()) {
							CqnSelectListValue slv = item.asValue();
							CqnValue value = slv.value();
							if (value.isFunction()) {
								FunctionCall<?> func = (FunctionCall<?>) value;
								// This changes the function call object itself, not a copy. Only
								// its direct element-ref arguments get the prefix; nested
								// expressions are left as they are.
								func.args(prefixRefs(func.args(), root));
							}
						}
						unfoldedList.add(item);
					}
				}
			}
		}

		private CqnValue[] prefixRefs(List<CqnValue> args, List<? extends CqnReference.Segment> prefix) {
			return args.stream().map(a -> (a instanceof CqnElementRef) ? element(prefix, (CqnElementRef) a, null) : a)
					.toArray(CqnValue[]::new);
		}

		private CqnElementRef element(List<? extends CqnReference.Segment> prefix, CqnElementRef ref, String alias) {
			List<CqnReference.Segment> segments = new ArrayList<>(prefix.size() + ref.size());
			segments.addAll(prefix);
			segments.addAll(ref.segments());
			return ElementRefImpl.elementRef(segments, alias, null);
		}

		private void unfoldAll(List<? extends CqnReference.Segment> prefix) {
			// For example, prefix [author] with elements [id, name] gives author.id and
			// author.name, in the order the function returns them.
			prefixToAllElements.apply(prefix).forEach(e -> {
				List<CqnReference.Segment> segments = new ArrayList<>(prefix.size() + 1);
				segments.addAll(prefix);
				segments.add(RefSegmentImpl.refSegment(e));
				unfoldedList.add(ElementRefImpl.elementRef(segments, null, null));
			});
		}

		private Stream<CqnSelectListItem> unfolded() {
			unfoldItems(items(), ref().segments());
			return unfoldedList.stream();
		}
	}

}
