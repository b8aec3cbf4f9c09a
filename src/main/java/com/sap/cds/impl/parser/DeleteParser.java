package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.DeleteBuilder;

public class DeleteParser {
	private final JsonNode delete;

	private DeleteParser(JsonNode node) {
		// The statement body sits under the top-level "DELETE" key. If that key is absent, the
		// field is null and parse() fails on it.
		this.delete = node.get("DELETE");
	}

	/**
	 * Parses a CQN delete statement.
	 * 
	 * @param cqn the delete statement
	 * @return the CQN delete
	 */
	public static Delete<StructuredType<?>> parse(JsonNode cqn) {
		return new DeleteParser(cqn).parse();
	}

	/**
	 * Parses a CQN delete statement.
	 * 
	 * @param cqn the delete statement
	 * @return the CQN delete
	 */
	public static Delete<StructuredType<?>> parse(String cqn) {
		return parse(JsonParser.parseJson(cqn));
	}

	/**
	 * Parses this delete statement.
	 * 
	 * @return the CQN delete
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Delete<StructuredType<?>> parse() {
		CqnStructuredTypeRef ref = TokenParser.ref(delete.get("from"));
		// Raw cast, because the builder's generic type does not match the declared return type.
		return (Delete) DeleteBuilder.from(ref).where(where());
	}

	private CqnPredicate where() {
		JsonNode where = delete.get("where");
		return ExpressionParser.parsePredicate(where);
	}
}
