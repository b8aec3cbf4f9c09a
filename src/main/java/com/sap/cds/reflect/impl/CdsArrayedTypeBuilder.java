package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds an arrayed type. The items type may be set after the builder is registered, as named
 * arrayed types get it in a second pass.
 */
public class CdsArrayedTypeBuilder extends CdsTypeBuilder<CdsArrayedType> {
	private final String doc;
	private CdsTypeBuilder<?> itemsType;
	private CdsArrayedType impl;

	public CdsArrayedTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			CdsTypeBuilder<?> itemsType, String doc) {
		super(annotations, qualifiedName, name);
		this.itemsType = itemsType;
		this.doc = doc;
	}

	/**
	 * An anonymous arrayed type of the given items type.
	 */
	public static CdsArrayedType arrayedType(CdsTypeBuilder<?> itemsType) {
		return new CdsArrayedTypeBuilder(Collections.emptyList(), "", "", itemsType, null).build();
	}

	public void setItemsType(CdsTypeBuilder<?> itemsType) {
		this.itemsType = itemsType;
	}

	@Override
	public boolean isArrayed() {
		return true;
	}

	@Override
	public CdsArrayedType build() {
		if (impl == null) {
			impl = new CdsArrayedTypeImpl(annotations, qualifiedName, getName(), doc, itemsType.build());
		}
		return impl;
	}

	private static class CdsArrayedTypeImpl extends CdsDefinitionImpl implements CdsArrayedType {
		private final CdsType itemsType;

		CdsArrayedTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc,
				CdsType itemsType) {
			super(annotations, qualifiedName, name, doc);
			this.itemsType = itemsType;
		}

		@Override
		public CdsType getItemsType() {
			return itemsType;
		}
	}
}
