/*
 * Rewrites the eTag predicates of a filterable statement against the model. A copy is made with
 * StatementModifier, which replaces each eTag placeholder with the type's version or eTag element,
 * in the where clause and in every ref segment filter, and turns a "*" value into TRUE. Selects
 * pass through unchanged. When no eTag predicate was found, a delete on a versioned target is
 * rejected and an update gets a filter on the version parameter.
 */
package com.sap.cds.util;

import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.FilterableStatementBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Replaces the eTag predicate by actual eTag predicates taking into account the data model.
 */
public class EtagPredicateNormalizer {
	private final CdsModel cdsModel;
	/**
	 * Type against which placeholders in the statement's own filter are resolved; normalize also
	 * checks it for a version element.
	 */
	private final CdsStructuredType tt;

	public EtagPredicateNormalizer(CdsModel cdsModel, CdsStructuredType targetType) {
		this.cdsModel = cdsModel;
		this.tt = targetType;
	}

	public <S extends CqnFilterableStatement> S normalize(S statement) {
		StatementModifier m = new StatementModifier();
		S sCopy = CQL.copy(statement, m);
		// do nothing for SELECT or if we changed something
		if(statement.isSelect() || m.changed)
			return sCopy;

		if (!m.changed) {
			// Reached only for non-select statements without any eTag predicate; a target without
			// a version element passes through unchanged.
			OccUtils.getVersionElement(tt).ifPresent(el -> {
				if (statement.isDelete()) {
					CdsEntity entity = CdsModelUtils.entity(cdsModel, statement.ref());
					throw new CqnSyntaxException(
							"Missing eTag predicate when deleting from versioned entity '%s'"
									.formatted(entity.getQualifiedName()));
				}
				else if (statement.isUpdate()) {
					String elName = el.getName();
					// Compares the version element with the parameter that OccUtils.versionParam
					// names for it, so the update is restricted to rows carrying that version.
					CqnPredicate filter = CQL.get(elName).is(CQL.param(OccUtils.versionParam(elName)));
					((FilterableStatementBuilder) sCopy).filter(filter);
				}
			});
		}

		return sCopy;
	}

	/**
	 * Keeps its own changed flag, separate from the inherited one, recording whether an eTag
	 * predicate occurred in the where clause or in a ref segment filter.
	 */
	private final class StatementModifier extends EtagModifier {
		private boolean changed = false;

		@Override
		public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
			// The type follows the path: for Books[f1]/author[f2], f1 is resolved against Books
			// and f2 against the target of author.
			CdsStructuredType type = cdsModel.getEntity(ref.firstSegment());
			List<? extends CqnReference.Segment> original = ref.segments();
			List<CqnReference.Segment> copy = new ArrayList<>(ref.size());

			Iterator<? extends CqnReference.Segment> iter = original.iterator();
			CqnReference.Segment seg = iter.next();
			while (true) {
				// A fresh modifier per segment keeps its flag local, so only a segment whose
				// filter held an eTag predicate is rebuilt with the same id; other segments are
				// kept by identity, which the s != seg check relies on.
				EtagModifier etagModifier = new EtagModifier(type);
				final String id = seg.id();
				CqnReference.Segment s = seg.filter().map(f -> CQL.copy(f, etagModifier))
						.filter(f -> etagModifier.changed).map(f -> RefSegmentImpl.refSegment(id, f)).orElse(seg);
				copy.add(s);
				changed |= s != seg;

				if (!iter.hasNext())
					break;

				seg = iter.next();
				type = type.getTargetOf(seg.id());
			}

			// Rebuilds the ref from the copied segments only when changed is set, otherwise
			// returns the given ref.
			return changed ? CQL.to(copy).asRef() : ref;
		}

		@Override
		public CqnPredicate eTag(CqnElementRef ref, CqnListValue values) {
			// Any eTag predicate counts as a change, even one whose ref is kept as is.
			changed = true;
			return super.eTag(ref, values);
		}
	}

	private class EtagModifier implements Modifier {
		private final CdsStructuredType targetType;
		private boolean changed;

		public EtagModifier() {
			this.targetType = tt;
		}

		public EtagModifier(CdsStructuredType targetType) {
			this.targetType = targetType;
		}

		@Override
		public CqnPredicate eTag(CqnElementRef ref, CqnListValue values) {
			// A "*" value accepts any version, so the whole predicate becomes TRUE.
			if (values.values().anyMatch(v -> v.isLiteral() && "*".equals(v.asLiteral().value()))) {
				changed = true;
				return CQL.TRUE; // we must always succeed
			} else if (CdsModelUtils.isEtagPlaceholder(ref)) {
				changed = true;
				// The version element takes precedence over the eTag element; a type with neither
				// makes this throw.
				return OccUtils.getVersionElement(targetType)
						.or(() -> OccUtils.getEtagElement(targetType))
						.map(e -> CQL.eTag(CQL.get(e.getName()), values))
						.orElseThrow(this::noEtagElement);
			} else {
				return CQL.eTag(ref, values);
			}
		}

		private CqnSyntaxException noEtagElement() {
			return new CqnSyntaxException("No element of %s is annotated with @odata.etag or @cds.java.version"
					.formatted(targetType.getQualifiedName()));
		}
	}
}
