package com.sap.cds;

/**
 * Settings of a data store, handed in by the library's caller.
 */
public interface DataStoreConfiguration {

	/**
	 * @return the value of the property, or {@code defaultValue} if it is not set
	 */
	<T> T getProperty(String key, T defaultValue);
}
