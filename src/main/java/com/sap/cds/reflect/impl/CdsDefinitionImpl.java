package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;

import java.util.Collection;

/**
 * Base of the definitions read from a model. Equality is identity, as each definition exists once
 * per model.
 */
public abstract class CdsDefinitionImpl extends CdsAnnotatableImpl implements CdsDefinition {

	private final String qualifiedName;
	private final String name;

	protected CdsDefinitionImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			String doc) {
		super(annotations, doc);
		this.qualifiedName = qualifiedName;
		this.name = name;
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return qualifiedName;
	}
}
