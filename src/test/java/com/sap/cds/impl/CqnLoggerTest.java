/*
 * Tests CqnLogger with ListLogger, an SLF4J logger that keeps each formatted line. By default a
 * statement is written with its value literals replaced by "?", and with the log-values property
 * true it is written as is. When debug is off nothing is written, the statement is never
 * serialized and the argument suppliers are never called. runTimedCqn and sql log a start, their
 * time or a failure, and pass on their result or exception.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;

/** A data store logs the statements it runs through CqnLogger. */
class CqnLoggerTest {

	/** Keeps the formatted lines of the levels at or above its own. */
	static class ListLogger extends LegacyAbstractLogger {
		/**
		 * Each entry is the level name, a space and the message with its placeholders filled.
		 */
		final List<String> lines = new ArrayList<>();
		final Level level;

		ListLogger(Level level) {
			this.level = level;
		}

		/**
		 * SLF4J level numbers rise from TRACE to ERROR, so a logger at DEBUG takes DEBUG, INFO,
		 * WARN and ERROR but not TRACE.
		 */
		private boolean on(Level l) {
			return l.toInt() >= level.toInt();
		}

		@Override
		public boolean isTraceEnabled() {
			return on(Level.TRACE);
		}

		@Override
		public boolean isDebugEnabled() {
			return on(Level.DEBUG);
		}

		@Override
		public boolean isInfoEnabled() {
			return on(Level.INFO);
		}

		@Override
		public boolean isWarnEnabled() {
			return on(Level.WARN);
		}

		@Override
		public boolean isErrorEnabled() {
			return on(Level.ERROR);
		}

		@Override
		protected String getFullyQualifiedCallerName() {
			return null;
		}

		@Override
		protected void handleNormalizedLoggingCall(Level l, Marker marker, String msg, Object[] args, Throwable t) {
			// basicArrayFormat fills each {} in turn with the next argument, giving for example
			// "DEBUG run … on db".
			lines.add(l + " " + MessageFormatter.basicArrayFormat(msg, args));
		}
	}

	/**
	 * Properties come from the given map, and a missing key yields the default the caller passes.
	 */
	private static DataStoreConfiguration config(Map<String, Object> properties) {
		return new DataStoreConfiguration() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> T getProperty(String key, T defaultValue) {
				return (T) properties.getOrDefault(key, defaultValue);
			}
		};
	}

	/**
	 * Two literals, ID 5 in the from filter and "Emma" in the where, so the output shows
	 * anonymizing in both places.
	 */
	private static final CqnSelect SELECT = Select.from("shop.Books", b -> b.filter(b.get("ID").eq(5)))
			.where(b -> b.get("title").eq("Emma"));

	@Test
	void debugLogsStatementsAnonymizedUnlessValuesAreLogged() {
		ListLogger log = new ListLogger(Level.DEBUG);
		new CqnLogger(log, config(Map.of())).debug("run {} on {}", SELECT, "db");
		new CqnLogger(log, config(Map.of("cds.ql.logging.log-values", true))).debug("run {}", SELECT);

		String plain = SELECT.toJson();
		// The number 5 becomes the string "?", so anonymizing also changes the literal's JSON
		// type.
		assertEquals(List.of("DEBUG run " + plain.replace("\"val\":\"Emma\"", "\"val\":\"?\"").replace("\"val\":5", "\"val\":\"?\"") + " on db",
				"DEBUG run " + plain), log.lines);
		assertTrue(plain.contains("Emma"));

		ListLogger info = new ListLogger(Level.INFO);
		int[] serialized = { 0 };
		// The proxy counts every call on the statement, so the count stays 0 only if the INFO
		// logger never asks for its JSON.
		CqnSelect counting = (CqnSelect) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CqnSelect.class }, (p, m, a) -> {
					serialized[0]++;
					return "{}";
				});
		new CqnLogger(info, false).debug("run {}", counting);
		assertEquals(0, serialized[0]);
		assertEquals(List.of(), info.lines);
	}

	@Test
	void runTimedAndSqlLogTheirTimeOnlyAtDebug() throws SQLException {
		ListLogger log = new ListLogger(Level.DEBUG);
		CqnLogger logger = new CqnLogger(log, true);
		// runTimedCqn returns the first supplier's result; the last supplier gives the 3 shown as
		// "with 3 entries".
		assertEquals(7, logger.runTimedCqn(() -> 7, SELECT, () -> 3));
		// The last function turns the result into the row count shown in the line, here 2 rows.
		assertEquals(2, logger.sql(() -> 2, "DELETE FROM T", rc -> rc));
		SQLException failure = new SQLException("gone");
		// The failure is logged and then thrown on as the same instance.
		assertSame(failure, assertThrows(SQLException.class, () -> logger.sql(() -> {
			throw failure;
		}, "SELECT 1", rc -> rc)));

		String anonymized = SELECT.toJson().replace("Emma", "?").replace("\"val\":5", "\"val\":\"?\"");
		// A "started" line comes before the run and a timed line after it; \d+ matches the time,
		// which changes from run to run.
		assertEquals("DEBUG CQN " + anonymized + " with 3 entries started", log.lines.get(0));
		assertTrue(log.lines.get(1).matches("DEBUG CQN \\Q" + anonymized + "\\E with 3 entries in \\d+ ms"), log.lines.get(1));
		assertTrue(log.lines.get(2).matches("DEBUG SQL \\[2 rows, \\d+ ms\\] >>DELETE FROM T<<"), log.lines.get(2));
		assertEquals("DEBUG SQL >>SELECT 1<< failed with exception gone", log.lines.get(3));

		ListLogger info = new ListLogger(Level.INFO);
		// The argument supplier throws if called, so the run passing shows it is never evaluated
		// at INFO.
		assertEquals(7, new CqnLogger(info, true).runTimed(() -> 7, "job {}", () -> {
			throw new AssertionError("argument computed with debug off");
		}));
		assertEquals(List.of(), info.lines);
	}
}
