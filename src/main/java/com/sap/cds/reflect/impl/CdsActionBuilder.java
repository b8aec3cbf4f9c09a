/*
 * Turns the collected data of an action into its model object. The bound flag goes to
 * CdsOperationBuilder. The two factory methods here create either a bound action that also carries
 * its binding parameter or a plain action. Both share CdsOperationImpl for name, doc, parameters
 * and return value.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBoundAction;
import com.sap.cds.reflect.CdsParameter;

import java.util.Collection;
import java.util.List;

/**
 * Builds an unbound action, or an action bound to an entity.
 */
public class CdsActionBuilder extends CdsOperationBuilder<CdsAction> {

	public CdsActionBuilder(boolean isBound, List<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			String doc) {
		super(isBound, annotations, qualifiedName, name, doc);
	}

	@Override
	protected CdsAction createBound(String doc, List<CdsParameter> csnParameters, CdsParameter operationReturn,
			CdsParameter bindingParameter) {
		// Annotations and qualified name come from the builder's own fields. The doc, parameters
		// and return value are passed in by the caller.
		return new CdsBoundActionImpl(annotations, qualifiedName, getName(), doc, csnParameters, operationReturn,
				bindingParameter);
	}

	@Override
	protected CdsAction createUnbound(String doc, List<CdsParameter> csnParameters, CdsParameter operationReturn) {
		return new CdsActionImpl(annotations, qualifiedName, getName(), doc, csnParameters, operationReturn);
	}

	private static class CdsActionImpl extends CdsOperationImpl implements CdsAction {

		CdsActionImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc,
				List<CdsParameter> parameters, CdsParameter operationReturn) {
			super(annotations, qualifiedName, name, doc, parameters, operationReturn);
		}
	}

	/**
	 * Extends CdsActionImpl, so a bound action is still a CdsAction and shares all unbound
	 * behaviour.
	 */
	private static class CdsBoundActionImpl extends CdsActionImpl implements CdsBoundAction {
		private final CdsParameter bindingParameter;

		CdsBoundActionImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc,
				List<CdsParameter> parameters, CdsParameter operationReturn, CdsParameter bindingParameter) {
			super(annotations, qualifiedName, name, doc, parameters, operationReturn);
			// May hold null, which CdsBoundAction documents for an action without an explicit
			// binding parameter.
			this.bindingParameter = bindingParameter;
		}

		@Override
		public CdsParameter getBindingParameter() {
			return bindingParameter;
		}
	}
}
