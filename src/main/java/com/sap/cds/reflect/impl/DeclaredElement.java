/*
 * Pairs an element definition with the type that declares it. Every element query is forwarded to
 * the definition, and the declaring type is supplied alongside. Identity depends only on the
 * element name and the declaring type's qualified name, so separately created wrappers for the
 * same element are equal and hash alike.
 */
package com.sap.cds.reflect.impl;

import com.google.common.base.Objects;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsType;

import java.util.Optional;
import java.util.stream.Stream;

public class DeclaredElement implements CdsElement {

	/**
	 * Held only to answer getDeclaringType and to supply the qualified name used by equals and
	 * hashCode.
	 */
	private final CdsDefinition declaringType;
	private final CdsElementDefinition element;

	public DeclaredElement(CdsDefinition declaringType, CdsElementDefinition element) {
		this.declaringType = declaringType;
		this.element = element;
	}

	@Override
	public Optional<String> getDoc() {
		return element.getDoc();
	}

	@Override
	public String getName() {
		return element.getName();
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		return element.annotations();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends CdsType> T getType() {
		return (T) element.getType();
	}

	@Override
	public <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
		return element.findAnnotation(name);
	}

	@Override
	public boolean isKey() {
		return element.isKey();
	}

	@Override
	public boolean isVirtual() {
		return element.isVirtual();
	}
	
	@Override
	public boolean isUnique() {
		return element.isUnique();
	}
	
	@Override
	public boolean isNotNull() {
		return element.isNotNull();
	}
	
	@Override
	public boolean isLocalized() {
		return element.isLocalized();
	}

	@Override
	public Optional<Object> defaultValue() {
		return element.defaultValue();
	}
	
	@Override
	public Optional<CqnValue> getExpression() {
		return element.getExpression();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends CdsDefinition> T getDeclaringType() {
		return (T) declaringType;
	}

	@Override
	public String toString() {
		return element.getName();
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// Any CdsElement can be compared. Type, flags and annotations are ignored; only the name
		// and the declaring type's qualified name count.
		if (!(object instanceof CdsElement)) {
			return false;
		}
		CdsElement elementToCompare = (CdsElement) object;
		return elementToCompare.getName().equals(this.element.getName()) &&
				this.getDeclaringType().getQualifiedName().equals(elementToCompare.getDeclaringType().getQualifiedName());
	}

	@Override
	public int hashCode() {
		// Built from the same two values as equals, so equal elements share a hash code.
		return Objects.hashCode(this.element.getName(), this.getDeclaringType().getQualifiedName());
	}

}
