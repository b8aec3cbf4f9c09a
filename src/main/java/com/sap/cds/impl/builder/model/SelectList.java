package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.impl.SelectListValueBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of expands and inlines: a path and the items selected along it.
 */
public abstract class SelectList implements CqnSelectList {

	/**
	 * The kind of a select list; its string form is the key of the items in CQN.
	 */
	public enum Type {
		INLINE("inline"), EXPAND("expand");

		private final String key;

		Type(String key) {
			this.key = key;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	protected StructuredTypeRef ref;
	private final Type type;
	private final List<CqnSelectListItem> items = new ArrayList<>();

	protected SelectList(StructuredTypeRef ref, Type type) {
		this.ref = ref;
		this.type = type;
	}

	/**
	 * @return an {@link InlineBuilder} or an {@link ExpandBuilder}
	 */
	public static SelectList create(StructuredTypeRef ref, Type type) {
		return type == Type.INLINE ? InlineBuilder.inline(ref) : ExpandBuilder.expand(ref);
	}

	@Override
	public StructuredTypeRef ref() {
		return ref;
	}

	public Type type() {
		return type;
	}

	/**
	 * Selects all elements, replacing the items.
	 */
	public SelectList all() {
		items.clear();
		items.add(CQL.star());
		return this;
	}

	/**
	 * Adds an item.
	 */
	public SelectList items(Selectable item) {
		items.add(SelectListValueBuilder.refToSlv(item));
		return this;
	}

	/**
	 * Replaces the items.
	 */
	public SelectList items(Iterable<? extends Selectable> items) {
		this.items.clear();
		items.forEach(this::items);
		return this;
	}

	@Override
	public List<CqnSelectListItem> items() {
		return Collections.unmodifiableList(items);
	}
}
