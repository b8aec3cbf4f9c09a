/*
 * Keeps one static registry of issue collectors, one per class name, and all of them add to a
 * single shared, insertion-ordered set of issues. A collector formats the message, tags it with a
 * type and the reporting class name, and adds it; the static methods read, filter or clear that
 * same set. Unrecognized issues are kept only while the static flag is on, and the flag is read at
 * report time.
 */
package com.sap.cds.reflect.impl.reader.issuecollector;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class IssueCollectorFactory {

	private static final Map<String, IssueCollector> collectors = Maps.newHashMap();
	private static final Set<Issue> issues = Sets.newLinkedHashSet();
	private static boolean logUnrecognized = false;

	private IssueCollectorFactory() {
		// don't instantiate
	}

	/**
	 * Creates a collector on first request and caches it, so later calls for the same class return
	 * that same instance; the cache is never cleared.
	 */
	public static IssueCollector getIssueCollector(Class<?> clazz) {
		String className = clazz.getName();
		IssueCollector collector = collectors.get(className);
		if (collector == null) {
			collector = new IssueCollectorImpl(className);
			collectors.put(clazz.getName(), collector);
		}
		return collector;
	}

	/**
	 * Get an unmodifiable view of all the issues added up to now.
	 *
	 * @return a {@link Collection} of {@link Issue}s. Empty if there's no current issue.
	 */
	public static Collection<Issue> getIssues() {
		return Collections.unmodifiableCollection(issues);
	}

	public static Stream<Issue> filterIssues(IssueType type) {
		// Uses ==, so passing null matches only issues whose type is null.
		return issues.stream().filter(i -> type == i.getType());
	}

	public static boolean hasIssues(IssueType type) {
		return filterIssues(type).findAny().isPresent();
	}

	public static void clearIssues() {
		// Empties the set shared by every collector; the registered collectors stay cached and
		// keep adding to it.
		issues.clear();
	}

	public static void enableUnrecognizedLogging() {
		logUnrecognized = true;
	}

	public static void disableUnrecognizedLogging() {
		logUnrecognized = false;
	}

	private static class IssueCollectorImpl implements IssueCollector {
		private final String reporter;

		IssueCollectorImpl(String reporter) {
			this.reporter = reporter;
		}

		@Override
		public void critical(String path, String format, Object... args) {
			addIssue(IssueType.CRITICAL, path, format, args);
		}

		@Override
		public void error(String path, String format, Object... args) {
			addIssue(IssueType.ERROR, path, format, args);
		}

		@Override
		public void unrecognized(String path, String format, Object... args) {
			// The flag is checked on each call, so toggling it affects only issues reported
			// afterwards, not ones already stored.
			if (logUnrecognized) {
				addIssue(IssueType.UNRECOGNIZED, path, format, args);
			}
		}

		@Override
		public void unsupported(String path, String format, Object... args) {
			addIssue(IssueType.UNSUPPORTED, path, format, args);
		}

		private void addIssue(IssueType type, String path, String format, Object... args) {
			// A null format becomes "", and String.formatted follows String.format rules. For
			// example, "%s at %d" with ("x", 3) gives "x at 3"; too few args throw, and extra args
			// are ignored.
			String msg = Strings.nullToEmpty(format).formatted(args);
			issues.add(Issue.create(type, path, msg, reporter));
		}

		@Override
		public void warning(String path, String format, Object... args) {
			addIssue(IssueType.WARNING, path, format, args);
		}
	}
}
