package com.sap.cds.impl;

import com.google.common.collect.ForwardingList;
import com.sap.cds.CdsData;
import com.sap.cds.CdsList;
import com.sap.cds.impl.parser.token.Jsonizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Forwards every List operation to the wrapped list without copying it, so changes show on both
 * sides. It adds only the delta flag.
 */
public class CdsListImpl<T extends Map<String, Object>> extends ForwardingList<T> implements CdsList<T> {

	private final List<T> list;

	private boolean delta;

	private CdsListImpl(List<T> list) {
		this.list = list;
	}

	/**
	 * Creates a new {@link CdsList} of the given list of maps.
	 * If the list is already an instance of {@link CdsList}, the given list is returned.
	 * Otherwise, a new {@link CdsList} wrapping the given list is created.
	 *
	 * @param list to be wrapped in a {@link CdsList}
	 * @return the {@link CdsList} instance of the given list
	 */
	public static <T extends Map<String, Object>> CdsList<T> create(List<T> list) {
		if (list instanceof CdsList) {
			// Already a CdsList: returned as-is so it keeps its own delta flag and is not wrapped
			// twice.
			return (CdsList<T>) list;
		}
		return new CdsListImpl<>(list);
	}

	/**
	 * Copies each map element through CdsDataImpl.copy and carries over the delta flag of a
	 * CdsList source.
	 */
	public static CdsListImpl<CdsData> copy(List<? extends Map<String, Object>> other) {
		CdsListImpl<CdsData> list = new CdsListImpl<>(copyGenericList(other));

		if (other instanceof CdsList && ((CdsList<?>) other).isDelta()) {
			list.setDelta(true);
		}

		return list;
	}

	@SuppressWarnings("unchecked")
	private static List<CdsData> copyGenericList(List original) {
		// Only the first element is inspected. If it is a map, all elements are copied as maps. An
		// empty list or a non-map first element gives a shallow ArrayList copy.
		if (original.isEmpty() || !(Map.class.isAssignableFrom(original.get(0).getClass()))) {
			return new ArrayList<>(original);
		}
		return (List<CdsData>) original.stream().map(m -> CdsDataImpl.copy((Map<String, Object>) m)).collect(Collectors.toList());
	}

	public void setDelta(boolean delta) {
		this.delta = delta;
	}

	@Override
	public boolean isDelta() {
		return delta;
	}

	@Override
	public String toJson() {
		return Jsonizer.json(list);
	}

	@Override
	protected List<T> delegate() {
		return list;
	}

	@Override
	public int hashCode() {
		// A non-delta list equals a plain List with the same elements, so it hashes like one.
		return delta ? Objects.hash(list, delta) : list.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof CdsList) {
			CdsList<?> other = (CdsList<?>) obj;
			// A delta list equals only another CdsList with the same flag. A non-delta list also
			// equals a plain List with the same elements.
			return Objects.equals(delta, other.isDelta())
					&& Objects.equals(list, other);
		} else if (delta || !(obj instanceof List)) {
			return false;
		}

		return Objects.equals(list, obj);
	}

	/**
	 * {@link Factory} for {@link CdsList} instances.
	 */
	public static class Factory implements CdsList.Factory {

		@Override
		public <T extends Map<String, Object>> CdsList<T> create() {
			return CdsListImpl.create(new ArrayList<>());
		}

		@Override
		public <T extends Map<String, Object>> CdsList<T> create(List<T> list) {
			return CdsListImpl.create(list);
		}
	}

}
