package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.StructuredTypeResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Reads an association or composition: target, target aspect, cardinality, on-condition and
 * foreign keys. Target and target aspect are looked up in the model when first used, and the
 * on-condition is parsed then.
 */
public class CdsAssociationReader {
	private final CdsModelReader.Config config;
	private final CdsModelBuilder model;
	private final StructuredTypeResolver structResolver;

	public CdsAssociationReader(CdsModelReader.Config config, CdsModelBuilder model,
			StructuredTypeResolver structResolver) {
		this.config = config;
		this.model = model;
		this.structResolver = structResolver;
	}

	/**
	 * A type definition is named by its path; an element's association type by "cds.Association"
	 * or "cds.Composition".
	 */
	public CdsAssociationTypeBuilder read(String path, JsonNode csn) {
		String type = csn.get("type").asText();
		boolean composition = type.equals("cds.Composition");
		String qualifiedName = "type".equals(csn.path("kind").asText()) ? path : type;
		String name = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);

		String target = csn.path("target").asText(null);
		Supplier<CdsEntity> targetEntity = () -> target == null ? null : model.getEntity(target).build();
		JsonNode on = csn.get("on");
		Supplier<Optional<CqnPredicate>> onCondition = () -> Optional.ofNullable(on)
				.map(ExpressionParser::parsePredicate);
		List<CqnElementRef> keys = new ArrayList<>();
		csn.path("keys").forEach(k -> keys.add(TokenParser.elementRef(k)));

		return new CdsAssociationTypeBuilder(CdsAnnotationReader.read(config, csn), qualifiedName, name, targetEntity,
				targetAspect(path, csn.get("targetAspect")), cardinality(csn.get("cardinality"), composition),
				composition, onCondition, keys, enclosed(csn), config.readDocs() ? CdsModelUtils.getDoc(csn) : null);
	}

	/**
	 * A named aspect is looked up among the types; an inline one is read with its elements.
	 */
	private Supplier<Optional<CdsStructuredType>> targetAspect(String path, JsonNode aspect) {
		if (aspect == null) {
			return Optional::empty;
		}
		if (aspect.isTextual()) {
			return () -> model.findType(aspect.asText()).map(t -> (CdsStructuredType) t.build());
		}
		CdsStructuredTypeBuilder<CdsStructuredType> inline = CdsStructuredTypeReader.read(config, path, aspect, model,
				structResolver);
		return () -> Optional.of(inline.build());
	}

	/**
	 * Without a given cardinality an association is many-to-one and a composition one-to-one; a
	 * missing target minimum is 0.
	 */
	private static CdsAssociationType.Cardinality cardinality(JsonNode cardinality, boolean composition) {
		String sourceMax = composition ? "1" : "*";
		String targetMin = "0";
		String targetMax = "1";
		if (cardinality != null) {
			sourceMax = cardinality.path("src").asText(sourceMax);
			targetMin = cardinality.path("min").asText(targetMin);
			targetMax = cardinality.path("max").asText(targetMax);
		}
		return CdsAssociationTypeBuilder.CardinalityImpl.create(sourceMax, targetMin, targetMax);
	}

	/**
	 * Enclosed in the draft document, as DraftAdapter reads it: "@odata.draft.enclosed", else
	 * "$enclosed".
	 */
	private static boolean enclosed(JsonNode csn) {
		if (csn.has("@odata.draft.enclosed")) {
			return csn.get("@odata.draft.enclosed").asBoolean(false);
		}
		return csn.path("$enclosed").asBoolean(false);
	}
}
