package com.sap.cds.ql.cqn;

import java.util.Locale;

/**
 * A join of two sources.
 */
public interface CqnJoin extends CqnSource {

	/**
	 * The kind of a join; its string form is its name in CQN.
	 */
	enum Type {
		INNER, LEFT, RIGHT, FULL;

		/**
		 * @param cqnName the name in CQN, such as "inner", in any case
		 * @return the join type of that name
		 * @throws CqnSyntaxException for an unknown name
		 */
		public static Type joinType(String cqnName) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(cqnName)) {
					return type;
				}
			}
			throw new CqnSyntaxException("Unsupported join type: " + cqnName);
		}

		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}
}
