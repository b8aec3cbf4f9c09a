/*
 * Base for type overlays: it holds the wrapped type and answers isSymbolicType from it, leaving
 * other definition behaviour to CdsDefinitionOverlay.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsType;

abstract class CdsTypeOverlay extends CdsDefinitionOverlay implements CdsType {

	private final CdsType base;

	CdsTypeOverlay(CdsType base) {
		super(base);
		this.base = base;
	}

	@Override
	public boolean isSymbolicType() {
		return base.isSymbolicType();
	}
}
