/*
 * Holds one shared entity for the $DUMMY view and detects selects that read from it.
 */
package com.sap.cds.util;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.impl.CdsEntityBuilder;

import java.util.Collections;

/**
 * A virtual entity modeling the {@code $DUMMY} dummy view.
 */
public final class DummyEntity {

	public static final String DUMMY = "$DUMMY";
	private static final CdsEntity INSTANCE = CdsEntityBuilder.create(DUMMY, DUMMY, Collections.emptyList(), null, false, null).build();

	private DummyEntity() {
		// private to prevent instantiation
	}

	public static CdsEntity instance() {
		return INSTANCE;
	}

	public static boolean isDummy(CqnSelect select) {
		CqnSource source = select.from();
		// Only a reference source whose first segment is exactly $DUMMY matches; any non-ref
		// source gives false.
		return source.isRef() && DUMMY.equals(source.asRef().firstSegment());
	}
}
