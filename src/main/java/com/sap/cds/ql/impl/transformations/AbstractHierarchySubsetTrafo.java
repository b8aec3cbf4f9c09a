/*
 * Holds the shared state and fluent setters for the hierarchy steps that select nodes relative to
 * a set of start nodes, which the ancestors and descendants steps extend. Subclasses pass the
 * qualifier, distance, keep-start flag and an optional first filter to the constructor. Callers
 * then chain setters that return the subclass type through the self-referencing type parameter.
 * Filter and search calls append to one ordered list of nested steps, while transformations(...)
 * replaces that list. Subclasses call appendJson from their toJson to write the common fields.
 */
package com.sap.cds.ql.impl.transformations;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.transformation.CqnHierarchySubsetTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractHierarchySubsetTrafo<T extends AbstractHierarchySubsetTrafo<T>>
		extends AbstractHierarchyTrafo<T>
		implements CqnHierarchySubsetTransformation {

	private int distanceFromStart;
	private boolean keepStart;
	/**
	 * Nested steps that pick the start nodes, serialized under startWhere in insertion order.
	 */
	private List<CqnTransformation> transformations = new ArrayList<>(8);

	protected AbstractHierarchySubsetTrafo(String hierarchyQualifier, int distanceFromStart, boolean keepStart, CqnTransformation filter) {
		super(hierarchyQualifier);
		// A null filter leaves the list empty, so appendJson then omits startWhere entirely.
		if(null != filter) {
			transformations.add(filter);
		}
		this.distanceFromStart = distanceFromStart;
		this.keepStart = keepStart;
	}

	public T distanceFromStart (int distanceFromStart) {
		this.distanceFromStart = distanceFromStart;
		return (T) this;
	}

	public T keepStart (boolean keepStart) {
		this.keepStart = keepStart;
		return (T) this;
	}

	public T filter (CqnPredicate filter) {
		transformations.add(FilterTrafo.filter(filter));
		return (T) this;
	}

	public T search(String term) {
		transformations.add(SearchTrafo.search(term));
		return (T) this;
	}

	public T search(CqnPredicate expr) {
		transformations.add(SearchTrafo.search(expr));
		return (T) this;
	}

	public T transformations(List<CqnTransformation> transformations) {
		// Clearing first discards steps added earlier by filter or search, and an empty argument
		// leaves no start conditions.
		this.transformations.clear();
		this.transformations.addAll(transformations);
		return (T) this;
	}

	@Override
	public int distanceFromStart() {
		return distanceFromStart;
	}

	@Override
	public boolean keepStart() {
		return keepStart;
	}

	@Override
	public List<CqnTransformation> transformations() {
		// Returns the backing list, not a copy, so a caller's edits change what appendJson later
		// writes.
		return transformations;
	}

	protected void appendJson(Jsonizer cqn) {
		cqn.put("qualifier", hierarchyQualifier());
		cqn.put("distanceFromStart", distanceFromStart);
		cqn.put("keepStart", keepStart);
		if(!transformations.isEmpty()) {
			ArrayNode where = cqn.array("startWhere");
			transformations.forEach(where::addPOJO);
		}
	}
}
