package com.sap.cds.impl;

import java.util.AbstractList;
import java.util.List;
import java.util.Map;

/**
 * Live view on a list of maps that gives each element as a proxy of the accessor interface.
 * Changes go through to the backing list.
 *
 * @param <T> the accessor interface
 */
public class ProxyList<T extends Map<String, Object>> extends AbstractList<T> {

	private final List<Map<String, Object>> list;
	private final Class<? extends Map<String, Object>> type;

	public ProxyList(List<Map<String, Object>> list, Class<? extends Map<String, Object>> type) {
		this.list = list;
		this.type = type;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(int index) {
		return (T) ProxyCreator.createProxy(list.get(index), type);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T set(int index, T element) {
		Map<String, Object> old = list.set(index, element);
		return old == null ? null : (T) ProxyCreator.createProxy(old, type);
	}

	@Override
	public void add(int index, T element) {
		list.add(index, element);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T remove(int index) {
		Map<String, Object> old = list.remove(index);
		return old == null ? null : (T) ProxyCreator.createProxy(old, type);
	}
}
