package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Selects the elements of a structured type that a {@link Filter} accepts, as element names or as
 * paths to the leaves of structured elements.
 */
public class ElementSelector {

	/**
	 * Decides whether an element is selected.
	 */
	@FunctionalInterface
	public interface Filter {
		boolean test(CdsElement element);
	}

	/** Accepts all elements that are no associations. */
	public static final Filter NO_ASSOCIATIONS = e -> !e.getType().isAssociation();

	/** Accepts all elements that are no associations, and managed to-one associations. */
	public static final Filter TO_ONE_MANAGED = e -> !e.getType().isAssociation() || CdsModelUtils.managedToOne(e.getType());

	private final CdsStructuredType type;
	private final Filter filter;

	public ElementSelector(CdsStructuredType type, Filter filter) {
		this.type = type;
		this.filter = filter;
	}

	/**
	 * Returns the paths of the accepted elements.
	 *
	 * @param flatten if {@code true}, structured elements give the paths to their accepted leaves
	 *                and managed to-one associations the paths to their foreign keys; else each
	 *                element gives its name
	 * @return the paths, each starting with an element name of the type
	 */
	public Stream<List<String>> elements(boolean flatten) {
		return type.elements().filter(filter::test).flatMap(e -> structureOf(e, flatten, filter));
	}

	/**
	 * Returns the paths of the given element.
	 *
	 * @param element the element
	 * @param flatten if {@code true}, a structured element gives the paths to its leaves accepted by
	 *                the filter and a managed to-one association the paths to its foreign keys;
	 *                else the element gives its name
	 * @param filter  filter for the elements of structured types
	 * @return the paths, each starting with the name of the element
	 */
	public static Stream<List<String>> structureOf(CdsElement element, boolean flatten, Filter filter) {
		String name = element.getName();
		CdsType elementType = element.getType();
		if (flatten && elementType.isStructured()) {
			return new ElementSelector(elementType.as(CdsStructuredType.class), filter).elements(true)
					.map(path -> prepend(name, path));
		}
		if (flatten && CdsModelUtils.managedToOne(elementType)) {
			return CdsModelUtils.assocKeyPaths(element);
		}
		return Stream.of(List.of(name));
	}

	private static List<String> prepend(String name, List<String> path) {
		List<String> result = new ArrayList<>(path.size() + 1);
		result.add(name);
		result.addAll(path);
		return result;
	}

	/**
	 * Returns a copy of the select where the star, or an empty select list, is replaced by the
	 * accepted elements that are not excluded.
	 *
	 * @param select the select
	 * @return the copy with explicit select list
	 */
	public CqnSelect resolveStar(CqnSelect select) {
		List<CqnSelectListItem> items = select.items().isEmpty() ? List.of(CQL.star()) : select.items();
		return SelectBuilder.copyShallow(select).columns(resolveStar(items, select.excluding()));
	}

	/**
	 * Replaces star items by the accepted elements.
	 *
	 * @param items the select list
	 * @return the select list without star items
	 */
	public List<CqnSelectListItem> resolveStar(List<CqnSelectListItem> items) {
		return resolveStar(items, List.of());
	}

	/**
	 * Replaces star items by the accepted elements that are neither excluded nor selected
	 * explicitly by another item.
	 *
	 * @param items     the select list
	 * @param excluding names of elements to exclude
	 * @return the select list without star items
	 */
	public List<CqnSelectListItem> resolveStar(List<CqnSelectListItem> items, Collection<String> excluding) {
		if (items.stream().noneMatch(CqnSelectListItem::isStar)) {
			return items;
		}
		Set<String> explicit = items.stream().filter(CqnSelectListItem::isValue)
				.map(i -> i.asValue().displayName()).collect(Collectors.toSet());
		List<CqnSelectListItem> resolved = new ArrayList<>();
		for (CqnSelectListItem item : items) {
			if (item.isStar()) {
				type.elements().filter(filter::test).map(CdsElement::getName)
						.filter(n -> !excluding.contains(n) && !explicit.contains(n))
						.forEach(n -> resolved.add(SelectListValueBuilder.select(CQL.get(n))));
			} else {
				resolved.add(item);
			}
		}
		return resolved;
	}
}
