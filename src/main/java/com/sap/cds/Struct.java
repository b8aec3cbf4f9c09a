package com.sap.cds;

import java.util.Map;

/**
 * Typed access to data maps through accessor interfaces.
 */
public final class Struct {

	private final Map<String, Object> data;

	private Struct(Map<String, Object> data) {
		this.data = data;
	}

	public static Struct access(Map<String, Object> data) {
		return new Struct(data);
	}

	/**
	 * @return the data seen through the given accessor interface; changes write through
	 */
	public <T> T as(Class<T> type) {
		return Services.get(ProxyFactory.class).proxy(data, type);
	}

	/**
	 * Creates the accessor views of data maps.
	 */
	public interface ProxyFactory {

		<T> T proxy(Map<String, Object> data, Class<T> proxyInterface);
	}
}
