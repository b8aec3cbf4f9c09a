/*
 * Holds a join of two sources: the join type, left and right sources, and an optional
 * on-condition. It exists for the model only. Visiting it or asking for its structured type throws
 * UnsupportedOperationException. toJson writes the type, the two sources in left-right order, and
 * the condition if there is one.
 */
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnJoin;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Optional;

public class Join implements CqnJoin, Source<StructuredType<?>> {
	private final CqnJoin.Type type;
	private final CqnSource left;
	private final CqnSource right;
	private final CqnPredicate joinPredicate;

	public Join(CqnJoin.Type type, CqnSource left, CqnSource right, CqnPredicate joinPredicate) {
		this.type = type;
		this.right = right;
		this.left = left;
		this.joinPredicate = joinPredicate;
	}

	public CqnSource left() {
		return left;
	}

	public CqnSource right() {
		return right;
	}

	public Optional<CqnPredicate> on() {
		// A null join predicate gives an empty Optional, so toJson leaves out the on entry.
		return Optional.ofNullable(joinPredicate);
	}

	public CqnJoin.Type type() {
		return type;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		// Visitors cannot walk a join; this always throws.
		throw unsupportedAtRuntime();
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("join", type.toString());
		ArrayNode args = cqn.array("args");
		args.addPOJO(left);
		args.addPOJO(right);
		on().ifPresent(on -> cqn.put("on", on));
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public StructuredType<?> getType() {
		throw unsupportedAtRuntime();
	}

	private UnsupportedOperationException unsupportedAtRuntime() {
		return new UnsupportedOperationException("Joins cannot be used at runtime but only in the model");
	}

}
