/*
 * Turns CSN JSON into a CdsModel. Every public read overload ends up with the CSN as a string.
 * That string, joined with the config text, is hashed and looked up in one of two small caches,
 * one for draft-adapted models and one for the rest. On a miss, a new reader instance parses the
 * JSON. Parsing sorts definitions by kind and then works in two passes: the first registers
 * builders for entities, services, operations, types and events, and the second fills in elements,
 * items types, parameters and return types once those builders can be found by name. The model
 * builder and the two resolvers are per-instance state shared by these steps, so the order of
 * calls in parseNodes matters.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.CharStreams;
import com.sap.cds.CdsException;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.util.NameResolver;
import com.sap.cds.util.StructuredTypeResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class CdsModelReader implements CdsModel.Reader {

	private static final IssueCollector issueCollector = IssueCollectorFactory
			.getIssueCollector(CdsModelReader.class);
	private static final ObjectMapper jackson = new ObjectMapper();
	/**
	 * Hashes serve only as in-memory cache keys; a 160-bit code makes collisions between different
	 * CSN strings negligible.
	 */
	private static final HashFunction hasher = Hashing.goodFastHash(160);
	/**
	 * Each cache holds at most five models. Weak values let a model be collected once no caller
	 * holds it, and the next read of the same CSN then parses it again.
	 */
	private static final Cache<HashCode, CdsModel> nonDraftModels = Caffeine.newBuilder().weakValues()
			.maximumSize(5).build();
	private static final Cache<HashCode, CdsModel> draftModels = Caffeine.newBuilder().weakValues()
			.maximumSize(5).build();

	/**
	 * Every parse fills this builder, so a reader instance is used for exactly one parse.
	 */
	private final CdsModelBuilder cdsModel = CdsModelBuilder.create();
	/**
	 * Assigned in parseNodes before any definition is read, because entity, operation, event and
	 * type readers ask it for definition names.
	 */
	private NameResolver nameResolver;
	/**
	 * Assigned only after the first pass; the association reader inside readTypeDefinition gets
	 * null instead of a resolver because of this.
	 */
	private StructuredTypeResolver structResolver;
	private final Config config;

	/**
	 * Constructs a new instance
	 */
	public CdsModelReader() {
		// Both config flags default to false.
		this(new Config.Builder().build());
	}

	private CdsModelReader(Config config) {
		this.config = config;
	}

	/**
	 * @return the CDS Model parsed into a {@link CdsModel}
	 */
	@Override
	public CdsModel readCsn(InputStream is) {
		// Uses a default config, which matches what the public constructor sets for this instance.
		return read(is);
	}

	@Override
	public CdsModel readCsn(String csn) {
		return read(new Config.Builder().build(), csn, false);
	}

	/**
	 * Reads the CDS model from the given input stream.
	 *
	 * @return the CDS Model parsed into a {@link CdsModel}
	 */
	public static CdsModel read(InputStream is) {
		return read(new Config.Builder().build(), is, false);
	}

	/**
	 * Reads the CDS model from the given input stream.
	 * 
	 * @return the CDS Model parsed into a {@link CdsModel}
	 */
	public static CdsModel read(Config config, InputStream is, boolean adaptDraftEntities) {
		// Checked before wrapping the stream, so a null stream gives a clear message instead of a
		// failure inside the reader.
		if (is == null) {
			throw new CdsException("Cannot read CDS model: InputStream must not be null");
		}
		// Decodes the whole stream as UTF-8 into one string. Closing the reader also closes the
		// caller's stream. Any failure, including a CdsException from parsing, is wrapped once
		// more.
		try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			return read(config, CharStreams.toString(reader), adaptDraftEntities);
		} catch (Exception e) {
			throw new CdsException("Cannot read CDS model: ", e);
		}
	}

	/**
	 * Reads the CDS model from the CSN Object.
	 * 
	 * @return the CDS Model parsed into a {@link CdsModel}
	 */
	public static CdsModel read(Config config, JsonNode jObject) {
		return read(config, jObject, false);
	}

	/**
	 * Reads the CDS model from the CSN Object.
	 * 
	 * @return the CDS Model parsed into a {@link CdsModel}
	 */
	public static CdsModel read(Config config, JsonNode jObject, boolean adaptDraftEntities) {
		// Serialises the node back to text so that node input shares the string-keyed cache with
		// string input.
		return read(config, jObject.toString(), adaptDraftEntities);
	}

	/**
	 * Reads a CDS model in JSON notation
	 * 
	 * @return the CDS model parsed into a {@link CdsModel}
	 */
	public static CdsModel read(Config config, String csn, boolean adaptDraftEntities) {
		return readCached(config, csn, adaptDraftEntities);
	}

	private static CdsModel readCached(Config config, String csn, boolean adaptDraftEntities) {
		// Appending the config text keeps models read with different flags apart. For example,
		// readDocs=true appends "[readDocs=true,includeUIAnnotations=false]" and so gives a
		// different key than the default config.
		HashCode hash = hasher.hashString(csn + config.toString(), StandardCharsets.UTF_8);
		// The draft flag is not part of the hash; it picks the cache instead, so one CSN can sit
		// in both caches.
		Cache<HashCode, CdsModel> cache = adaptDraftEntities ? draftModels : nonDraftModels;
		try {
			// The cache computes the value only on a miss. A parse failure escapes as a
			// RuntimeException and is wrapped here.
			return cache.get(hash, h -> parse(config, csn, adaptDraftEntities));
		} catch (RuntimeException e) {
			throw new CdsException("Cannot load CDS model: ", e);
		}
	}

	private static CdsModel parse(Config config, String csn, boolean adaptDraftEntities) {
		try {
			// A new instance is needed because the model builder and resolvers are mutable fields
			// filled by this one parse.
			return new CdsModelReader(config).parseNodes(jackson.readTree(csn), adaptDraftEntities);
		} catch (Exception e) {
			throw new CdsException("Cannot parse CDS model: ", e);
		}
	}

	/**
	 * A missing node becomes an empty object, so a CSN without "definitions" yields a model with
	 * no definitions instead of failing.
	 */
	private static JsonNode asObject(JsonNode element) {
		if (element != null) {
			return element;
		} else {
			return new ObjectNode(null);
		}
	}

	private CdsModel parseNodes(JsonNode csn, boolean adaptDraftEntities) {
		Set<String> qualifiedDefinitionNames = new HashSet<>();
		Map<String, JsonNode> typeObjects = new HashMap<>();
		Map<String, JsonNode> contextObjects = new HashMap<>();
		Map<String, JsonNode> serviceObjects = new HashMap<>();
		Map<String, JsonNode> entityObjects = new HashMap<>();
		Map<String, JsonNode> actionObjects = new HashMap<>();
		Map<String, JsonNode> functionObjects = new HashMap<>();
		Map<String, JsonNode> eventObjects = new HashMap<>();
		Map<String, JsonNode> structuredObjects = new HashMap<>();

		JsonNode definitions = asObject(csn.get("definitions"));

		for (Iterator<Entry<String, JsonNode>> fields = definitions.fields(); fields.hasNext();) {
			String name = fields.next().getKey();
			JsonNode object = definitions.get(name);
			// A definition without "kind" makes get return null and asText throw. The exception
			// reaches parse and surfaces as a CdsException.
			String kind = object.get("kind").asText();

			switch (kind) {
			case "entity":
				entityObjects.put(name, object);
				break;
			case "type":
			// Aspects are stored and read exactly like types.
			case "aspect":
				typeObjects.put(name, object);
				break;
			case "context":
				contextObjects.put(name, object);
				break;
			case "service":
				serviceObjects.put(name, object);
				break;
			case "action":
				actionObjects.put(name, object);
				break;
			case "function":
				functionObjects.put(name, object);
				break;
			case "event":
				eventObjects.put(name, object);
				break;
			default:
				// Unknown kinds are reported and skipped, so one odd definition does not stop the
				// whole model.
				issueCollector.unrecognized(name,
						"The CDS model contains a definition with name '%s' that has an unrecognized type '%s'.", name,
						kind);
				break;
			}
		}

		// Contexts and services are not in this set; service names go to the resolver separately.
		qualifiedDefinitionNames.addAll(entityObjects.keySet());
		qualifiedDefinitionNames.addAll(eventObjects.keySet());
		qualifiedDefinitionNames.addAll(typeObjects.keySet());
		qualifiedDefinitionNames.addAll(actionObjects.keySet());
		qualifiedDefinitionNames.addAll(functionObjects.keySet());
		nameResolver = new NameResolver(qualifiedDefinitionNames, serviceObjects.keySet());

		// Draft adaptation changes the entity JSON before any entity is read, so the builders see
		// the adapted definitions.
		if (adaptDraftEntities) {
			new DraftAdapter(entityObjects).adapt();
		}

		// Meta must be read first because the tenantDiscriminator meta entry is needed by
		// readEntities.
		readMetaInfo(csn);

		// The meta value must be a JSON string. Any other value fails this cast and aborts the
		// parse.
		readEntities(entityObjects, (String)cdsModel.getMeta("tenantDiscriminator"));
		readServices(serviceObjects);
		readUnboundActions(actionObjects);
		readUnboundFunctions(functionObjects);
		readTypes(typeObjects);
		readAnnotations(contextObjects);

		// Events are not read until this resolver exists, because CdsEventReader needs it to
		// resolve element references into entities, events and types.
		structuredObjects.putAll(entityObjects);
		structuredObjects.putAll(eventObjects);
		structuredObjects.putAll(typeObjects);

		structResolver = new StructuredTypeResolver(structuredObjects);

		readEvents(eventObjects);

		// Second pass: all builders from the first pass can now be looked up, so references
		// between definitions resolve regardless of their order in the JSON.
		addElementsToTypes(typeObjects);
		addTypesToArrayedTypes(typeObjects);
		addElementsAndParamsToEntities(entityObjects);
		addElementsToUnboundActions(actionObjects);
		addElementsToUnboundFunctions(functionObjects);
		addElementsToBoundActions(entityObjects);
		addElementsToBoundFunctions(entityObjects);
		return cdsModel.build();
	}

	private void readMetaInfo(JsonNode csn) {
		if (csn.has("version")) {
			JsonNode version = asObject(csn.get("version"));
			// A version object without a "csn" entry makes get return null and asText throw.
			cdsModel.addMeta("version", version.get("csn").asText());
		}
		if (csn.has("meta")) {
			JsonNode meta = asObject(csn.get("meta"));
			meta.fields().forEachRemaining(e -> {
				Object value;
				try {
					// Converts each meta value to plain Java values such as maps, lists, strings,
					// numbers or booleans. If conversion fails, the raw JSON text is stored
					// instead.
					value = jackson.readValue(e.getValue().toString(), TypeFactory.unknownType());
				} catch (IOException ex) {
					value = e.getValue().toString();
				}
				cdsModel.addMeta(e.getKey(), value);
			});
		}
	}

	private void readEntities(Map<String, JsonNode> entityObjects, String tenantDiscriminator) {
		// Without the tenantDiscriminator meta entry this is null. Otherwise the same annotation
		// instance is passed to every entity.
		CdsAnnotation<CqnElementRef> tenantAnnotation = tenantDiscriminator != null
				? CdsAnnotatableImpl.CdsAnnotationImpl.annotation("@cds.java.tenant.discriminator", ElementRefImpl.elementRef(tenantDiscriminator)) : null;
		entityObjects.forEach((qualifiedName, o) -> {
			CdsEntityBuilder entity = CdsEntityReader.read(config, nameResolver.getDefinitionName(qualifiedName),
					qualifiedName, o, tenantAnnotation);
			cdsModel.addEntity(entity);
		});
	}

	private void readServices(Map<String, JsonNode> serviceDefs) {
		for (Entry<String, JsonNode> entry : serviceDefs.entrySet()) {
			// A service builder only carries the service's annotations and its qualified name.
			CdsServiceBuilder service = new CdsServiceBuilder(CdsAnnotationReader.read(config, entry.getValue()), entry.getKey());
			cdsModel.addService(service);
		}
	}

	private void readTypes(Map<String, JsonNode> typeObjects) {
		for (Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			try {
				CdsTypeBuilder<?> type = readTypeDefinition(entry.getKey(), entry.getValue(), typeObjects);
				cdsModel.addType(entry.getKey(), type);
			} catch (InvalidCsnException e) {
				// A type that cannot be read is reported and left out of the model. Later passes
				// skip it because findType returns empty.
				issueCollector.error(entry.getKey(), e.getMessage());
			}
		}
	}

	/**
	 * Checks are tried in order: elements, items, then type. An alias whose type names another
	 * definition recurses and returns the target's builder, registered under the alias key. For
	 * example, type A : B, where B has elements, stores a structured builder with qualified name B
	 * under the key A. A type whose "type" is neither built-in nor a known type definition, or
	 * that has none of the three keys, ends in InvalidCsnException.
	 */
	private CdsTypeBuilder<?> readTypeDefinition(String path, JsonNode csn, Map<String, JsonNode> typeDefs) {
		if (csn.has("elements")) {
			return CdsStructuredTypeReader.readWithoutElements(config, path, nameResolver.getDefinitionName(path), csn);
		}
		if (csn.has("items")) {
			return new CdsArrayedTypeReader(config).readWithoutType(path, nameResolver.getDefinitionName(path), csn);
		}
		if (csn.has("type")) {
			JsonNode typeName = csn.get("type");
			// It's an association (or composition)
			String type = typeName.asText();
			if (type.equals("cds.Association") || type.equals("cds.Composition")) {
				return new CdsAssociationReader(config, cdsModel, null).read(path, csn);
			}
			if (type.startsWith("cds.")) {
				return CdsSimpleTypeReader.read(config, path, nameResolver.getDefinitionName(path), csn);
			}
			if (typeDefs.containsKey(type)) {
				return readTypeDefinition(type, typeDefs.get(type), typeDefs);
			}
		}
		throw new InvalidCsnException("Failed to read type " + path);
	}

	private void readAnnotations(Map<String, JsonNode> contextObjects) {
		contextObjects.forEach((key, value) -> cdsModel.addAnnotations(key, CdsAnnotationReader.read(config, value)));
	}

	private void addElementsToTypes(Map<String, JsonNode> typeObjects) {
		for (Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			Optional<CdsTypeBuilder<?>> typeDefinition = cdsModel.findType(entry.getKey());
			if (typeDefinition.isPresent()) {
				CdsTypeBuilder<?> type = typeDefinition.get();

				// Only structured builders get elements; elements are added only now so they can
				// refer to any type registered in the first pass.
				if (type.isStructured()) {
					CdsStructuredTypeBuilder<?> structuredType = (CdsStructuredTypeBuilder<?>) type;
					// An alias' builder is read for the aliased type, whose JSON holds the elements.
					List<CdsElementBuilder<?>> elements = CdsStructuredTypeReader.readElementList(config, entry.getKey(),
							typeObjects.get(type.getQualifiedName()), cdsModel, structResolver);
					structuredType.addElements(elements);
				}
			}
		}
	}

	private void addTypesToArrayedTypes(Map<String, JsonNode> typeObjects) {
		for (Entry<String, JsonNode> entry : typeObjects.entrySet()) {
			Optional<CdsTypeBuilder<?>> typeDefinition = cdsModel.findType(entry.getKey());
			if (typeDefinition.isPresent()) {
				CdsTypeBuilder<?> type = typeDefinition.get();
				if (type.isArrayed()) {
					CdsArrayedTypeBuilder arrayedType = (CdsArrayedTypeBuilder) type;
					// The items JSON is taken from the builder's own qualified name, so an alias
					// of an arrayed type uses the aliased type's items.
					JsonNode itemsTypeJSON = typeObjects.get(type.getQualifiedName()).get("items");
					// A named items type reuses the registered builder. Inline items are read
					// fresh with an empty path.
					CdsTypeBuilder<?> itemsType = findType(itemsTypeJSON, cdsModel)
							.orElseGet(() -> readType(config, "", itemsTypeJSON, cdsModel, structResolver));
					arrayedType.setItemsType(itemsType);
				}
			}
		}
	}

	private void readEvents(Map<String, JsonNode> eventObjects) {
		for (Entry<String, JsonNode> entry : eventObjects.entrySet()) {
			CdsEventBuilder event = CdsEventReader.read(config, entry.getKey(), nameResolver.getDefinitionName(entry.getKey()),
					entry.getValue(), cdsModel, structResolver);
			cdsModel.addEvent(event);
		}
	}

	private void addElementsAndParamsToEntities(Map<String, JsonNode> entityObjects) {
		for (Entry<String, JsonNode> entry : entityObjects.entrySet()) {
			// Entities missing from the model are skipped. Elements and params are read only now,
			// so they can refer to any registered type or entity.
			cdsModel.findEntity(entry.getKey()).ifPresent(entity -> {
				List<CdsElementBuilder<?>> elements = CdsStructuredTypeReader.readElementList(config, entry.getKey(),
						entry.getValue(), cdsModel, structResolver);
				entity.addElements(elements);
				// Parameter types are resolved through the model's type lookup.
				List<CdsParameter> params = CdsEntityReader.CdsParameterReader.read(config, entity.getQualifiedName(),
						entry.getValue(), cdsModel::findType);
				entity.addParams(params);
			});
		}
	}

	private void addElementsToBoundActions(Map<String, JsonNode> entityObjects) {
		// Limited to entities that have at least one action.
		Stream<CdsEntityBuilder> boundActionEntities = cdsModel.entities()
				.filter(e -> e.actions().findFirst().isPresent());
		boundActionEntities.forEach(e -> e.actions().forEach(a -> {
			// The action's JSON is found under the entity's "actions" object by the builder's
			// qualified name.
			JsonNode actionNode = entityObjects.get(e.getQualifiedName()).get("actions").get(a.getQualifiedName());
			List<CdsParameterBuilder> params = CdsOperationReader.readParameterList(config, a.getQualifiedName(),
					actionNode, cdsModel, structResolver);
			a.addParameters(params);
			a.setReturnBuilder(CdsOperationReader.readReturnType(config, actionNode, cdsModel, structResolver));
		}));
	}

	private void addElementsToBoundFunctions(Map<String, JsonNode> entityObjects) {
		Stream<CdsEntityBuilder> boundFunctionEntities = cdsModel.entities()
				.filter(e -> e.functions().findFirst().isPresent());
		boundFunctionEntities.forEach(e -> e.functions().forEach(f -> {
			// Bound functions are read from the same "actions" object as bound actions.
			JsonNode functionNode = entityObjects.get(e.getQualifiedName()).get("actions").get(f.getQualifiedName());
			List<CdsParameterBuilder> params = CdsOperationReader.readParameterList(config, f.getQualifiedName(),
					functionNode, cdsModel, structResolver);
			f.addParameters(params);
			f.setReturnBuilder(CdsOperationReader.readReturnType(config, functionNode, cdsModel,
					structResolver));
		}));
	}

	private void addElementsToUnboundActions(Map<String, JsonNode> actionObjects) {
		for (Entry<String, JsonNode> entry : actionObjects.entrySet()) {
			// An unbound action not found in the model is skipped.
			Optional<CdsOperationBuilder<CdsAction>> actionOptional = cdsModel.findAction(entry.getKey());
			if (actionOptional.isPresent()) {
				CdsOperationBuilder<CdsAction> action = actionOptional.get();

				List<CdsParameterBuilder> params = CdsOperationReader.readParameterList(config, entry.getKey(),
						entry.getValue(), cdsModel, structResolver);
				action.addParameters(params);
				action.setReturnBuilder(CdsOperationReader.readReturnType(config, entry.getValue(), cdsModel, structResolver));
			}
		}
	}

	private void addElementsToUnboundFunctions(Map<String, JsonNode> functionObjects) {
		for (Entry<String, JsonNode> entry : functionObjects.entrySet()) {
			Optional<CdsOperationBuilder<CdsFunction>> functionOptional = cdsModel.findFunction(entry.getKey());
			if (functionOptional.isPresent()) {
				CdsOperationBuilder<CdsFunction> function = functionOptional.get();

				List<CdsParameterBuilder> params = CdsOperationReader.readParameterList(config, entry.getKey(),
						entry.getValue(), cdsModel, structResolver);
				function.addParameters(params);
				function.setReturnBuilder(CdsOperationReader.readReturnType(config, entry.getValue(), cdsModel, structResolver));

			}
		}
	}

	private void readUnboundActions(Map<String, JsonNode> actionDefs) {
		for (Entry<String, JsonNode> entry : actionDefs.entrySet()) {
			CdsOperationBuilder<CdsAction> action = CdsOperationReader.readAction(config, entry.getKey(),
					nameResolver.getDefinitionName(entry.getKey()), entry.getValue());

			cdsModel.addAction(action);
		}
	}

	private void readUnboundFunctions(Map<String, JsonNode> functionDefs) {
		for (Entry<String, JsonNode> entry : functionDefs.entrySet()) {
			CdsOperationBuilder<CdsFunction> function = CdsOperationReader.readFunction(config, entry.getKey(),
					nameResolver.getDefinitionName(entry.getKey()), entry.getValue());

			cdsModel.addFunction(function);
		}
	}

	/**
	 * Resolves an inline type in this order: association or composition, built-in cds type, a ref
	 * to another element, an anonymous structure, an array, and finally a simple type named after
	 * the path. For example, a type of {"ref":["Books","title"]} is resolved by the struct
	 * resolver to that element's JSON. If its "type" is not a registered name, readType recurses
	 * on that JSON. An empty ref throws.
	 */
	public static CdsTypeBuilder<?> readType(Config config, String pathToElement, JsonNode csn, CdsModelBuilder model,
			StructuredTypeResolver structResolver) {
		if (csn.has("type")) {
			JsonNode typeName = csn.get("type");
			// It's an association (or composition)
			String type = typeName.asText();
			if (type.equals("cds.Association") || type.equals("cds.Composition")) {
				return new CdsAssociationReader(config, model, structResolver).read(pathToElement, csn);
			}
			// It's a simple type
			if (type.startsWith("cds.")) {
				return CdsSimpleTypeReader.read(config, pathToElement, "", csn);
			}
			// It's a type reference
			if (typeName.has("ref")) {
				ArrayNode refNode = typeName.withArray("ref");
				if (refNode.size() == 0) {
					throw new CdsException("Empty ref object encountered for Element " + pathToElement);
				}
				JsonNode elementCsn = structResolver.getElementNode(refNode);
				return findType(elementCsn, model)
						.orElseGet(() -> readType(config, pathToElement, elementCsn, model, structResolver));
			}
		}
		if (csn.has("elements")) {
			return CdsStructuredTypeReader.read(config, "", csn, model, structResolver);
		}
		if (csn.has("items")) {
			return new CdsArrayedTypeReader(config, model, structResolver).read(pathToElement, csn);
		}

		return CdsSimpleTypeReader.read(config, pathToElement, pathToElement, csn);
	}

	/**
	 * $self maps to the symbolic self type, and a plain string type name is looked up among
	 * registered types. A ref or a missing type gives empty, so the caller reads the type inline.
	 */
	public static Optional<CdsTypeBuilder<?>> findType(JsonNode csn, CdsModelBuilder model) {
		JsonNode typeName = csn.get("type");
		if (typeName != null && "$self".equals(typeName.asText())) {
			return Optional.of(CdsSymbolicTypeBuilder.SELF);
		}
		if (typeName != null && !typeName.has("ref")) {
			return model.findType(typeName.asText());
		}
		return Optional.empty();
	}

	/**
	 * Immutable once built. toString is part of the cache key, so any new flag must also appear
	 * there, or configs that differ only in that flag would share cached models.
	 */
	public static class Config {
		private boolean readDocs;
		private boolean includeUIAnnotations;

		private Config() {
		}

		public boolean readDocs() {
			return readDocs;
		}

		public boolean includeUIAnnotations() {
			return includeUIAnnotations;
		}

		@Override
		public String toString() {
			// For the default config this yields "[readDocs=false,includeUIAnnotations=false]".
			return new StringBuilder("[").append("readDocs=").append(readDocs)
					.append(",includeUIAnnotations=").append(includeUIAnnotations).append("]").toString();
		}

		public static class Builder {
			private boolean readDocs;
			private boolean includeUIAnnotations;

			public Builder setReadDocs(boolean readDocs) {
				this.readDocs = readDocs;
				return this;
			}

			public Builder setIncludeUIAnnotations(boolean includeUIAnnotations) {
				this.includeUIAnnotations = includeUIAnnotations;
				return this;
			}

			public Config build() {
				Config config = new Config();
				config.readDocs = readDocs;
				config.includeUIAnnotations = includeUIAnnotations;
				return config;
			}
		}
	}
}
