package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Map;

/**
 * A segment of a {@link Path}, resolved against the model: the element that leads to it, its type
 * and the values that are known for it.
 */
public interface ResolvedSegment {

	CqnReference.Segment segment();

	CdsStructuredType type();

	/**
	 * @return the element leading to this segment, null for the root segment
	 */
	CdsElement element();

	Map<String, Object> values();

	/**
	 * @return the values of all keys of the type, null where no value is known
	 */
	Map<String, Object> keys();

	/**
	 * @return the known values of keys of the type
	 */
	Map<String, Object> keyValues();

	default CdsEntity entity() {
		return (CdsEntity) type();
	}
}
