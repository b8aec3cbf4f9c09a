/*
 * Overlay for arrayed types that passes the item type through the model's getOverlay before
 * returning it; all other members come from CdsTypeOverlay.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsType;

class CdsArrayedTypeOverlay extends CdsTypeOverlay implements CdsArrayedType {

	private final CdsModelOverlay model;
	private final CdsArrayedType base;

	CdsArrayedTypeOverlay(CdsModelOverlay model, CdsArrayedType base) {
		super(base);
		this.model = model;
		this.base = base;
	}

	@Override
	public CdsType getItemsType() {
		return model.getOverlay(base.getItemsType());
	}

}
