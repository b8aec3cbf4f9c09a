/*
 * Overlay base for named definitions: qualified name, name, qualifier, kind and toString all come
 * from the wrapped definition. Annotations and docs are inherited from the annotatable overlay
 * over the same base object.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsKind;

abstract class CdsDefinitionOverlay extends CdsAnnotatableOverlay implements CdsDefinition {

	private final CdsDefinition base;

	CdsDefinitionOverlay(CdsDefinition base) {
		super(base);
		this.base = base;
	}

	@Override
	public String getQualifiedName() {
		return base.getQualifiedName();
	}

	@Override
	public String getName() {
		return base.getName();
	}

	@Override
	public String getQualifier() {
		return base.getQualifier();
	}

	@Override
	public CdsKind getKind() {
		return base.getKind();
	}

	@Override
	public String toString() {
		return base.toString();
	}

}
