/*
 * Converts between JSON text and CDS data maps, using a CdsModel and two settings fixed at
 * construction: how unknown properties are treated when parsing and how decimals are written.
 * Parsing hands the text and the unknown-property setting to StructDataParser, then wraps each
 * resulting map as CdsData. The class-typed overloads first resolve a structured type from the
 * class's @CdsName value through the model, then reuse the type-based parsing. Serialization
 * delegates to Jsonizer with the decimal setting. Instances come only from the nested Builder,
 * which Factory creates with or without a model.
 */
package com.sap.cds.impl;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.CdsCoreJsonConverter;
import com.sap.cds.CdsData;
import com.sap.cds.CdsJsonConverter;
import com.sap.cds.CdsJsonConverterException;
import com.sap.cds.Struct;
import com.sap.cds.impl.parser.JsonParser;
import com.sap.cds.impl.parser.StructDataParser;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CdsName;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class CdsJsonConverterImpl implements CdsJsonConverter {

	private final CdsModel model;
	/**
	 * Passed to every StructDataParser call.
	 */
	private final UnknownPropertyHandling handling;
	/**
	 * Passed to every Jsonizer call.
	 */
	private final DecimalSerialization decimalSerialization;

	private CdsJsonConverterImpl(CdsModel model, UnknownPropertyHandling handling,
			DecimalSerialization decimalSerialization) {
		this.model = model;
		this.handling = handling;
		this.decimalSerialization = decimalSerialization;
	}

	@Override
	public CdsData fromJsonObject(String jsonObject, CdsStructuredType type) {
		try {
			// The cast requires the JSON root to be an object. An array or scalar root raises
			// ClassCastException, which the catch rethrows as CdsJsonConverterException like any
			// other parse failure.
			Map<String, Object> map = StructDataParser.parseObjectOf(type, (ObjectNode) JsonParser.parseJson(jsonObject),
					handling);
			return CdsData.create(map);
		} catch (Exception e) {
			throw new CdsJsonConverterException("Parsing of JSON object failed.", e);
		}
	}

	@Override
	public List<CdsData> fromJsonArray(String jsonArray, CdsStructuredType type) {
		try {
			List<Map<String, Object>> list = StructDataParser.parseArrayOf(type, jsonArray, handling);
			// Each parsed map becomes its own CdsData, in input order. The returned list comes
			// from Stream.toList and cannot be modified.
			return list.stream().map(CdsData::create).toList();
		} catch (Exception e) {
			throw new CdsJsonConverterException("Parsing of JSON array with structured data failed.", e);
		}
	}

	@Override
	public <T> List<T> fromJsonArray(String jsonArray, CdsSimpleType type) {
		try {
			return StructDataParser.parseArrayOf(type, jsonArray, handling);
		} catch (Exception e) {
			throw new CdsJsonConverterException("Parsing of JSON array with simple data failed.", e);
		}
	}

	@Override
	public <T extends CdsData> T fromJsonObject(String json, Class<T> type) {
		// Needs a converter built with a model, because the no-argument builder leaves model null.
		// A missing annotation throws CdsJsonConverterException directly, before any parsing
		// happens.
		CdsName cdsName = getCdsName(type);
		CdsStructuredType structuredType = model.getStructuredType(cdsName.value());
		CdsData object = fromJsonObject(json, structuredType);
		// Presents the parsed CdsData as the requested type T.
		return Struct.access(object).as(type);
	}

	@Override
	public <T extends CdsData> List<T> fromJsonArray(String json, Class<T> type) {
		CdsName cdsName = getCdsName(type);
		CdsStructuredType structuredType = model.getStructuredType(cdsName.value());
		List<CdsData> list = fromJsonArray(json, structuredType);
		return list.stream().map(o -> Struct.access(o).as(type)).toList();
	}

	@Override
	public String toJson(Map<String, Object> data) {
		try {
			return Jsonizer.json(data, decimalSerialization);
		} catch (Exception e) {
			throw new CdsJsonConverterException("Serialization of object failed.", e);
		}
	}

	@Override
	public String toJson(List<? extends Map<String, Object>> data) {
		try {
			// A single Jsonizer is created and reused for every element of the list.
			Jsonizer jsonizer = Jsonizer.object(decimalSerialization);
			// Joins the object JSON strings into an array text. An empty list gives "[]", and two
			// maps give "[{...},{...}]".
			StringJoiner joiner = new StringJoiner(",", "[", "]");
			for (Map<String, Object> object : data) {
				joiner.add(jsonizer.toJson(object));
			}
			return joiner.toString();
		} catch (Exception e) {
			throw new CdsJsonConverterException("Serialization of list of objects failed.", e);
		}
	}

	private <R extends CdsData> CdsName getCdsName(Class<R> type) {
		CdsName cdsName = type.getAnnotation(CdsName.class);
		// Throws for any class that lacks @CdsName, so the model lookup always receives an
		// annotation value.
		if (cdsName == null || cdsName.value() == null) {
			throw new CdsJsonConverterException(
					String.format("The class %s is not annotated with @CdsName or no qualifier is set.", type.getName()));
		}
		return cdsName;
	}

	public static class Builder<T extends CdsCoreJsonConverter> implements CdsJsonConverter.Builder<T> {

		private final CdsModel model;
		/**
		 * Unless overridden, unknown properties are rejected and decimals are written as numbers.
		 */
		private UnknownPropertyHandling handling = UnknownPropertyHandling.REJECT;
		private DecimalSerialization decimalSerialization = DecimalSerialization.NUMBER;

		public Builder(CdsModel model) {
			this.model = model;
		}

		/**
		 * Leaves the model unset. The resulting converter can only use the overloads that take an
		 * explicit CDS type.
		 */
		public Builder() {
			this.model = null;
		}

		@Override
		public CdsJsonConverter.Builder<T> unknownPropertyHandling(UnknownPropertyHandling handling) {
			this.handling = handling;
			return this;
		}

		@Override
		public CdsJsonConverter.Builder<T> decimalSerialization(DecimalSerialization decimalSerialization) {
			this.decimalSerialization = decimalSerialization;
			return this;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T build() {
			// The cast is unchecked, so T must be a type this class implements. Factory uses only
			// CdsJsonConverter and CdsCoreJsonConverter.
			return (T) new CdsJsonConverterImpl(model, handling, decimalSerialization);
		}

	}

	public static class Factory implements CdsJsonConverter.Factory {

		@Override
		public CdsJsonConverter.Builder<CdsJsonConverter> createBuilder(CdsModel model) {
			return new Builder<>(model);
		}

		@Override
		public CdsJsonConverter.Builder<CdsCoreJsonConverter> createBuilder() {
			return new Builder<>();
		}

	}

}
