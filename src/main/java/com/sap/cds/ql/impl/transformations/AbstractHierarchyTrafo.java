/*
 * Base for hierarchy steps, holding the qualifier given at construction plus a hierarchy reference
 * and node element that only hierarchy(...) sets. Until hierarchy(...) has stored non-null values,
 * the two reference getters throw UnsupportedOperationException, so callers must set both first or
 * handle the exception.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.util.Optional;

public class AbstractHierarchyTrafo<T extends AbstractHierarchyTrafo<T>> {

	protected String hierarchyQualifier;
	protected CqnStructuredTypeRef hierarchyReference;
	protected CqnElementRef nodeProperty;

	protected AbstractHierarchyTrafo(String hierarchyQualifier) {
		this.hierarchyQualifier = hierarchyQualifier;
	}

	public T hierarchy(CqnStructuredTypeRef hierarchyReference, CqnElementRef nodeProperty) {
		this.hierarchyReference = hierarchyReference;
		this.nodeProperty = nodeProperty;
		return (T) this;
	}

	public String hierarchyQualifier() {
		return hierarchyQualifier;
	}

	public CqnStructuredTypeRef hierarchyReference() {
		return Optional.ofNullable(this.hierarchyReference)
				.orElseThrow(() -> new UnsupportedOperationException("Unimplemented method 'hierarchyReference'"));
	}

	public CqnElementRef nodeProperty() {
		return Optional.ofNullable(this.nodeProperty)
				.orElseThrow(() -> new UnsupportedOperationException("Unimplemented method 'nodeProperty'"));
	}

}
