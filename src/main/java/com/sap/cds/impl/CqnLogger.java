/*
 * Wraps an SLF4J logger to log query statements and SQL, timing work in wall-clock milliseconds at
 * debug level. Statements are written as JSON and anonymized unless the configuration property
 * cds.ql.logging.log-values is true. When debug is disabled, runTimed and sql just run the job and
 * build no arguments or messages. Job and Jdbc are the callbacks that get timed, and Result
 * carries a job's return value and elapsed time from time() back to the logging methods.
 */
package com.sap.cds.impl;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.util.CqnStatementUtils;

import java.sql.SQLException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class CqnLogger {

	private final Logger logger;
	private final boolean anonymizeStatements;

	public CqnLogger(Logger logger, DataStoreConfiguration config) {
		// The property defaults to false, so statements are anonymized unless value logging is
		// switched on explicitly.
		this(logger, !config.getProperty("cds.ql.logging.log-values", false));
	}

	public CqnLogger(Logger logger, boolean anonymizeStatements) {
		this.logger = logger;
		this.anonymizeStatements = anonymizeStatements;
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String message, Object... args) {
		logWithSafeArgs(logger::isDebugEnabled, logger::debug, message, args);
	}

	public void trace(String message, Object... args) {
		logWithSafeArgs(logger::isTraceEnabled, logger::trace, message, args);
	}

	/**
	 * Does nothing while the level is disabled. Otherwise it replaces only CqnStatement arguments
	 * with their JSON form and passes every other argument through unchanged.
	 */
	private void logWithSafeArgs(BooleanSupplier enabled, BiConsumer<String, Object[]> logMethod, String message, Object... args) {
		if (enabled.getAsBoolean()) {
			Object[] safeArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				Object obj = args[i];
				if (obj instanceof CqnStatement stmt) {
					safeArgs[i] = safeToJson(stmt);
				} else {
					safeArgs[i] = obj;
				}
			}
			logMethod.accept(message, safeArgs);
		}
	}

	@SafeVarargs
	public final <T> T runTimed(Job<T> job, String format, Supplier<Object>... argSuppliers) {
		if (!isDebugEnabled()) {
			return job.run();
		}

		int n = argSuppliers.length;

		Object[] args = new Object[n];
		Object[] argsMs = new Object[n + 1];

		for (int i = 0; i < n; i++) {
			Object arg = argSuppliers[i].get();
			args[i] = arg;
			argsMs[i] = arg;
		}

		logger.debug(format + " started", args);

		// If the job throws, no completion line is logged and the exception propagates.
		Result<T> r = time(job);

		argsMs[n] = r.ms;

		logger.debug(format + " in {} ms", argsMs);

		return r.result;
	}

	public <T> T runTimedCqn(Job<T> job, CqnStatement statement) {
		return runTimed(job, "CQN {}", () -> safeToJson(statement));
	}

	public <T> T runTimedCqn(Job<T> job, CqnStatement statement, Supplier<Object> size) {
		return runTimed(job, "CQN {} with {} entries", () -> safeToJson(statement), size);
	}

	@VisibleForTesting
	String safeToJson(CqnStatement statement) {
		try {
			if (anonymizeStatements) {
				statement = CqnStatementUtils.anonymizeStatement(statement);
			}
			return statement.toJson();
		} catch (RuntimeException ex) {
			logger.error("cannot serialize CQN statement");
			return "Unserializable CQN";
		}
	}

	public <T> T sql(Jdbc<T> job, String sql, Function<T, Object> rc) throws SQLException {
		if (!isDebugEnabled()) {
			return job.run();
		}

		try {
			final Result<T> r = time(job);

			// rc derives the row count from the result, for example "SQL [3 rows, 12 ms] >>select
			// ...<<".
			logger.debug("SQL [{} rows, {} ms] >>{}<<", rc.apply(r.result), r.ms, sql);

			return r.result;
		} catch (RuntimeException | SQLException e) {
			// The failure is logged at debug level and the same exception is rethrown unchanged.
			logger.debug("SQL >>{}<< failed with exception {}", sql, e.getMessage());
			throw e;
		}
	}

	private static <T> Result<T> time(Job<T> job) {
		long start = System.currentTimeMillis();

		T result = job.run();

		long ms = System.currentTimeMillis() - start;

		return new Result<>(result, ms);
	}

	/**
	 * Same timing as the Job overload, but it lets the SQLException from the job propagate.
	 */
	private static <T> Result<T> time(Jdbc<T> job) throws SQLException {
		long start = System.currentTimeMillis();

		T result = job.run();

		long ms = System.currentTimeMillis() - start;

		return new Result<>(result, ms);
	}

	private static class Result<T> {
		private T result;
		private long ms;

		public Result(T result, long ms) {
			this.result = result;
			this.ms = ms;
		}
	}

	public static interface Job<R> {
		public R run();
	}

	public static interface Jdbc<R> {
		public R run() throws SQLException;
	}
}
