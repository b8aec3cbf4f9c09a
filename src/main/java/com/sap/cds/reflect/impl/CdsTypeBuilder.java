package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsType;

import java.util.List;

/**
 * Builder of a type; it tells whether it builds a structured or an arrayed type before it is built.
 */
public abstract class CdsTypeBuilder<T extends CdsType> extends CdsDefinitionBuilder<T> {

	protected CdsTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name) {
		super(annotations, qualifiedName, name);
	}

	public boolean isStructured() {
		return false;
	}

	public boolean isArrayed() {
		return false;
	}
}
