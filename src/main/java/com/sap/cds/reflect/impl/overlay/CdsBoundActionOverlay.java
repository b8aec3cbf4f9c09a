/*
 * Bound-action overlay that wraps the binding parameter once, at construction, in a parameter
 * overlay for the same model; a null binding parameter stays null.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsBoundAction;
import com.sap.cds.reflect.CdsParameter;

class CdsBoundActionOverlay extends CdsActionOverlay implements CdsBoundAction {

	private final CdsParameterOverlay bindingParameter;

	CdsBoundActionOverlay(CdsModelOverlay model, CdsBoundAction base) {
		super(model, base);
		CdsParameter parameter = base.getBindingParameter();
		if (parameter == null) {
			bindingParameter = null;
		} else {
			bindingParameter = new CdsParameterOverlay(model, parameter);
		}
	}

	@Override
	public CdsParameter getBindingParameter() {
		return bindingParameter;
	}

}
