package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.sap.cds.impl.parser.SelectParser;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Reads an entity without its elements: annotations, doc, the "abstract" flag, the query of a view
 * or projection, and the bound actions and functions under "actions".
 */
public class CdsEntityReader {
	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsEntityReader.class);

	private CdsEntityReader() {
	}

	/**
	 * The tenant annotation, if given, is added to the entities that have the discriminator
	 * element.
	 */
	public static CdsEntityBuilder read(CdsModelReader.Config config, String name, String qualifiedName, JsonNode csn,
			CdsAnnotation<CqnElementRef> tenantAnnotation) {
		List<CdsAnnotation<?>> annotations = CdsAnnotationReader.read(config, csn);
		if (tenantAnnotation != null && csn.path("elements").has(tenantAnnotation.getValue().path())) {
			annotations.add(tenantAnnotation);
		}
		boolean isProjection = csn.has("projection");
		boolean isView = isProjection || csn.has("query");
		CqnSelect query = isView ? readQuery(qualifiedName, csn) : null;
		CdsBoundActionAndFunctionReader operations = new CdsBoundActionAndFunctionReader(config, csn);
		return new CdsEntityBuilder(annotations, qualifiedName, name,
				config.readDocs() ? CdsModelUtils.getDoc(csn) : null, csn.path("abstract").asBoolean(false), isView,
				isProjection, query, operations.getActions(), operations.getFunctions());
	}

	/**
	 * A projection is read as the SELECT it stands for. A query that cannot be read is reported as
	 * unsupported and left out.
	 */
	private static CqnSelect readQuery(String qualifiedName, JsonNode csn) {
		JsonNode query = csn.has("query") ? csn.get("query")
				: JsonNodeFactory.instance.objectNode().set("SELECT", csn.get("projection"));
		try {
			return SelectParser.parse(query);
		} catch (RuntimeException e) {
			issueCollector.unsupported(qualifiedName, "The query of entity '%s' cannot be read: %s", qualifiedName,
					e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the parameters of a parameterized entity. A parameter of a type that is not in the model
	 * is read as a simple type; one with invalid CSN is reported and left out.
	 */
	public static class CdsParameterReader {

		private CdsParameterReader() {
		}

		public static List<CdsParameter> read(CdsModelReader.Config config, String qualifiedName, JsonNode csn,
				Function<String, Optional<CdsTypeBuilder<? extends CdsType>>> types) {
			List<CdsParameter> params = new ArrayList<>();
			csn.path("params").fields().forEachRemaining(entry -> {
				String path = qualifiedName + "." + entry.getKey();
				JsonNode param = entry.getValue();
				try {
					CdsTypeBuilder<?> type = types.apply(param.path("type").asText())
							.orElseGet(() -> CdsSimpleTypeReader.read(config, path, "", param));
					Function<CdsType, Object> defaultValue = t -> TokenParser.defaultValue(param.get("default"), t);
					CdsParameterBuilder builder = new CdsParameterBuilder(CdsAnnotationReader.read(config, param),
							entry.getKey(), type, defaultValue, config.readDocs() ? CdsModelUtils.getDoc(param) : null,
							param.path("notNull").asBoolean(false));
					if (!builder.toBeIgnored(path)) {
						params.add(builder.build());
					}
				} catch (InvalidCsnException e) {
					issueCollector.error(path, e.getMessage());
				}
			});
			return params;
		}
	}
}
