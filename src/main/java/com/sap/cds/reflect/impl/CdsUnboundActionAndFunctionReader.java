/*
 * Static helpers that turn CSN JSON for unbound operations into builders. Actions and functions
 * get their annotations and qualified name, parameters come from the "params" object and the
 * return type from "returns". Types are looked up in the model builder first and read inline only
 * when not found. A bad parameter is logged and recorded in the issue collector without stopping
 * the list, while a function lacking "returns" throws.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsUnboundActionAndFunctionReader {

	private static final Logger logger = LoggerFactory.getLogger(CdsUnboundActionAndFunctionReader.class);
	private static final IssueCollector issueCollector = IssueCollectorFactory
			.getIssueCollector(CdsUnboundActionAndFunctionReader.class);

	private CdsUnboundActionAndFunctionReader() {

	}

	public static CdsActionBuilder readAction(String qualifiedName, JsonNode csn) {
		return new CdsActionBuilder(CdsAnnotationReader.read(csn), qualifiedName);
	}

	public static CdsFunctionBuilder readFunction(String qualifiedName, JsonNode csn) {
		return new CdsFunctionBuilder(CdsAnnotationReader.read(csn), qualifiedName);
	}

	public static List<CdsParameterBuilder> readParameterList(String name, JsonNode jsonStructuredType,
			CdsModelBuilder model) {
		List<CdsParameterBuilder> paramList = new LinkedList<>();
		if (jsonStructuredType.has("params")) {
			JsonNode params = jsonStructuredType.get("params");

			Iterator<Map.Entry<String, JsonNode>> fields = params.fields();

			while (fields.hasNext()) {

				Map.Entry<String, JsonNode> next = fields.next();
				JsonNode field = next.getValue();
				String paramName = next.getKey();

				try {
					// Uses an existing model type if findType resolves one, otherwise reads the
					// param node as an anonymous type with an empty name.
					CdsTypeBuilder<?> type = (CdsTypeBuilder<?>) CdsModelReader.findType(field, model).orElseGet(
							() -> CdsModelReader.readType("", field, model));

					// The default is parsed lazily, from the param's "default" node, once the
					// resolved CdsType is known.
					Function<CdsType, Object> defValProvider = t -> TokenParser.defaultValue(field.get("default"), t);

					paramList.add(new CdsParameterBuilder(CdsAnnotationReader.read(field), paramName, type,
							defValProvider));
				} catch (InvalidCsnException e) {
					// Path is operation name plus param name, e.g. "doIt" and "x" give "doIt.x";
					// that param is left out and the loop continues.
					String pathToElement = name + "." + paramName;
					logger.debug(pathToElement + ": ", e);
					issueCollector.error(pathToElement, e.getMessage());
				}
			}

			return paramList;
		}

		return paramList;
	}

	public static CdsTypeBuilder<?> readReturnType(JsonNode jsonStructuredType, CdsModelBuilder model) {

		if (jsonStructuredType.has("returns")) {
			JsonNode returns = jsonStructuredType.get("returns");
			return CdsModelReader.findType(returns, model).orElseGet(() -> CdsModelReader.readType("", returns, model));
		}

		// Only functions must declare a result; an action without "returns" yields null.
		if (jsonStructuredType.get("kind").asText().equalsIgnoreCase("function")) {
			throw new CdsException("Missing return type function. Please add the return type in the CDS model.");
		}

		return null;
	}

}
