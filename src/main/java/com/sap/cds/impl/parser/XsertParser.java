/*
 * Parses INSERT or UPSERT CQN JSON into Insert or Upsert statements. Each factory picks the
 * top-level key, and the constructor reads the target ref from into at once. entries() then
 * converts the entries, using the entity's open annotation as in UpdateParser when a model is
 * given. A statement with no entries is rejected.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.CdsJsonConverter;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.CdsModelUtils;

import java.util.List;
import java.util.Map;

public class XsertParser {
	private final JsonNode xsert;
	private final CdsModel model;
	private final CqnStructuredTypeRef ref;

	/**
	 * into is resolved here, so a JSON object without the chosen kind or without into fails while
	 * the parser is being built.
	 */
	private XsertParser(CdsModel model, JsonNode cqn, String kind) {
		this.model = model;
		this.xsert = cqn.get(kind);
		this.ref = TokenParser.ref(xsert.get("into"));
	}

	public static Insert parseInsert(CdsModel model, String cqn) {
		XsertParser parser = new XsertParser(model, JsonParser.parseJson(cqn), "INSERT");
		return XsertBuilder.insert(parser.ref()).entries(parser.entries());
	}

	public static Insert parseInsert(CdsModel model, JsonNode cqn) {
		XsertParser parser = new XsertParser(model, cqn, "INSERT");
		return XsertBuilder.insert(parser.ref()).entries(parser.entries());
	}

	public static Upsert parseUpsert(CdsModel model, String cqn) {
		XsertParser parser = new XsertParser(model, JsonParser.parseJson(cqn), "UPSERT");
		return XsertBuilder.upsert(parser.ref()).entries(parser.entries());
	}

	public static Upsert parseUpsert(CdsModel model, JsonNode cqn) {
		XsertParser parser = new XsertParser(model, cqn, "UPSERT");
		return XsertBuilder.upsert(parser.ref()).entries(parser.entries());
	}

	private CqnStructuredTypeRef ref() {
		return this.ref;
	}

	private List<Map<String, Object>> entries() {
		CdsEntity entity = model != null ? CdsModelUtils.entity(model, this.ref) : null;
		// withArray adds an empty array when entries is absent, so a missing key reaches the
		// emptiness check below instead of failing with a null.
		ArrayNode entriesArray = xsert.withArray("entries");
		List<Map<String, Object>> entries = null;
		if (entity != null) {
			// Entities marked open keep unknown properties; all others reject them.
			CdsJsonConverter.UnknownPropertyHandling handling = (boolean) entity.getAnnotationValue("open", false)
					? CdsJsonConverter.UnknownPropertyHandling.INCLUDE
					: CdsJsonConverter.UnknownPropertyHandling.REJECT;
			entries = StructDataParser.parseArrayOf(entity, entriesArray, handling);
		} else {
			entries = JsonParser.list(entriesArray);
		}
		// Both a missing entries array and an empty one end here with a syntax error.
		if (entries.isEmpty()) {
			throw new CqnSyntaxException("INSERT/UPSERT without or with empty entries is not supported");
		}
		return entries;
	}
}
