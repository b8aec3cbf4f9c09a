/*
 * Maps a context element reference such as $now or $user.id to a value supplier paired with its
 * CDS base type. getSessionParameter switches on the first path segment, and for $user, $valid and
 * $at also on the last segment. Each SessionContextVariable holds a supplier that reads the
 * SessionContext only when get is called. A reference that is not a context element reference
 * yields an empty Optional, and an unknown context reference raises a CqnSyntaxException built by
 * badRef.
 */
package com.sap.cds.util;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.reflect.CdsBaseType;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionUtils {
	private static final Logger logger = LoggerFactory.getLogger(SessionUtils.class);

	private SessionUtils() {
		// prevent instantiation
	}

	/**
	 * Resolves a session context variable reference such as {@code $now},
	 * {@code $user.id} or {@code $valid.from}.
	 *
	 * @param ref
	 *            the element reference
	 * @param sessionContext
	 *            the session context
	 * @return an optional that contains the session context variable if the
	 *         reference is a context element reference
	 */
	public static Optional<SessionContextVariable> getSessionParameter(CqnElementRef ref, SessionContext sessionContext) {
		// Stays null for $valid and $at, so the from/to check after the switch resolves both with
		// one code path.
		SessionContextVariable sessionVariable = null;
		if (CdsModelUtils.isContextElementRef(ref)) {
			switch (ref.firstSegment()) {
			case "$valid":
				break;
			case "$at":
				// Apart from this warning, which is logged on every resolution, $at resolves
				// exactly like $valid.
				logger.warn(
						"Usage of session-context variables '$at.from' and '$at.to' is deprecated and will be removed in upcoming major version. Use '$valid.from' and '$valid.to' instead.");
				break;
			case "$now":
				sessionVariable = new SessionContextVariable(sessionContext::getNow,
						CdsBaseType.TIMESTAMP);
				break;
			case "$user":
				// Segments match case-insensitively, so $user.ID resolves like $user.id; any other
				// last segment is rejected.
				if (ref.lastSegment().equalsIgnoreCase("locale")) {
					sessionVariable = new SessionContextVariable(
									() -> LocaleUtils.getLocaleString(sessionContext.getLocale()),
											CdsBaseType.STRING);
				} else if (ref.lastSegment().equalsIgnoreCase("id")) {
					sessionVariable = new SessionContextVariable(
									() -> sessionContext.getUserContext().getId(),
											CdsBaseType.STRING);
				} else if (ref.lastSegment().equalsIgnoreCase("tenant")) {
					sessionVariable = tenant(sessionContext);
				} else {
					throw badRef(ref);
				}
				break;
			// $tenant and $user.tenant share one supplier built by tenant().
			case "$tenant":
				sessionVariable = tenant(sessionContext);
				break;
			default:
				throw badRef(ref);
			}

			// only for $valid and $at, which are not resolved in the switch
			if (sessionVariable == null) {
				// For example, $valid.from reads getValidFrom and $at.to reads getValidTo, while
				// $valid.x is rejected.
				if (ref.lastSegment().equalsIgnoreCase("from")) {
					sessionVariable = new SessionContextVariable(
							sessionContext::getValidFrom, CdsBaseType.TIMESTAMP);
				} else if (ref.lastSegment().equalsIgnoreCase("to")) {
					sessionVariable = new SessionContextVariable(
							sessionContext::getValidTo, CdsBaseType.TIMESTAMP);
				} else {
					throw badRef(ref);
				}
			}
		}

		// Null here only when the reference was not a context element reference.
		return Optional.ofNullable(sessionVariable);
	}

	private static SessionContextVariable tenant(SessionContext sessionContext) {
		return new SessionContextVariable(
				() -> sessionContext.getUserContext().getTenant(), CdsBaseType.STRING);
	}

	/**
	 * Returning the exception lets each call site write throw badRef(ref), which ends the branch
	 * for the compiler.
	 */
	private static CqnSyntaxException badRef(CqnElementRef ref) {
		return new CqnSyntaxException("The reference " + ref.toJson() + " can't be resolved");
	}

	public static class SessionContextVariable {
		Supplier<Object> valueSupplier;
		CdsBaseType type;

		public SessionContextVariable(Supplier<Object> valueSupplier, CdsBaseType type) {
			this.valueSupplier = valueSupplier;
			this.type = type;
		}

		public Supplier<Object> getValueSupplier() {
			return valueSupplier;
		}

		public CdsBaseType getType() {
			return type;
		}
	}
}
