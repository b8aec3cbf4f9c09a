package com.sap.cds;

import com.sap.cds.reflect.CdsModel;

import java.util.List;

/**
 * Converts between JSON text and data by the types of a model, also into data interfaces named
 * with {@code @CdsName}.
 */
public interface CdsJsonConverter extends CdsCoreJsonConverter {

	/**
	 * @return a builder of a converter for the given model
	 */
	static Builder<CdsJsonConverter> builder(CdsModel model) {
		return Services.get(Factory.class).createBuilder(model);
	}

	/**
	 * @return a builder of a converter without a model
	 */
	static Builder<CdsCoreJsonConverter> builder() {
		return Services.get(Factory.class).createBuilder();
	}

	<T extends CdsData> T fromJsonObject(String json, Class<T> type);

	<T extends CdsData> List<T> fromJsonArray(String json, Class<T> type);

	/**
	 * What parsing does with a property that the type does not declare.
	 */
	enum UnknownPropertyHandling {
		/** throw an exception (default) */
		REJECT,
		/** drop the property */
		IGNORE,
		/** keep the property as parsed */
		INCLUDE
	}

	/**
	 * How decimals are written.
	 */
	enum DecimalSerialization {
		/** as JSON numbers (default) */
		NUMBER,
		/** as JSON strings */
		STRING
	}

	/**
	 * Configures and builds a converter.
	 */
	interface Builder<T extends CdsCoreJsonConverter> {

		Builder<T> unknownPropertyHandling(UnknownPropertyHandling handling);

		Builder<T> decimalSerialization(DecimalSerialization decimalSerialization);

		T build();
	}

	/**
	 * Creates converter builders.
	 */
	interface Factory {

		Builder<CdsJsonConverter> createBuilder(CdsModel model);

		Builder<CdsCoreJsonConverter> createBuilder();
	}
}
