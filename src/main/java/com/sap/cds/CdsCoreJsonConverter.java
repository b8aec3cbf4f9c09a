package com.sap.cds;

import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.List;
import java.util.Map;

/**
 * Converts between JSON text and data by the types given with each call.
 */
public interface CdsCoreJsonConverter {

	/**
	 * @throws CdsJsonConverterException if the text is no JSON object of the type
	 */
	CdsData fromJsonObject(String jsonObject, CdsStructuredType type);

	List<CdsData> fromJsonArray(String jsonArray, CdsStructuredType type);

	<T> List<T> fromJsonArray(String jsonArray, CdsSimpleType type);

	String toJson(Map<String, Object> data);

	String toJson(List<? extends Map<String, Object>> data);
}
