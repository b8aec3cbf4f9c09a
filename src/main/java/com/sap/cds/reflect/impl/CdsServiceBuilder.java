/*
 * Builds a service definition that holds no members of its own. Its events, entities, functions
 * and actions are drawn from the whole CdsModel on each call and filtered to definitions in the
 * service's namespace. For that reason only build(CdsModel) is supported, and the no-argument
 * build throws UnsupportedOperationException.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class CdsServiceBuilder extends CdsDefinitionBuilder<CdsService> {

	public CdsServiceBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName) {
		super(annotations, qualifiedName, "");
	}

	@Override
	public CdsService build(CdsModel model) {
		return new CdsServiceImpl(annotations, qualifiedName, getName(), model);
	}

	@Override
	public CdsService build() {
		throw new UnsupportedOperationException();
	}

	private static class CdsServiceImpl extends CdsDefinitionImpl implements CdsService {

		/**
		 * The model is kept rather than copied, so every member stream is computed from it at call
		 * time.
		 */
		private final CdsModel cdsModel;

		private CdsServiceImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsModel model) {
			super(annotations, qualifiedName, name, null);
			this.cdsModel = model;
		}

		@Override
		public Stream<CdsEvent> events() {
			// Each call creates a fresh namespace predicate and filters the full model stream.
			return cdsModel.events().filter(getNamespace());
		}

		@Override
		public Stream<CdsEntity> entities() {
			return cdsModel.entities().filter(getNamespace());
		}

		@Override
		public Stream<CdsFunction> functions() {
			return cdsModel.functions().filter(getNamespace());
		}

		@Override
		public Stream<CdsAction> actions() {
			return cdsModel.actions().filter(getNamespace());
		}

		/**
		 * Creates a namespace predicate that tests if a definition is contained in this
		 * service.
		 */
		private Predicate<CdsDefinition> getNamespace() {
			return CdsDefinition.byNamespace(getQualifiedName());
		}
	}

}
