/*
 * Builds the ON predicate that joins an association's source entity to its target. A managed
 * association gets one equality per foreign key, such as author_ID = author.ID. An explicit ON
 * condition is copied through SelfResolver, which turns $self comparisons into the backlink's join
 * condition and association comparisons into comparisons of generated foreign-key elements.
 * getOnCondition then ANDs a tenant check when the target has a tenant discriminator.
 */
package com.sap.cds.impl;

import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Connectors;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Stream;

public class AssociationAnalyzer {

	public CqnPredicate getOnCondition(CdsElement association) {
		CdsAssociationType assoc = (CdsAssociationType) association.getType();
		CqnPredicate on = assoc.onCondition()
				.map(o -> resolveOnCondition(o, association))
				.orElse(managedOn(association));
		return addTenantFilter(association, on, assoc.getTarget());
	}

	/**
	 * If the target has a tenant discriminator, the declaring entity must have one too, or
	 * UnsupportedOperationException is thrown. For association items and target discriminator
	 * tenant, this appends source discriminator = items.tenant.
	 */
	private CqnPredicate addTenantFilter(CdsElement association, CqnPredicate on, CdsEntity target) {
		Optional<CqnElementRef> targetDiscriminator = CdsModelUtils.tenantDiscriminator(target);
		if(targetDiscriminator.isPresent()) {
			CqnElementRef srcDiscriminator = CdsModelUtils.tenantDiscriminator(association.getDeclaringType())
					.orElseThrow(() -> new UnsupportedOperationException("Association " + association.getQualifiedName() + " from non-tenant specific to tenant specific entity is not supported"));
			CqnPredicate tenantPredicate = CQL.comparison(srcDiscriminator, CqnComparisonPredicate.Operator.EQ, CQL.get(association.getName() + "." + targetDiscriminator.get().path()));
			return CQL.and(on, tenantPredicate);
		}
		return on;
	}

	/**
	 * Flattens a ref into the generated foreign-key element it stands for by joining segments with
	 * an underscore. The two-segment ref author.ID becomes the single ref author_ID. A longer ref
	 * that starts with the resolved association, such as books.author.ID for association books,
	 * keeps books as its first segment and becomes books.author_ID.
	 */
	private CqnValue fkValue(CqnElementRef assocRef, CdsElement association) {
		List<? extends CqnReference.Segment> s = assocRef.segments();
		int size = s.size();
		StringJoiner fkValue = new StringJoiner("_");
		List<CqnReference.Segment> segments;
		if(size == 2) {
			fkValue.add(assocRef.firstSegment());
			fkValue.add(assocRef.lastSegment());
			segments = new ArrayList<>(1);
		} else if(assocRef.firstSegment().equals(association.getName())) {
			for(int index = 1; index<size; index++) {
				fkValue.add(s.get(index).id());
			}
			segments = new ArrayList<>(2);
			segments.add(s.get(0));
		}
		else {
			for(int index = 0; index<size; index++) {
				fkValue.add(s.get(index).id());
			}
			segments = new ArrayList<>(2);
			segments.add(s.get(0));
		}
		String fkName = fkValue.toString();
		segments.add(RefSegmentImpl.refSegment(fkName));
		return ElementRefImpl.elementRef(segments, "", "");
	}

	/**
	 * True only when the ref starts with the name of another association of the same declaring
	 * type; the association being resolved does not count.
	 */
	private boolean isAssociation(CqnElementRef ref, CdsElement assocEl) {
		CdsStructuredType type = assocEl.getDeclaringType();
		String firstSegment = ref.firstSegment();
		String assocName = assocEl.getName();
		return type.associations()
				.map(CdsElementDefinition::getName)
				.anyMatch(n -> !n.equals(assocName) && n.equals(firstSegment));

	}

	private CqnPredicate resolveOnCondition(CqnPredicate on, CdsElement association) {
		return ExpressionVisitor.copy(on, new SelfResolver(association));
	}

	private static CqnPredicate managedOn(CdsElement association) {
		return mappingElements(association)
				.map(e -> eqForward(association.getName(), e.element(), e.alias(), e.elementName()))
				.collect(Connectors.and());
	}

	/**
	 * Pairs each foreign-key ref with the target element at the ref's path. Sorting by display
	 * name gives the generated conjunction a fixed order.
	 */
	public static Stream<ElementWithRef> mappingElements(CdsElement association) {
		CdsAssociationType assoc = association.getType().as(CdsAssociationType.class);
		CdsEntity target = assoc.getTarget();
		return assoc.refs().sorted(Comparator.comparing(CqnElementRef::displayName)).map(ref -> new ElementWithRef(ref, target.getElement(ref.path())));
	}

	public record ElementWithRef(CqnElementRef ref, CdsElement element) {

		public String alias() {
			return ref.displayName();
		}

		public String elementName() {
			return element.getName();
		}
	}

	/**
	 * Association author with key ID gives author_ID = author.ID. A key that is itself an
	 * association is expanded through its own keys, and fk and pk are not used then: key country
	 * with key code gives author_country_code = author.country_code.
	 */
	private static Predicate eqForward(String assoc, CdsElement key, String fk, String pk) {
		if(key.getType().isAssociation()) {
			return mappingElements(key).map(e -> eqForward(assoc, e.element(), fkName(key.getName(),e.alias()), fkName(key.getName(), e.alias())))
					.collect(Connectors.and());
		}
		CqnValue lhs = ElementRefImpl.elementRef(fkName(assoc, fk));
		CqnValue rhs = ElementRefImpl.elementRef(assoc, pk);
		return ComparisonPredicate.eq(lhs, rhs);
	}

	private static String fkName(String association, String element) {
		return association + "_" + element;
	}

	/**
	 * Applied to every comparison while the explicit ON condition is copied. association is the
	 * element being resolved, and refs are looked up in its declaring type.
	 */
	private final class SelfResolver implements Modifier {

		private final CdsElement association;

		private SelfResolver(CdsElement association) {
			this.association = association;
		}

		private boolean sameTarget(CdsType left, CdsType right) {
			if(left.isAssociation() && right.isAssociation()) {
				return left.as(CdsAssociationType.class).getTarget().getQualifiedName().equals(right.as(CdsAssociationType.class).getTarget().getQualifiedName());
			}

			return false;
		}

		/**
		 * Only ref-to-ref comparisons whose two sides both resolve in the declaring type are
		 * rewritten. Two associations to the same target become one comparison per foreign key,
		 * paired by position and ANDed. Otherwise, if either side starts with another association,
		 * both sides are flattened by fkValue. Everything else is kept as written.
		 */
		private Predicate compare(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
			if(rhs.isRef() && lhs.isRef()) {
				CqnElementRef lhsRef = lhs.asRef();
				CqnElementRef rhsRef = rhs.asRef();
				Optional<CdsElement> left = CdsModelUtils.findElement(association.getDeclaringType(), lhsRef);
				Optional<CdsElement> right = CdsModelUtils.findElement(association.getDeclaringType(), rhsRef);
				if(left.isPresent() && right.isPresent()) {
					CdsElement leftElement = left.get();
					CdsElement rightElement = right.get();
					if(sameTarget(leftElement.getType(), rightElement.getType())) {
						Iterator<CqnElementRef> lhsIter = predicateRefs(leftElement, lhsRef);
						Iterator<CqnElementRef> rhsIter = predicateRefs(rightElement, rhsRef);
						List<Predicate> predicates = new ArrayList<>();
						while(lhsIter.hasNext() && rhsIter.hasNext()) {
							lhs = fkValue(lhsIter.next(), association);
							rhs = fkValue(rhsIter.next(), association);
							predicates.add(CQL.comparison(lhs,  op, rhs));
						}
						return predicates.stream().collect(Conjunction._and());
					} else  if(isAssociation(lhsRef, association) || isAssociation(rhsRef, association)){
						lhs = fkValue(lhsRef, association);
						rhs = fkValue(rhsRef, association);
					}
				}
			}
			return CQL.comparison(lhs, op, rhs);
		}

		/**
		 * Turns each foreign-key path of the managed to-one association into a ref. It prefixes
		 * the resolved association's name when the given ref starts with it, so fkValue keeps that
		 * name as the first segment.
		 */
		private Iterator<CqnElementRef> predicateRefs(CdsElement assocElement, CqnElementRef ref) {
			Stream<CqnElementRef> refs = CdsModelUtils.resolveManagedToOneAssociationMapping(assocElement)
				.flatMap(map -> map.values().stream())
				.map(s -> {
					if(ref.firstSegment().equals(association.getName())) {
						s.add(0, ref.firstSegment());
					}
					return ElementRefImpl.elementRef(s.toArray(new String[0]));
				});
			return refs.iterator();
		}

		/**
		 * $self on either side must be compared with = to a ref, or CqnSyntaxException is thrown;
		 * the other side then names the backlink.
		 */
		@Override
		public Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
			if (isSelfRef(lhs)) {
				assertEqRef(op, rhs);
				return self(association, rhs.asRef());
			} else if (isSelfRef(rhs)) {
				assertEqRef(op, lhs);
				return self(association, lhs.asRef());
			} else {
				return compare(lhs, op, rhs);
			}
		}

		private void assertEqRef(CqnComparisonPredicate.Operator op, CqnValue val) {
			if (op != CqnComparisonPredicate.Operator.EQ || !val.isRef()) {
				throw new CqnSyntaxException("$self must be compared with '=' ref");
			}
		}

		private boolean isSelfRef(CqnValue value) {
			if (!value.isRef()) {
				return false;
			}

			return isSelfRef(value.asRef());
		}

		private boolean isSelfRef(CqnElementRef ref) {
			if (ref.size() == 1) {
				return "$self".equals(ref.firstSegment());
			}

			return false;
		}

		/**
		 * Accepts only a backlink of the form assocName.backlinkName, such as books.author for
		 * association books; any other shape throws. The backlink's own ON condition is reused if
		 * it has one; otherwise its foreign keys are matched by eqReverse.
		 */
		private Predicate self(CdsElement association, CqnReference backlink) {
			String assocName = association.getName();
			if (backlink.firstSegment().equals(assocName) && backlink.size() == 2) {
				CdsStructuredType entity = association.getDeclaringType();
				CdsEntity assocTarget = entity.getTargetOf(assocName);
				String backlinkName = backlink.segments().get(1).id();
				CdsElement backLinkAssoc = assocTarget.getAssociation(backlinkName);
				Optional<CqnPredicate> backlinkOn = backLinkAssoc.getType().as(CdsAssociationType.class).onCondition();
				if (backlinkOn.isPresent()) {
					return backlinkOn(assocName, backlinkName, backlinkOn.get());
				}
				else {
					return mappingElements(backLinkAssoc).map(e -> eqReverse(assocName, backlinkName, e.element(), e.alias(), e.elementName()))
							.collect(Connectors.and());
				}
			}

			throw new UnsupportedOperationException("Unsupported on condition in association " + association.getDeclaringType() + "." + association);
		}

		/**
		 * Re-bases the backlink's condition onto this side. Refs starting with the backlink name
		 * become plain refs to their last segment, and every other ref becomes
		 * assocName.firstSegment. With backlink author and association books, author.ID =
		 * author_ID turns into ID = books.author_ID.
		 */
		private Predicate backlinkOn(String assocName, String backlinkName, CqnPredicate on) {
			return ExpressionVisitor.copy(on, new Modifier() {

				@Override
				public CqnValue ref(CqnElementRef ref) {
					if (ref.firstSegment().equals(backlinkName)) {
						return ElementRefImpl.elementRef(ref.lastSegment());
					}
					return ElementRefImpl.elementRef(assocName, ref.firstSegment());
				}
			});
		}

		/**
		 * Mirror of eqForward, seen from the target: association books, backlink author and key ID
		 * give books.author_ID = ID. An association key address with key id gives
		 * books.author_address_id = address_id.
		 */
		private Predicate eqReverse(String assoc, String backlinkName, CdsElement key, String fk, String pk) {
			if(key.getType().isAssociation()) {
				return mappingElements(key).map(e -> eqReverse(assoc, backlinkName, e.element(),
						fkName(key.getName(),e.alias()), fkName(key.getName(), e.alias())))
						.collect(Connectors.and());
			}
			CqnValue lhs = ElementRefImpl.elementRef(assoc, fkName(backlinkName, fk));
			CqnValue rhs = ElementRefImpl.elementRef(pk);
			return ComparisonPredicate.eq(lhs, rhs);
		}
	}
}
