package com.sap.cds;

import java.time.Instant;
import java.util.Locale;

/**
 * The values of a session that statements may refer to: {@code $now}, {@code $user.locale},
 * {@code $user.id}, {@code $user.tenant} and {@code $valid.from}/{@code $valid.to}.
 */
public class SessionContext {

	private final UserContext userContext = new UserContext();
	private Instant now;
	private Locale locale;
	private Instant validFrom;
	private Instant validTo;

	/**
	 * @return a context whose now, valid-from and valid-to are the current instant
	 */
	public static SessionContext create() {
		Instant now = Instant.now();
		return new SessionContext().setNow(now).setValidFrom(now).setValidTo(now);
	}

	public Instant getNow() {
		return now;
	}

	public SessionContext setNow(Instant now) {
		this.now = now;
		return this;
	}

	public Locale getLocale() {
		return locale;
	}

	public SessionContext setLocale(Locale locale) {
		this.locale = locale;
		return this;
	}

	public Instant getValidFrom() {
		return validFrom;
	}

	public SessionContext setValidFrom(Instant validFrom) {
		this.validFrom = validFrom;
		return this;
	}

	public Instant getValidTo() {
		return validTo;
	}

	public SessionContext setValidTo(Instant validTo) {
		this.validTo = validTo;
		return this;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	/**
	 * The user of a session.
	 */
	public static class UserContext {

		private String id;
		private String tenant;

		public String getId() {
			return id;
		}

		public UserContext setId(String id) {
			this.id = id;
			return this;
		}

		public String getTenant() {
			return tenant;
		}

		public UserContext setTenant(String tenant) {
			this.tenant = tenant;
			return this;
		}
	}
}
