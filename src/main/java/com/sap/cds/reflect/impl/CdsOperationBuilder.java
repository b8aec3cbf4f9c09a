/*
 * Gathers the parameters and return type of an action or function, then builds the operation once
 * and returns that same instance on later calls. The model reader fills parameters and return type
 * after the builder is registered, so both must be set before the first build. For a bound
 * operation, a leading $self parameter is split off as the binding parameter. Subclasses decide
 * the concrete bound and unbound types.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsOperation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class CdsOperationBuilder<T extends CdsOperation> extends CdsDefinitionBuilder<T> {
	protected final String doc;
	private final List<CdsParameterBuilder> parameters = new ArrayList<>();
	private final boolean isBound;
	private CdsParameterBuilder returnBuilder;
	private T impl;


	protected CdsOperationBuilder(boolean isBound, List<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc) {
		super(annotations, qualifiedName, name);
		this.doc = doc;
		this.isBound = isBound;
	}

	void addParameters(List<CdsParameterBuilder> params) {
		parameters.addAll(params);
	}

	void setReturnBuilder(CdsParameterBuilder returnBuilder) {
		this.returnBuilder = returnBuilder;
	}

	@Override
	public T build() {
		// The result is memoised: parameters or a return builder set after the first build have no
		// effect.
		if (impl == null) {
			List<CdsParameter> csnParameters = buildParameters();
			CdsParameter operationReturn = returnBuilder == null ? null : returnBuilder.build();

			if (isBound) {
				// Once found, the binding parameter is removed from the list, so it is not also
				// reported as a regular parameter.
				CdsParameter bindingParameter = buildBindingParameter(csnParameters);
				impl = createBound(doc, csnParameters, operationReturn, bindingParameter);
			} else {
				impl = createUnbound(doc, csnParameters, operationReturn);
			}
		}
		return impl;
	}

	private CdsParameter buildBindingParameter(List<CdsParameter> csnParameters) {
		if (!csnParameters.isEmpty()) {
			CdsParameter firstParameter = csnParameters.get(0);
			if (firstParameter.getType() != null) {
				// Matches a first parameter of type $self or an array of $self. In any other case
				// the list stays as it is and the binding parameter is null.
				if (isBindingParameter(firstParameter.getType())) {
					csnParameters.remove(0);
					return firstParameter;
				}
			}
		}
		return null;
	}

	private static boolean isBindingParameter(CdsType type) {
		if (type.isArrayed()) {
			return "$self".equals(type.as(CdsArrayedType.class).getItemsType().getName());
		}
		return "$self".equals(type.getName());
	}

	protected abstract T createBound(String doc, List<CdsParameter> csnParameters, CdsParameter operationReturn, CdsParameter bindingParameter);

	protected abstract T createUnbound(String doc, List<CdsParameter> csnParameters, CdsParameter operationReturn);

	private List<CdsParameter> buildParameters() {
		// Each parameter's ignore check gets the operation's qualified name joined to the
		// parameter name with a dot; for example, operation q and parameter p give q.p.
		return parameters.stream()
				.filter(pb -> !pb.toBeIgnored(qualifiedName + "." + pb.getName()))
				.map(CdsParameterBuilder::build)
				.collect(Collectors.toList());
	}

	protected abstract static class CdsOperationImpl extends CdsDefinitionImpl implements CdsOperation {
		protected final CdsParameter operationReturn;
		private final ArrayList<CdsParameter> parameters = new ArrayList<>();

		protected CdsOperationImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc, List<CdsParameter> parameters, CdsParameter operationReturn) {
			super(annotations, qualifiedName, name, doc);
			// Copies the list and trims it to size, so later changes to the caller's list do not
			// reach this operation.
			this.parameters.addAll(parameters);
			this.parameters.trimToSize();
			this.operationReturn = operationReturn;
		}

		@Override
		public Stream<CdsParameter> parameters() {
			return parameters.stream();
		}

		@Override
		public Optional<CdsParameter> returns() {
			return Optional.ofNullable(operationReturn);
		}
	}
}
