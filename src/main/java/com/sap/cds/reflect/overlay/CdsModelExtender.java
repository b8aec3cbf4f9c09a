package com.sap.cds.reflect.overlay;

import com.sap.cds.Services;
import com.sap.cds.reflect.CdsModel;

import java.util.ServiceLoader;

/**
 * Extends a model at run time: the built model lays the extensions over the given one, which stays
 * unchanged.
 */
public interface CdsModelExtender {

	/**
	 * Creates an extender for the given model.
	 */
	static CdsModelExtender create(CdsModel model) {
		return Services.get(Factory.class).create(model);
	}

	/**
	 * Starts extending the entity with the given qualified name.
	 */
	CdsEntityExtender entity(String qualifiedName);

	CdsModel build();

	/**
	 * Creates extenders; found through {@link ServiceLoader}.
	 */
	interface Factory {

		CdsModelExtender create(CdsModel model);

	}

}
