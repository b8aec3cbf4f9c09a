/*
 * Helpers for hierarchy queries that make sure a select exposes the node_id and parent_id columns
 * of the hierarchy view. addNodeAndParentElements takes the qualifier of the first hierarchy
 * transformation and checks the select's row type for both names, ignoring case. If either name is
 * missing, it reads the annotated node property and parent association from the target entity and
 * derives the parent key from the association's on condition. It then appends aliased refs to a
 * shallow copy of the select. The other methods test transformations, follow table-function
 * sources down to a select and look up elements by name, ignoring case.
 */
package com.sap.cds.util.transformations;

import com.sap.cds.CqnTableFunction;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.transformation.CqnHierarchyTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.OnConditionAnalyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class HierarchyUtils {

	/**
	 * Prefix of the annotation key; the full key is prefix#qualifier.PropertyName.
	 */
	private static final String HIERARCHY_ANNO = "Aggregation.RecursiveHierarchy";

	/*
	 *  Names of well known columns of the (virtual) hierarchy view
	 */
	private final static String PARENT_ID = "parent_id";
	private final static String NODE_ID = "node_id";

	private HierarchyUtils() {
		// prevent instantiation
	}

	/*
	 * The constant names are the property names used in the hierarchy annotation;
	 * columnName is the matching column of the hierarchy view.
	 */
	private enum Property {
		/**
		 * Constant names are appended through toString to the annotation key, so renaming a
		 * constant changes which annotation is read.
		 */
		NodeProperty(NODE_ID),
		ParentNavigationProperty(PARENT_ID);

		private final String columnName;

		private Property(String columnName) {
			this.columnName = columnName;
		}
	}

	/**
	 * Check if the `node_id` and `parent_id` elements are part of the projection of the select.
	 * In case they are missing, they are mapped from their actual names in the target entity
	 * and added to the select items.
	 * 
	 * @param model
	 * @param select
	 * @param transformations
	 * @return A new {@link Select}, if items were added; otherwise the original one
	 * @throws IllegalStateException
	 *             if the transformations contain no hierarchy transformation
	 */
	public static Select<?> addNodeAndParentElements(CdsModel model, Select<?> select, List<CqnTransformation> transformations) {

		// Only the first hierarchy transformation counts; without one, the qualifier lookup throws
		// IllegalStateException.
		Optional<CqnHierarchyTransformation> hierarchyTransformation = transformations.stream()
				.flatMap(HierarchyUtils::ofHierarchical)
				.findFirst();

		String qualifier = hierarchyTransformation.map(CqnHierarchyTransformation::hierarchyQualifier)
				.orElseThrow(() -> new IllegalStateException("Missing Hierarchy Qualifier"));

		// Lowercased with Locale.US, so a column named NODE_ID already satisfies the checks
		// against the lowercase constants.
		Set<String> displayNames = CqnStatementUtils.rowType(model, select)
				.concreteNonAssociationElements()
				.map(e -> e.getName().toLowerCase(Locale.US)) //
				.collect(Collectors.toSet());

		// we do nothing if NodeProperty and parent navigation property are present
		if (displayNames.contains(Property.NodeProperty.columnName) && displayNames.contains(Property.ParentNavigationProperty.columnName)) {
			// Both columns are already present, so no copy is made.
			return select;
		}

		Map<Property, String> nodeProperties = readNodeAndParentPropertyFromAnnotation(
				CqnStatementUtils.targetEntity(model, select.from()), qualifier);

		// Empty when the parent association's key mapping doesn't reduce to one key matching the
		// node property; the select is then left unchanged.
		if (nodeProperties.isEmpty()) {
			return select;
		}

		// we do copy the select because we want to change the columns only
		select = SelectBuilder.copyShallow(select);

		List<CqnSelectListItem> items = select.items();

		List<CqnSelectListItem> slis = new ArrayList<>(items.size() + 3);
		// In CQN an empty item list means all columns; an explicit star keeps them, so appending
		// the id refs doesn't narrow the projection to those two columns.
		if (items.isEmpty()) {
			slis.add(CQL.star());
		} else {
			slis.addAll(items);
		}

		PropertyMapper
				.create(nodeProperties, displayNames, List.of(Property.NodeProperty, Property.ParentNavigationProperty))
				.addRequiredIfAbsent(slis);

		select.columns(slis);

		return select;
	}

	private static Map<Property, String> readNodeAndParentPropertyFromAnnotation(CdsStructuredType target, String hierarchyQualifier) {
		Map<Property, String> nodePropertyNames = new HashMap<>(2, 1.0f);

		// For qualifier H, the node key becomes Aggregation.RecursiveHierarchy#H.NodeProperty.
		String anno = HIERARCHY_ANNO + "#" + hierarchyQualifier + ".";
		String nodeId = getAnnotationValue(target, anno + Property.NodeProperty);
		nodePropertyNames.put(Property.NodeProperty, nodeId);

		String parentAssociation = getAnnotationValue(target, anno + Property.ParentNavigationProperty);
		// The node property name is later looked up in this mapping, and the found value's ref
		// path becomes the parent id column.
		Map<String, CqnValue> fkMapping = new OnConditionAnalyzer(target.getAssociation(parentAssociation), true).getFkMapping();

		// Removed first, so a tenant key doesn't count toward the single-key check.
		fkMapping.remove("tenant");

		CqnValue parentIdRef;
		// Succeeds only when exactly one key remains and it is keyed by the node property; a
		// two-part key gives size 2 and an empty map.
		if (fkMapping.size() == 1 && (parentIdRef = fkMapping.get(nodeId)) != null) {
			nodePropertyNames.put(Property.ParentNavigationProperty, parentIdRef.asRef().path());
			return nodePropertyNames;
		} else {
			return Collections.emptyMap();
		}
	}

	private static String getAnnotationValue(CdsStructuredType entity, String anno) {

		Map<String, String> annotationValue = entity.getAnnotationValue(anno, Collections.emptyMap());
		// Only the direct value under "=" is read; a missing annotation yields the empty default
		// map and so null.
		return annotationValue.get("="); // direct annotation
	}

	/**
	 * Keeps the property-to-element mapping and the names already displayed, so only the missing
	 * hierarchy columns are appended.
	 */
	private static class PropertyMapper {

		private final Map<Property, String> map;
		private final Set<String> displayNames;
		private final List<Property> required;

		PropertyMapper(Map<Property, String> map, Set<String> displayNames, List<Property> required) {
			this.map = map;
			this.displayNames = displayNames;
			this.required = required;
		}

		public static PropertyMapper create(Map<Property, String> map, Set<String> displayNames, List<Property> required) {
			return new PropertyMapper(map, displayNames, required);
		}

		public void addRequiredIfAbsent(List<CqnSelectListItem> slis) {
			required.forEach(prop -> {
				if (!displayNames.contains(prop.columnName)) {
					// For example, NodeProperty mapped to ID adds ID aliased as node_id.
					slis.add(CQL.get(map.get(prop)).as(prop.columnName));
				}
			});
		}
	}

	public static boolean isHierarchical(CqnTransformation t) {
		return t instanceof CqnHierarchyTransformation;
	}

	public static Stream<CqnHierarchyTransformation> ofHierarchical(CqnTransformation t) {
		if (t instanceof CqnHierarchyTransformation ht) {
			return Stream.of(ht);
		}
		return Stream.empty();
	}

	/**
	 * Recurses through nested table functions until a select is reached; any other source throws
	 * IllegalArgumentException.
	 */
	public static CqnSelect outerMostQuery(CqnSource src) {
		if (src instanceof CqnSelect sel) {
			return sel;
		}
		if (src instanceof CqnTableFunction tf) {
			return outerMostQuery(tf.source());
		}
		throw new IllegalArgumentException("No CqnSelect found");
	}

	public static boolean isNodeId(String name) {
		return NODE_ID.equalsIgnoreCase(name);
	}

	public static Optional<CdsElement> findNodeId(CdsStructuredType type) {
		return findElementCaseInsensitive(type, NODE_ID);
	}

	public static Optional<CdsElement> findParentId(CdsStructuredType type) {
		return findElementCaseInsensitive(type, PARENT_ID);
	}

	/**
	 * When several names differ only by case, the first one in element order wins.
	 */
	public static Optional<CdsElement> findElementCaseInsensitive(CdsStructuredType type, String name) {
		return type.elements().filter(e -> e.getName().equalsIgnoreCase(name)).findFirst();
	}

	/**
	 * Returns the model's spelling of the name, or the given name unchanged when no element
	 * matches ignoring case.
	 */
	public static String findCaseInsensitiveName(CdsStructuredType type, String name) {
		return type.elements().map(CdsElementDefinition::getName)
				.filter(name::equalsIgnoreCase)
				.findFirst()
				.orElse(name);
	}
}
