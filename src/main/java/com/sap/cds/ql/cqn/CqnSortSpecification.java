package com.sap.cds.ql.cqn;

import java.util.Locale;

/**
 * A value to sort by, with the sort order.
 */
public interface CqnSortSpecification extends CqnToken {

	CqnValue value();

	Order order();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		visitor.visit(this);
	}

	/**
	 * A sort direction with the position of null values: ascending puts nulls first, descending
	 * puts them last, unless stated otherwise. {@code sort} and {@code nulls} are the CQN words.
	 */
	enum Order {
		ASC("asc", "first"), ASC_NULLS_LAST("asc", "last"), DESC("desc", "last"), DESC_NULLS_FIRST("desc", "first");

		public final String sort;
		public final String nulls;

		Order(String sort, String nulls) {
			this.sort = sort;
			this.nulls = nulls;
		}

		/**
		 * @param sort  "asc" or "desc" in any case; null for "asc"
		 * @param nulls "first" or "last" in any case; null for the default of the direction
		 * @return the order
		 * @throws CqnSyntaxException for other words
		 */
		public static Order valueOf(String sort, String nulls) {
			String s = sort == null ? "asc" : sort.toLowerCase(Locale.US);
			if (!s.equals("asc") && !s.equals("desc")) {
				throw new CqnSyntaxException("Invalid sort order: " + sort);
			}
			String n = nulls == null ? (s.equals("asc") ? "first" : "last") : nulls.toLowerCase(Locale.US);
			for (Order order : values()) {
				if (order.sort.equals(s) && order.nulls.equals(n)) {
					return order;
				}
			}
			throw new CqnSyntaxException("Invalid nulls order: " + nulls);
		}
	}
}
