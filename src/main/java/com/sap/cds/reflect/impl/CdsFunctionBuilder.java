/*
 * Supplies the two factory methods that CdsOperationBuilder calls to create the function:
 * createBound gives a function that also carries its binding parameter, createUnbound one without.
 * Both forms share annotations, qualified name, name, doc, parameters and return parameter; the
 * bound form extends the unbound one and adds only the binding parameter.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBoundFunction;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsParameter;

import java.util.Collection;
import java.util.List;

/**
 * Builds an unbound function, or a function bound to an entity.
 */
public class CdsFunctionBuilder extends CdsOperationBuilder<CdsFunction> {

	public CdsFunctionBuilder(boolean isBound, List<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			String doc) {
		super(isBound, annotations, qualifiedName, name, doc);
	}

	@Override
	protected CdsFunction createBound(String doc, List<CdsParameter> csnParameters, CdsParameter operationReturn,
			CdsParameter bindingParameter) {
		// The doc handed in by the caller is used, together with this builder's annotations and
		// names.
		return new CdsBoundFunctionImpl(annotations, qualifiedName, getName(), doc, csnParameters, operationReturn,
				bindingParameter);
	}

	@Override
	protected CdsFunction createUnbound(String doc, List<CdsParameter> csnParameters, CdsParameter operationReturn) {
		return new CdsFunctionImpl(annotations, qualifiedName, getName(), doc, csnParameters, operationReturn);
	}

	private static class CdsFunctionImpl extends CdsOperationImpl implements CdsFunction {

		CdsFunctionImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc,
				List<CdsParameter> parameters, CdsParameter operationReturn) {
			super(annotations, qualifiedName, name, doc, parameters, operationReturn);
		}
	}

	/**
	 * As a subclass of CdsFunctionImpl a bound function is still a CdsFunction; callers reach the
	 * binding parameter by checking for CdsBoundFunction.
	 */
	private static class CdsBoundFunctionImpl extends CdsFunctionImpl implements CdsBoundFunction {
		private final CdsParameter bindingParameter;

		CdsBoundFunctionImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc,
				List<CdsParameter> parameters, CdsParameter operationReturn, CdsParameter bindingParameter) {
			super(annotations, qualifiedName, name, doc, parameters, operationReturn);
			this.bindingParameter = bindingParameter;
		}

		@Override
		public CdsParameter getBindingParameter() {
			return bindingParameter;
		}
	}
}
