package com.sap.cds.reflect.overlay;

import com.sap.cds.reflect.CdsBaseType;

import java.util.Map;

/**
 * Sets the type of a new element and adds annotations to an element.
 */
public interface CdsElementExtender {

	CdsElementExtender type(CdsBaseType type);

	/**
	 * Sets a simple type with properties such as "length", "precision" and "scale".
	 */
	CdsElementExtender type(CdsBaseType type, Map<String, Object> properties);

	CdsElementExtender addAnnotation(String key, Object value);

	CdsEntityExtender and();

}
