/*
 * Holds what a reader found for an entity and turns it into a CdsEntity once: build() creates the
 * entity, fills in its elements through putElements, then adds the bound actions and functions
 * that are not to be ignored. Parameters arrive through addParams and are copied into the entity
 * when it is created, so they must all be added before the first build(). Every later build()
 * returns the same instance.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Builds an entity: a structured type with an optional query, parameters and bound actions and
 * functions. The entity is registered before its elements are added, so that elements may refer to
 * it.
 */
public class CdsEntityBuilder extends CdsStructuredTypeBuilder<CdsEntity> {
	private final boolean isAbstract;
	private final boolean isView;
	private final boolean isProjection;
	private final CqnSelect query;
	private final List<CdsActionBuilder> actions;
	private final List<CdsFunctionBuilder> functions;
	/**
	 * Starts empty and is filled only through addParams, so an entity without parameters streams
	 * none.
	 */
	private final List<CdsParameter> params = new ArrayList<>();
	/**
	 * Set by the first build() and returned by every later one.
	 */
	private CdsEntityImpl impl;

	CdsEntityBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc,
			boolean isAbstract, boolean isView, boolean isProjection, CqnSelect query, List<CdsActionBuilder> actions,
			List<CdsFunctionBuilder> functions) {
		super(annotations, qualifiedName, name, CdsKind.ENTITY, doc);
		this.isAbstract = isAbstract;
		this.isView = isView;
		this.isProjection = isProjection;
		this.query = query;
		this.actions = actions;
		this.functions = functions;
	}

	/**
	 * An entity without bound operations; it is a view if a query is given.
	 */
	public static CdsEntityBuilder create(String qualifiedName, String name, List<CdsAnnotation<?>> annotations,
			CqnSelect query, boolean isProjection, String doc) {
		// This factory always gives a non-abstract entity with no operations; it counts as a view
		// exactly when query is not null.
		return new CdsEntityBuilder(annotations, qualifiedName, name, doc, false, query != null, isProjection, query,
				Collections.emptyList(), Collections.emptyList());
	}

	public boolean isAbstract() {
		return isAbstract;
	}

	public Stream<CdsActionBuilder> actions() {
		return actions.stream();
	}

	public Stream<CdsFunctionBuilder> functions() {
		return functions.stream();
	}

	public void addParams(List<CdsParameter> params) {
		// Parameters added after the first build() are not seen by the entity, since CdsEntityImpl
		// copied the list.
		this.params.addAll(params);
	}

	@Override
	public CdsEntity build() {
		// impl is assigned before putElements runs, so a build() reached again while the elements
		// are put, such as through an element whose type is this entity, returns this same
		// instance instead of creating a second one.
		if (impl == null) {
			impl = new CdsEntityImpl(annotations, qualifiedName, getName(), doc, isView, isProjection, query, params);
			putElements(impl);
			// Each operation is checked under the path qualifiedName + "." + name, e.g. "my.Books"
			// and "order" give "my.Books.order"; ignored ones never reach the map, and of two with
			// the same name the later one replaces the earlier.
			actions.stream().filter(a -> !a.toBeIgnored(qualifiedName + "." + a.getName()))
					.forEach(a -> impl.actions.put(a.getName(), a.build()));
			functions.stream().filter(f -> !f.toBeIgnored(qualifiedName + "." + f.getName()))
					.forEach(f -> impl.functions.put(f.getName(), f.build()));
		}
		return impl;
	}

	private static class CdsEntityImpl extends CdsStructuredTypeImpl implements CdsEntity {
		private final boolean isView;
		private final boolean isProjection;
		private final CqnSelect query;
		private final List<CdsParameter> params;
		/**
		 * Insertion order is kept, so actions() and functions() stream in the order the builder
		 * lists them.
		 */
		private final Map<String, CdsAction> actions = new LinkedHashMap<>();
		private final Map<String, CdsFunction> functions = new LinkedHashMap<>();

		CdsEntityImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc,
				boolean isView, boolean isProjection, CqnSelect query, List<CdsParameter> params) {
			super(annotations, qualifiedName, name, doc);
			this.isView = isView;
			this.isProjection = isProjection;
			this.query = query;
			// Copied, so changes to the builder's list after construction do not reach this
			// entity.
			this.params = new ArrayList<>(params);
		}

		@Override
		public boolean isView() {
			return isView;
		}

		@Override
		public boolean isProjection() {
			return isProjection;
		}

		@Override
		public Optional<CqnSelect> query() {
			return Optional.ofNullable(query);
		}

		@Override
		public Stream<CdsParameter> params() {
			return params.stream();
		}

		@Override
		public Stream<CdsAction> actions() {
			return actions.values().stream();
		}

		@Override
		public Optional<CdsAction> findAction(String name) {
			// An unknown name gives an empty Optional rather than null.
			return Optional.ofNullable(actions.get(name));
		}

		@Override
		public Stream<CdsFunction> functions() {
			return functions.values().stream();
		}

		@Override
		public Optional<CdsFunction> findFunction(String name) {
			return Optional.ofNullable(functions.get(name));
		}
	}
}
