/*
 * Builds an Update statement from CQN JSON whose UPDATE object holds entity, data or entries,
 * with, and where. Each static parse creates a parser that keeps the UPDATE node and the model.
 * The instance parse then resolves the target ref, loads data, adds setters and sets the where
 * predicate, in that order. With a model, the entity's open annotation decides whether unknown
 * properties are included or rejected; without a model, the data is converted to plain maps.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.CdsJsonConverter;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.CdsModelUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

public class UpdateParser {
	private final JsonNode update;
	private final CdsModel model;

	private UpdateParser(CdsModel model, JsonNode node) {
		this.model = model;
		// Only the UPDATE sub-object is kept; every later read works on it.
		this.update = node.get("UPDATE");
	}

	public static Update<StructuredType<?>> parse(CdsModel model, String cqn) {
		return parse(model, JsonParser.parseJson(cqn));
	}

	public static Update<StructuredType<?>> parse(CdsModel model, JsonNode cqn) {
		return new UpdateParser(model, cqn).parse();
	}

	public Update<StructuredType<?>> parse() {
		CqnStructuredTypeRef ref = TokenParser.ref(update.get("entity"));
		// Without a model there is no entity, and the data is converted with no type checks.
		CdsEntity entity = model != null ? CdsModelUtils.entity(model, ref) : null;

		UpdateBuilder<StructuredType<?>> updateBuilder = UpdateBuilder.entity(ref);

		readDataOrEntries(updateBuilder, entity);

		readSetters(updateBuilder);

		return updateBuilder.where(where());
	}

	private CqnPredicate where() {
		JsonNode where = update.get("where");
		return ExpressionParser.parsePredicate(where);
	}

	private void readDataOrEntries(UpdateBuilder<?> updateBuilder, CdsEntity entity) {
		// data wins over entries: when both are present, entries are ignored, and when neither is
		// present, no data is set.
		if (update.has("data")) {
			ObjectNode dataNode = (ObjectNode) update.get("data");
			Map<String, Object> data = null;
			if (entity != null) {
				// An entity without the open annotation defaults to false and therefore rejects
				// unknown properties.
				CdsJsonConverter.UnknownPropertyHandling handling = (boolean) entity.getAnnotationValue("open", false)
						? CdsJsonConverter.UnknownPropertyHandling.INCLUDE
						: CdsJsonConverter.UnknownPropertyHandling.REJECT;
				data = StructDataParser.parseObjectOf(entity, dataNode, handling);
			} else {
				data = JsonParser.map(dataNode);
			}
			updateBuilder.data(data);
		} else if (update.has("entries")) {
			ArrayNode entriesArray = update.withArray("entries");
			List<Map<String, Object>> entries = null;
			if (entity != null) {
				CdsJsonConverter.UnknownPropertyHandling handling = (boolean) entity.getAnnotationValue("open", false)
						? CdsJsonConverter.UnknownPropertyHandling.INCLUDE
						: CdsJsonConverter.UnknownPropertyHandling.REJECT;
				entries = StructDataParser.parseArrayOf(entity, entriesArray, handling);
			} else {
				entries = JsonParser.list(entriesArray);
			}
			updateBuilder.entries(entries);
		}
	}

	private void readSetters(UpdateBuilder<?> updateBuilder) {
		Optional<JsonNode> with = update.optional("with");
		// Each value in with is parsed as a CQN value when possible. Otherwise its text becomes a
		// literal; for example, "price": 5 is a number node that tryParseValue does not recognize,
		// so it becomes the value "5".
		Optional<Map<String, CqnValue>> setters = with.map(setterNode -> {
			Map<String, CqnValue> map = new HashMap<>(setterNode.size());
			Iterator<Entry<String, JsonNode>> iterator = setterNode.fields();
			while (iterator.hasNext()) {
				Entry<String, JsonNode> entry = iterator.next();
				CqnValue value = TokenParser.tryParseValue(entry.getValue());
				if (value == null) {
					value = CQL.val(entry.getValue().asText());
				}
				map.put(entry.getKey(), value);
			}
			return map;
		});
		// Setters are applied only when with is present.
		setters.ifPresent(updateBuilder::setters);
	}
}
