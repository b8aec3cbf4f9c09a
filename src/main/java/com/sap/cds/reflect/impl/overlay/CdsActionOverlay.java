/*
 * Action overlay that adds no members beyond those of the operation overlay.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsAction;

class CdsActionOverlay extends CdsOperationOverlay implements CdsAction {

	CdsActionOverlay(CdsModelOverlay model, CdsAction base) {
		super(model, base);
	}
}
