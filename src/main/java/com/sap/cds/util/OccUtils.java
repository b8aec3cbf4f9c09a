package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnEtagPredicate;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Utilities for optimistic concurrency control.
 */
public class OccUtils {

	/**
	 * Finds an {@link CqnEtagPredicate} in a {@link CqnPredicate}.
	 * 
	 * @param p a predicate
	 * @return the {@link CqnEtagPredicate} if there is one as optional
	 */
	public static Optional<CqnEtagPredicate> eTagPredicate(CqnPredicate p) {
		// A one-element array lets the anonymous visitor store its result. If several eTag
		// predicates are visited, the last one wins.
		CqnEtagPredicate[] ep = new CqnEtagPredicate[1];
		CqnVisitor v = new CqnVisitor() {
			
			@Override
			public void visit(CqnEtagPredicate etag) {
				ep[0] = etag;
			}
			
		};
		p.accept(v);
		return Optional.ofNullable(ep[0]);
	}

	/**
	 * Finds the first {@link CdsElement} in a {@link CdsStructuredType} that is
	 * annotated with {@code @odata.etag}.
	 * 
	 * @param target a structued type
	 * @return the first {@link CdsElement} annotation with {@code @odata.etag} as
	 *         optional
	 */
	public static Optional<CdsElement> getEtagElement(CdsStructuredType target) {
		return target.concreteNonAssociationElements()
				.filter(el -> el.getAnnotationValue("@odata.etag", false)).findFirst();
	}
	
	/**
	 * Unlike getEtagElement, this searches all elements, not only concrete non-association ones.
	 */
	public static Optional<CdsElement> getVersionElement(CdsStructuredType rowType) {
		return rowType.elements().filter(e -> e.getAnnotationValue("@cds.java.version", false)).findFirst();
	}

	/**
	 * Increments (if {@link VersionGenerator#isIntegral(CdsElement) version
	 * element is integral}) or sets the eTag values in actual result values.
	 * 
	 * @param resolvedEntity the resolved target entity
	 * @param update         the {@link CqnUpdate}
	 * @param updateCount    the update count per row
	 * @param resultEntries  the actual result values
	 * @param precalcEntries the result values before the update
	 * @param vEl            the version element
	 */
	public static void incrementOrSetEtagValues(CdsEntity resolvedEntity, CqnUpdate update, int[] updateCount,
			List<Map<String, Object>> resultEntries, List<Map<String, Object>> precalcEntries,
			CdsElement vEl) {
		String eTagName = vEl.getName();
		Optional<CqnEtagPredicate> eTagPred = update.where().flatMap(OccUtils::eTagPredicate);
		BiConsumer<Map<String, Object>, Map<String, Object>> action;
		
		if (VersionGenerator.isIntegral(vEl)) {
			action = integralVersionAction(vEl, eTagPred);
		} else {
			action = (e, pc) -> {
				e.put(eTagName, pc.get(eTagName));
			};
		}
		
		// Runs updateCount.length times. resultEntries and precalcEntries must have at least that
		// many rows, index-aligned.
		for (int i = 0; i < updateCount.length; i++) {
			action.accept(resultEntries.get(i), precalcEntries.get(i));
		}
	}

	private static BiConsumer<Map<String, Object>, Map<String, Object>> integralVersionAction(CdsElement vEl,
			Optional<CqnEtagPredicate> eTagPred) {

		String eTagName = vEl.getName();
		VersionIncrementor gen = VersionIncrementor.create(vEl.getType().as(CdsSimpleType.class).getType());
		if (eTagPred.isPresent()) {
			// update with eTag param and existing version value from precalc entry
			List<Object> eTagValues = values(eTagPred.get());
			// Wildcard values are dropped, so exactly one concrete eTag value is needed. With none
			// or several, the version is removed from the result.
			if (eTagValues.size() == 1) {
				// increment returned integral value (if availabe) based on eTag value
				return (e, pc) -> e.computeIfPresent(eTagName, (k, v) -> gen.next(eTagValues.get(0)));
			} else {
				// remove version value if eTagValues can't match, implies no update
				// is returned by delegate action
				return (e, pc) -> e.remove(eTagName);
			}
		}
		// update with modified version value (old value incremented)
		return (e, pc) -> e.computeIfPresent(eTagName, (k, v) -> gen.next(v));
	}

	public static String versionParam(String version) {
		// For example, version gives $old_version.
		return "$old_" + version;
	}

	@SuppressWarnings("rawtypes")
	private static List<Object> values(CqnEtagPredicate pred) {
		Stream<Object> values = pred.valueSet().asList().values().flatMap(CqnValue::ofLiteral).map(CqnLiteral::value);
		// A predicate with only "*" gives an empty list.
		return values.filter(v -> !"*".equals(v)).toList();
	}

	@SuppressWarnings("rawtypes")
	public static void prepareVersionParams(CqnUpdate update, CdsEntity entity, List<Map<String, Object>> parameterValues,
			Supplier<Instant> timeSupplier) {

		getVersionElement(entity).ifPresent(el -> {
			String vName = el.getName();
			Update<?> builder = (Update) update;
			List<Map<String, Object>> entries = builder.entries();
			if (VersionGenerator.isIntegral(el)) {
				// increment version on row with entry part
				ElementRef<?> vRef = CQL.get(vName);
				// The database increments the version itself. The entry value is removed below so
				// it cannot overwrite the increment, and it becomes the compare parameter instead.
				builder.set(vName, vRef.plus(1));
				for (int i = 0; i < entries.size(); i++) {
					Map<String, Object> entry = entries.get(i);
					Object oldValue = entry.remove(vName);
					if (null != oldValue) {
						// old value is param part for compare and swap
						Map<String, Object> params = parameterValues.get(i);
						params.put(versionParam(vName), oldValue);
					}
				}
			} else {
				// calculate next versions as param and put old version as param for comparison
				generateNextVersion(entries, parameterValues, el, timeSupplier);
			}
		});
	}

	private static void generateNextVersion(List<Map<String, Object>> entries,
			List<Map<String, Object>> parameterValues, CdsElement el, Supplier<Instant> ts) {
		String vName = el.getName();
		VersionGenerator gen = VersionGenerator.create(ts, el.getType().as(CdsSimpleType.class).getType());
		for (int i = 0; i < entries.size(); i++) {
			Map<String, Object> entry = entries.get(i);
			Map<String, Object> p = parameterValues.get(i); 
			// The old version is read from the entry, as for integral versions. Rows without it
			// get no new version and no compare parameter.
			Object oldValue = entry.get(vName);
			if (oldValue != null) {
				// old value as param
				p.put(versionParam(vName), oldValue);
				// One generator serves all rows, and each row gets its own generateNext value.
				Object newValue = gen.generateNext();
				// new version into parameter
				p.put(vName, newValue);
				// and into entry map
				entry.put(vName, newValue);
			}
		}
	}
}
