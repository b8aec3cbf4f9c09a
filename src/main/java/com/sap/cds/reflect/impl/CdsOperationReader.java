/*
 * Turns CSN JSON nodes of actions and functions into builders. readAction and readFunction create
 * operation builders from a node's annotations, names and optional doc text. readParameterList and
 * readReturnType turn the node's "params" and "returns" members into parameter builders. Each
 * parameter or return type is first looked up in the model builder and is read from the inline
 * node only when the lookup finds nothing. A parameter that raises InvalidCsnException is logged,
 * reported and skipped, while a function without "returns" throws.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.reflect.CdsAction;
import com.sap.cds.reflect.CdsFunction;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.StructuredTypeResolver;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsOperationReader {

	private static final Logger logger = LoggerFactory.getLogger(CdsOperationReader.class);
	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsOperationReader.class);

	private CdsOperationReader() {
	}

	public static CdsOperationBuilder<CdsAction> readAction(CdsModelReader.Config config, String qualifiedName, String name, JsonNode csn) {
		// Doc text is read only when config.readDocs() is true; otherwise the builder gets null.
		return new CdsActionBuilder(false, CdsAnnotationReader.read(config, csn), qualifiedName, name, (config.readDocs() ? CdsModelUtils.getDoc(csn) : null));
	}

	public static CdsOperationBuilder<CdsFunction> readFunction(CdsModelReader.Config config, String qualifiedName, String name, JsonNode csn) {
		return new CdsFunctionBuilder(false, CdsAnnotationReader.read(config, csn), qualifiedName, name, (config.readDocs() ? CdsModelUtils.getDoc(csn) : null));
	}

	/**
	 * Parameters are added in the JSON field order of "params"; a node without "params" gives an
	 * empty list.
	 */
	public static List<CdsParameterBuilder> readParameterList(CdsModelReader.Config config, String name, JsonNode jsonStructuredType, CdsModelBuilder model, StructuredTypeResolver structResolver) {
		List<CdsParameterBuilder> paramList = new LinkedList<>();
		CdsTypeBuilder<?> type;
		if (jsonStructuredType.has("params")) {
			JsonNode params = jsonStructuredType.get("params");
			Iterator<Map.Entry<String, JsonNode>> fields = params.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> next = fields.next();
				JsonNode field = next.getValue();
				String paramName = next.getKey();
				try {
					// A named type reuses the model's builder; an inline type is read with an
					// empty qualified name.
					type = CdsModelReader.findType(field, model).orElseGet(() -> CdsModelReader.readType(config, "", field, model, structResolver));

					// The default is parsed only when the caller supplies the resolved CdsType,
					// because default parsing needs the target type.
					Function<CdsType, Object> defValProvider = t -> TokenParser.defaultValue(field.get("default"), t);
					// A missing "notNull" gives false, and so does a value that is not a boolean.
					boolean notNull = Optional.ofNullable(field.get("notNull")).map(n -> n.asBoolean(false)).orElse(false);
					paramList.add(new CdsParameterBuilder(CdsAnnotationReader.read(config, field), paramName, type, defValProvider, config.readDocs() ? CdsModelUtils.getDoc(field) : null, notNull));
				} catch (InvalidCsnException e) {
					String pathToElement = name + "." + paramName;
					logger.debug(pathToElement + ": ", e);
					issueCollector.error(pathToElement, e.getMessage());
				}
			}
			return paramList;
		}
		return paramList;
	}

	public static CdsParameterBuilder readReturnType(CdsModelReader.Config config, JsonNode jsonStructuredType, CdsModelBuilder model, StructuredTypeResolver structResolver) {
		CdsTypeBuilder<?> returnTypeBuilder;
		if (jsonStructuredType.has("returns")) {
			JsonNode returns = jsonStructuredType.get("returns");
			returnTypeBuilder = CdsModelReader.findType(returns, model).orElseGet(() -> CdsModelReader.readType(config, "", returns, model, structResolver));
			
			boolean isNotNull = false;
			if (returns.has("notNull")) {
				isNotNull = returns.get("notNull").asBoolean(false);
			}
			Function<CdsType, Object> defValProvider = t -> TokenParser.defaultValue(returns.get("default"), t);
			// The return value is modelled as a parameter named "$return", and its doc text is
			// never read.
			return new CdsParameterBuilder(CdsAnnotationReader.read(config, returns), "$return", returnTypeBuilder, defValProvider, null, isNotNull);
		} else if (jsonStructuredType.get("kind").asText().equalsIgnoreCase("function")) {
			throw new CdsException("Missing return type function. Please add the return type in the CDS model.");
		}
		return null;
	}
}
