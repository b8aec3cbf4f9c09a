package com.sap.cds.impl;

/**
 * A value whose content is loaded on first access.
 */
public interface Lazy {

	/**
	 * Loads the content, also if it was loaded before.
	 */
	void load();

	/**
	 * @return {@code true} if the content has been loaded
	 */
	boolean isLoaded();

	/**
	 * Loads the content if needed and returns a copy of it.
	 *
	 * @return the loaded content
	 */
	Object loadData();
}
