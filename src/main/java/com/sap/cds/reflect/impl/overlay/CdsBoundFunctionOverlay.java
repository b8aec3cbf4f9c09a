/*
 * Bound-function overlay that wraps the binding parameter once, at construction, in a parameter
 * overlay for the same model; a null binding parameter stays null.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsBoundFunction;
import com.sap.cds.reflect.CdsParameter;

class CdsBoundFunctionOverlay extends CdsFunctionOverlay implements CdsBoundFunction {

	private final CdsParameterOverlay bindingParameter;

	CdsBoundFunctionOverlay(CdsModelOverlay model, CdsBoundFunction base) {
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
