/*
 * Turns the CSN JSON of a structured type into a CdsStructuredTypeBuilder. readWithoutElements
 * records only kind, annotations and doc under the given name. read first collects every element
 * through readElementList and then creates the builder with an empty simple name. Each element is
 * read by CdsElementReader. An element that fails with InvalidCsnException is logged, reported to
 * the issue collector and skipped, so the other elements are still read.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.StructuredTypeResolver;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsStructuredTypeReader { 
	private static final Logger logger = LoggerFactory.getLogger(CdsStructuredTypeReader.class);
	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsStructuredTypeReader.class);

	private static final TextNode ASPECT = new TextNode("aspect");
	
	private CdsStructuredTypeReader() {
	}

	/**
	 * Reads kind, annotations and doc of a structured type, without its elements.
	 */
	public static CdsStructuredTypeBuilder<CdsStructuredType> readWithoutElements(CdsModelReader.Config config, String qualifiedName, String name,
			JsonNode jsonStructuredType) {
		// The node must have a "kind" field. "aspect" there gives ASPECT; otherwise a "$syntax" of
		// "aspect" gives ASPECT and anything else stays TYPE.
		CdsKind kind = CdsKind.TYPE;
		if (jsonStructuredType.get("kind").asText().equals("aspect")) {
			kind = CdsKind.ASPECT;
		} else if (jsonStructuredType.has("$syntax")) {
			kind = jsonStructuredType.get("$syntax").asText().equals("aspect") ? CdsKind.ASPECT : CdsKind.TYPE;
		}
	
		return new CdsStructuredTypeBuilder<CdsStructuredType>(
				CdsAnnotationReader.read(config, jsonStructuredType), 
				qualifiedName, name, kind, config.readDocs() ? CdsModelUtils.getDoc(jsonStructuredType) : null);
	}

	public static CdsStructuredTypeBuilder<CdsStructuredType> read(CdsModelReader.Config config, String qualifiedName, JsonNode jsonStructuredType, CdsModelBuilder model, StructuredTypeResolver structResolver) {
		List<CdsElementBuilder<?>> elementList = readElementList(config, qualifiedName, jsonStructuredType, model, structResolver);
		CdsKind kind = CdsKind.TYPE;
		// A missing "kind" yields null, which never equals the text node, so the kind stays TYPE;
		// "$syntax" is not consulted here.
		if(ASPECT.equals(jsonStructuredType.get("kind"))) {
			kind = CdsKind.ASPECT;
		}
	
		CdsStructuredTypeBuilder<CdsStructuredType> struct = new CdsStructuredTypeBuilder<CdsStructuredType>(
				CdsAnnotationReader.read(config, jsonStructuredType), 
				qualifiedName, "", kind, config.readDocs() ? CdsModelUtils.getDoc(jsonStructuredType) : null);
		
		struct.addElements(elementList);
	
		return struct;
	}

	public static List<CdsElementBuilder<?>> readElementList(CdsModelReader.Config config, String qualifiedName, JsonNode jsonStructuredType, CdsModelBuilder model, StructuredTypeResolver structResolver) {
		List<CdsElementBuilder<?>> elementList = new LinkedList<>();
		if (jsonStructuredType.has("elements")) {
			JsonNode elements = jsonStructuredType.get("elements");
			Iterator<Map.Entry<String, JsonNode>> fields = elements.fields();
			while (fields.hasNext()) {
				String elementName = fields.next().getKey();
				try {
					elementList.add(readElement(config, qualifiedName, elements, elementName, model, structResolver));
				} catch (InvalidCsnException e) {
					// The path matches the one readElement builds, e.g. "my.Books.title", so the
					// reported issue points at the failing element.
					String pathToElement = qualifiedName.isEmpty() ? elementName : qualifiedName + '.' + elementName;
					logger.debug(qualifiedName + ": ", e);
					issueCollector.error(pathToElement, e.getMessage());
				}
			}
			return elementList;
		}
		return elementList;
	}

	private static CdsElementBuilder<?> readElement(CdsModelReader.Config config, String pathToType, JsonNode elementsObject, String elementName, CdsModelBuilder model, StructuredTypeResolver structResolver) {
		// Without an enclosing type name, the element name alone is the path.
		String pathToElement = pathToType.isEmpty() ? elementName : pathToType + '.' +  elementName;
		JsonNode jsonObject = elementsObject.get(elementName);
		return new CdsElementReader(config, pathToElement, elementName, model).read(jsonObject, structResolver);
	}
}
