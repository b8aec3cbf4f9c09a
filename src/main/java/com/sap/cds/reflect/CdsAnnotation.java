package com.sap.cds.reflect;

/**
 * An annotation of a model definition or element. Its key and name are stored without the leading
 * "@".
 *
 * @param <T> the type of the annotation's value
 */
public interface CdsAnnotation<T> {

	String getKey();

	String getName();

	T getValue();

}
