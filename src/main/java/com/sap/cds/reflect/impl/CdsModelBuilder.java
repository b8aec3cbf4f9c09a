/*
 * Collects builders for the parts of a CDS model, each kept in its own map under a name, and turns
 * them into one queryable model. The package-private add methods fill the maps, and `build()`
 * turns the entity, type, action and function builders into definitions, leaving out those a
 * builder marks as ignored. The model object then builds the services and events itself, passing
 * itself to them, and merges everything into a single map keyed by name. Each typed lookup on the
 * model searches that shared map and filters by `CdsKind`, so asking for a name under the wrong
 * kind counts as not found.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsService;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class CdsModelBuilder {
	private final Map<String,CdsEntityBuilder> entities = new HashMap<>();
	private final Map<String,CdsServiceBuilder> services = new HashMap<>();
	private final Map<String,CdsOperationBuilder<CdsAction>> actions = new HashMap<>();
	private final Map<String,CdsOperationBuilder<CdsFunction>> functions = new HashMap<>();
	private final Map<String,CdsEventBuilder> events = new HashMap<>();
	private final Map<String,CdsTypeBuilder<?>> types = new HashMap<>();
	/**
	 * Holds model metadata such as the "version" entry that `getVersion` reads; the built model
	 * keeps this same map instance, not a copy.
	 */
	private final Map<String,Object> meta = new HashMap<>();
	/**
	 * Annotation collections keyed by namespace; the built model serves them through
	 * `annotations(String)`.
	 */
	private final Map<String, Collection<CdsAnnotation<?>>> contextAnnotations = new HashMap<>();
	
	private CdsModelBuilder() {}
	
	public static CdsModelBuilder create() {
		return new CdsModelBuilder();
	}

	public Stream<CdsEntityBuilder> concreteEntities() {
		return entities().filter(e -> !e.isAbstract());
	}

	/**
	 * Replaces any collection already stored under the key instead of merging with it.
	 */
	void addAnnotations(String key, Collection<CdsAnnotation<?>> annotations) {
		this.contextAnnotations.put(key, annotations);
	}

	/**
	 * Looks in the types map first, so a type and an entity with the same name resolve to the type
	 * builder.
	 */
	public Optional<CdsTypeBuilder<? extends CdsType>> findType(String qualifiedName) {
		CdsTypeBuilder<?> type = types.get(qualifiedName);
		if (type != null) {
			return Optional.of(type);
		}

		// all entities also implicitly exist as a type
		return Optional.ofNullable(entities.get(qualifiedName));
	}
	
	public Stream<CdsEntityBuilder> entities(){
		return entities.values().stream();
	}
	
	public Optional<CdsEntityBuilder> findEntity(String qualifiedName) {
		return Optional.ofNullable(entities.get(qualifiedName));
	}
	
	public CdsEntityBuilder getEntity(String qualifiedName) {
		return findEntity(qualifiedName).orElseThrow(notFound(CdsKind.ENTITY, qualifiedName));
	}
	
	/**
	 * Only the types map is read and the builder's kind is not checked, so any type builder stored
	 * under the name is returned, not just aspects.
	 */
	public Optional<CdsTypeBuilder<?>> findAspect(String qualifiedName) {
		return Optional.ofNullable(types.get(qualifiedName));
	}
	
	public CdsTypeBuilder<?> getAspect(String qualifiedName) {
		return findAspect(qualifiedName).orElseThrow(notFound(CdsKind.ASPECT, qualifiedName));
	}
	
	public Optional<CdsOperationBuilder<CdsAction>> findAction(String qualifiedName) {
		return Optional.ofNullable(actions.get(qualifiedName));
	}
	
	public Optional<CdsOperationBuilder<CdsFunction>> findFunction(String qualifiedName) {
		return Optional.ofNullable(functions.get(qualifiedName));
	}
	
	/**
	 * The cast is unchecked: the caller's target type decides T, and a mismatch shows up as a
	 * ClassCastException where the result is used.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getMeta(String key) {
		return (T) meta.get(key);
	}
	
	void addType(String key, CdsTypeBuilder<?> type) {
		this.types.put(key,  type);
	}
	
	void addEntity(CdsEntityBuilder entity) {
		// The key is the entity's `qualifiedName` field; the two-argument overload allows a
		// different key.
		addEntity(entity.qualifiedName, entity);
	}
	
	void addEntity(String key, CdsEntityBuilder entity) {
		this.entities.put(key, entity);
	}

	void addEvent(CdsEventBuilder event) {
		addEvent(event.getQualifiedName(), event);
	}

	void addEvent(String key, CdsEventBuilder event) {
		this.events.put(key, event);
	}
	
	public void addService(CdsServiceBuilder service) {
		addService(service.getQualifiedName(), service);
	}
	
	void addService(String key, CdsServiceBuilder service) {
		this.services.put(key, service);
	}
	
	void addFunction(CdsOperationBuilder<CdsFunction> function) {
		addFunction(function.getQualifiedName(), function);
	}
	
	void addFunction(String key, CdsOperationBuilder<CdsFunction> function) {
		this.functions.put(key, function);
	}
	
	void addAction(CdsOperationBuilder<CdsAction> action) {
		addAction(action.getQualifiedName(), action);
	}
	
	void addAction(String key, CdsOperationBuilder<CdsAction> action) {
		this.actions.put(key, action);
	}
	
	void addMeta(String key, Object value) {
		this.meta.put(key, value);
	}
	
	void addMeta(Map<String,Object> meta) {
		this.meta.putAll(meta);
	}
	
	/**
	 * Returns a supplier so the exception is created only when an `Optional` turns out empty.
	 */
	private static Supplier<CdsDefinitionNotFoundException> notFound(CdsKind kind, String qualifiedName) {
		return () -> new CdsDefinitionNotFoundException(kind, qualifiedName);
	}
	
	/**
	 * Services and events stay as builders here because `CdsModelImpl` builds them with a
	 * reference to itself.
	 */
	public CdsModel build() {
		Map<String, CdsEntity> immutableEntities = buildDefinitions(entities);
		Map<String, CdsType> immutableTypes = buildTypes(types);
		Map<String, CdsAction> immutableActions = buildDefinitions(actions);
		Map<String, CdsFunction> immutableFunctions = buildDefinitions(functions);
		return new CdsModelImpl(immutableEntities, services, immutableActions, immutableFunctions, events, immutableTypes, meta, contextAnnotations);
	}
	
	/**
	 * The ignore check is given the builder's qualified name, but the result is stored under the
	 * map key, which can differ when an add method was called with an explicit key.
	 */
	private static <T extends CdsDefinition> Map<String,T> buildDefinitions(Map<String,? extends CdsDefinitionBuilder<T>> builders){
		Map<String,T> definitions = new HashMap<>();
		builders.forEach((n,b) -> {
			if(!b.toBeIgnored(b.getQualifiedName())) {
				definitions.put(n, b.build());
			}
		});
		return definitions;
	}
	
	/**
	 * Does the same as `buildDefinitions`, kept separate because `CdsTypeBuilder<?>` uses a
	 * wildcard type argument.
	 */
	private static Map<String,CdsType> buildTypes(Map<String,CdsTypeBuilder<?>> builders){
		Map<String,CdsType> types = new HashMap<>();
		builders.forEach((n,b) -> {
			if(!b.toBeIgnored(b.getQualifiedName())) {
				types.put(n, b.build());
			}
		});
		return types;
	}
	
	private static class CdsModelImpl implements CdsModel {
		/**
		 * One map for every kind, keyed by name; a name used by two kinds keeps only the entry
		 * written last by the constructor.
		 */
		private final Map<String,CdsDefinition> definitions = new HashMap<>();
		private final Map<String,Object> meta;
		private final Map<String, Collection<CdsAnnotation<?>>> contextAnnotations;
		
		private CdsModelImpl(Map<String,CdsEntity> entities, Map<String,CdsServiceBuilder> servicesBuilders, Map<String,CdsAction> actions, Map<String,CdsFunction> functions, Map<String,CdsEventBuilder> eventBuilders, Map<String,CdsType> types,
				Map<String,Object> meta, Map<String, Collection<CdsAnnotation<?>>> contextAnnotations) {
			// The order of these calls matters: for example, if "a.B" is both an entity and a
			// type, the type written at the end replaces the entity, and `getEntity("a.B")` then
			// throws because the stored kind is TYPE.
			this.definitions.putAll(entities);
			// Services are built while the constructor is still running, so a service that calls
			// back into this model during `build` sees only the entities added so far.
			this.definitions.putAll(buildServices(servicesBuilders));
			this.definitions.putAll(actions);
			this.definitions.putAll(functions);
			this.definitions.putAll(buildEvents(eventBuilders));
			this.definitions.putAll(types);

			this.meta = meta;
			this.contextAnnotations = contextAnnotations;
		}
		
		/**
		 * Each service builder receives this model, and every service is built; there is no ignore
		 * check here.
		 */
		private Map<String,CdsService> buildServices(Map<String,CdsServiceBuilder> services){
			Map<String,CdsService> immutableServices = new HashMap<>();
			services.forEach((name, sb) -> {
				immutableServices.put(name, sb.build(this));
			});
			return immutableServices;
		}

		private Map<String,CdsEvent> buildEvents(Map<String,CdsEventBuilder> builders){
			Map<String,CdsEvent> definitions = new HashMap<>();
			builders.forEach((name, eb) -> {
				definitions.put(name, eb.build(this));
			});
			return definitions;
		}

		@Override
		public Stream<CdsAnnotation<?>> annotations(String namespace){
			// A namespace with no entry gives an empty stream instead of null.
			return contextAnnotations.getOrDefault(namespace, Collections.emptyList()).stream();
		}
		
		@Override
		public Stream<CdsService> services() {
			return streamAs(CdsModelImpl::isService, CdsService.class);
		}
	
		@Override
		public CdsService getService(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isService, CdsService.class, CdsKind.SERVICE);
		}
	
		@Override
		public Optional<CdsService> findService(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isService, CdsService.class);
		}
	
		@Override
		public Stream<CdsType> types() {
			return streamAs(CdsModelImpl::isType, CdsType.class);
		}
	
		@Override
		@SuppressWarnings("unchecked")
		public <T extends CdsType> T getType(String qualifiedName) {
			return (T) getAs(qualifiedName, CdsModelImpl::isType, CdsType.class, CdsKind.TYPE);
		}
	
		@Override
		@SuppressWarnings("unchecked")
		public <T extends CdsType> Optional<T> findType(String qualifiedName) {
			return (Optional<T>) findAs(qualifiedName, CdsModelImpl::isType, CdsType.class);
		}
	
		@Override
		public Stream<CdsEntity> entities() {
			return streamAs(CdsModelImpl::isEntity, CdsEntity.class);
		}
	
		@Override
		public CdsEntity getEntity(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isEntity, CdsEntity.class, CdsKind.ENTITY);
		}
		
		@Override
		public Optional<CdsEntity> findEntity(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isEntity, CdsEntity.class);
		}
	
		@Override
		public Optional<CdsAction> findAction(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isAction, CdsAction.class);
		}

		@Override
		public Stream<CdsAction> actions() {
			return streamAs(CdsModelImpl::isAction, CdsAction.class);
		}
	
		@Override
		public CdsAction getAction(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isAction, CdsAction.class, CdsKind.ACTION);
		}

		@Override
		public Optional<CdsFunction> findFunction(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isFunction, CdsFunction.class);
		}

		@Override
		public Stream<CdsFunction> functions() {
			return streamAs(CdsModelImpl::isFunction, CdsFunction.class);
		}
	
		@Override
		public CdsFunction getFunction(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isFunction, CdsFunction.class, CdsKind.FUNCTION);
		}

		@Override
		public Stream<CdsEvent> events() {
			return streamAs(CdsModelImpl::isEvent, CdsEvent.class);
		}
	
		@Override
		public CdsEvent getEvent(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isEvent, CdsEvent.class, CdsKind.EVENT);
		}
		
		@Override
		public Optional<CdsEvent> findEvent(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isEvent, CdsEvent.class);
		}

		@Override
		public Stream<CdsStructuredType> structuredTypes() {
			return streamAs(CdsModelImpl::isStructuredType, CdsStructuredType.class);
		}

		@Override
		public CdsStructuredType getStructuredType(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isStructuredType, CdsStructuredType.class, CdsKind.TYPE);
		}

		@Override
		public Optional<CdsStructuredType> findStructuredType(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isStructuredType, CdsStructuredType.class);
		}

		@Override
		public Stream<CdsStructuredType> aspects() {
			return streamAs(CdsModelImpl::isAspect, CdsStructuredType.class);
		}

		@Override
		public CdsStructuredType getAspect(String qualifiedName) {
			return getAs(qualifiedName, CdsModelImpl::isAspect, CdsStructuredType.class, CdsKind.ASPECT);
		}

		@Override
		public Optional<CdsStructuredType> findAspect(String qualifiedName) {
			return findAs(qualifiedName, CdsModelImpl::isAspect, CdsStructuredType.class);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public <T> T getMeta(String key) {
			return (T)meta.get(key);
		}
		
		/**
		 * Reads the "version" metadata entry; a value that is not a String fails the cast when it
		 * is returned.
		 */
		public String getVersion() {
			return getMeta("version");
		}

		private static boolean isService(CdsDefinition def) {
			return def.getKind() == CdsKind.SERVICE;
		}

		private static boolean isEvent(CdsDefinition def) {
			return def.getKind() == CdsKind.EVENT;
		}

		private static boolean isEntity(CdsDefinition def) {
			return def.getKind() == CdsKind.ENTITY;
		}

		private static boolean isAction(CdsDefinition def) {
			return def.getKind() == CdsKind.ACTION;
		}

		private static boolean isFunction(CdsDefinition def) {
			return def.getKind() == CdsKind.FUNCTION;
		}

		/**
		 * Both plain types and aspects count as types.
		 */
		private static boolean isType(CdsDefinition def) {
			return def.getKind() == CdsKind.TYPE || def.getKind() == CdsKind.ASPECT;
		}

		private static boolean isAspect(CdsDefinition def) {
			return def.getKind() == CdsKind.ASPECT;
		}

		/**
		 * Events, entities and aspects always count as structured, while a TYPE counts only when
		 * `isStructured()` is true, so this filter reaches across several definition maps.
		 */
		private static boolean isStructuredType(CdsDefinition def) {
			CdsKind kind = def.getKind();
			// The cast is safe only because the kind was checked to be TYPE first, and the `&&`
			// stops the cast otherwise.
			return kind == CdsKind.EVENT || kind == CdsKind.ENTITY || kind == CdsKind.ASPECT || (kind == CdsKind.TYPE && ((CdsType)def).isStructured());
		}

		/**
		 * A missing name and a name stored under another kind both end up in the same exception,
		 * carrying the kind the caller asked for.
		 */
		private <T extends CdsDefinition> T getAs(String qualifiedName, Predicate<CdsDefinition> filter, Class<T> clazz, CdsKind kind) {
			return findAs(qualifiedName, filter, clazz).orElseThrow(notFound(kind, qualifiedName));
		}

		/**
		 * Filters by kind before converting with `as`, so `as` is only called on definitions that
		 * passed the kind check.
		 */
		private <T extends CdsDefinition> Optional<T> findAs(String qualifiedName, Predicate<CdsDefinition> filter, Class<T> clazz) {
			return findDefinition(qualifiedName).filter(filter).map(def -> def.as(clazz));
		}

		/**
		 * Iterates the values of a HashMap, so the order of the stream is not defined.
		 */
		private <T extends CdsDefinition> Stream<T> streamAs(Predicate<CdsDefinition> filter, Class<T> clazz) {
			return definitions.values().stream().filter(filter).map(def -> def.as(clazz));
		}

		/**
		 * A name that is not in the map gives an empty Optional.
		 */
		private Optional<CdsDefinition> findDefinition(String qualifiedName) {
			return definitions.containsKey(qualifiedName) ? Optional.of(definitions.get(qualifiedName)) : Optional.empty();
		}
	}
}
