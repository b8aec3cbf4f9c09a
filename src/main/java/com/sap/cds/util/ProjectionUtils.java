package com.sap.cds.util;

import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsModel;

/**
 * Provides rewriting utilities for CQN queries with custom projections (* as, expand, following on, ...)
 */
@Deprecated
public class ProjectionUtils {

	/**
	 * Private so this holder of static helpers cannot be instantiated.
	 */
	private ProjectionUtils() {
		// util class
	}

	/**
	 * Resolves as much path expressions / * / expand as possible. In contrast to the other <code>resolve()</code>
	 * method this keeps resolving as long as the resolver can resolve further.
	 */
	@Deprecated
	public static <T extends CqnStatement> T resolveAll(T select, CdsModel model) {

		ProjectionResolver<T> resolver = ProjectionResolver.create(model, select, ProjectionResolver.ProjectionConfig.create());
		// The loop has no cap of its own, so it ends only once the resolver reports nothing left
		// to resolve.
		while (resolver.canResolve()) {
			resolver.resolve();
		}
		return resolver.getResolvedStatement();
	}

	/**
	 * Shortcut for <br>
	 * <code>ProjectionResolver.create(model, select, config).resolve().getResolvedStatement()</code>
	 * 
	 * @see ProjectionResolver#resolve()
	 * @see ProjectionResolver#getResolvedStatement()
	 */
	@Deprecated
	public static <T extends CqnStatement> T resolve(T select, CdsModel model) {
		// Runs a single resolve() pass; unlike resolveAll, anything still resolvable afterwards
		// stays unresolved.
		return ProjectionResolver.create(model, select, ProjectionResolver.ProjectionConfig.create()).resolve().getResolvedStatement();
	}

	/**
	 * Shortcut for <code>ProjectionResolver.changeRoot(select, newTarget)</code>
	 */
	@Deprecated
	public static <T extends CqnStatement> T changeRoot(T select, String newTarget) {
		return ProjectionResolver.changeRoot(select, newTarget);
	}

}
