package com.sap.cds.reflect;

import com.sap.cds.Services;

import java.io.InputStream;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.Stream;

/**
 * A model read from its JSON form (CSN): its definitions looked up by qualified name.
 */
public interface CdsModel {

	/**
	 * Reads a model from a stream of CSN JSON.
	 */
	static CdsModel read(InputStream csn) {
		return Services.get(Reader.class).readCsn(csn);
	}

	/**
	 * Reads a model from CSN JSON text.
	 */
	static CdsModel read(String csn) {
		return Services.get(Reader.class).readCsn(csn);
	}

	/**
	 * The annotations of the context with the given name.
	 */
	Stream<CdsAnnotation<?>> annotations(String namespace);

	Stream<CdsService> services();

	CdsService getService(String qualifiedName);

	Optional<CdsService> findService(String qualifiedName);

	Stream<CdsType> types();

	<T extends CdsType> T getType(String qualifiedName);

	<T extends CdsType> Optional<T> findType(String qualifiedName);

	Stream<CdsEntity> entities();

	CdsEntity getEntity(String qualifiedName);

	Optional<CdsEntity> findEntity(String qualifiedName);

	Stream<CdsAction> actions();

	CdsAction getAction(String qualifiedName);

	Optional<CdsAction> findAction(String qualifiedName);

	Stream<CdsFunction> functions();

	CdsFunction getFunction(String qualifiedName);

	Optional<CdsFunction> findFunction(String qualifiedName);

	Stream<CdsEvent> events();

	CdsEvent getEvent(String qualifiedName);

	Optional<CdsEvent> findEvent(String qualifiedName);

	Stream<CdsStructuredType> structuredTypes();

	CdsStructuredType getStructuredType(String qualifiedName);

	Optional<CdsStructuredType> findStructuredType(String qualifiedName);

	Stream<CdsStructuredType> aspects();

	CdsStructuredType getAspect(String qualifiedName);

	Optional<CdsStructuredType> findAspect(String qualifiedName);

	<T> T getMeta(String key);

	/**
	 * The CSN version the model was written in, or null.
	 */
	String getVersion();

	/**
	 * Reads models from CSN; found through {@link ServiceLoader}.
	 */
	interface Reader {

		CdsModel readCsn(InputStream csn);

		CdsModel readCsn(String csn);

	}

}
