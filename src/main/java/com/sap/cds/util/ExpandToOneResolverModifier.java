/*
 * Turns the items of a to-one expand into flat select list values whose aliases carry the dotted
 * expand path. When a selected ref is one of the key names, it sets the shared containsKey flag.
 * Nested expands also get a dotted alias, and those following to-one paths from the target are
 * flattened again by a fresh resolver.
 */
package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class ExpandToOneResolverModifier implements Modifier {

	final String refPath;
	/**
	 * Shared with the caller; set once a plain ref to one of keyNames is seen and never reset
	 * here.
	 */
	final AtomicBoolean containsKey;
	final Set keyNames;
	final String expandAlias;
	final CqnStructuredTypeRef ref;
	final CdsStructuredType target;
	final CqnStatementUtils.ExpandToOneResolver resolver;

	ExpandToOneResolverModifier(CqnStatementUtils.ExpandToOneResolver resolver, String refPath,
			AtomicBoolean containsKey, Set keyNames, String expandAlias, CqnStructuredTypeRef ref,
			CdsStructuredType target) {
		this.resolver = resolver;
		this.refPath = refPath;
		this.containsKey = containsKey;
		this.keyNames = keyNames;
		this.expandAlias = expandAlias;
		this.ref = ref;
		this.target = target;
	}

	@Override
	public CqnSelectListValue selectListValue(Value<?> value, String alias) {
		if (value.isExpression()) {
			// Each element ref inside an expression gets the segments of the prefixed refPath put
			// in front, so it addresses the expanded association from the outer query.
			value = ExpressionVisitor.copy(value, new Modifier() {
				@Override
				public CqnValue ref(CqnElementRef elemRef) {
					List<CqnReference.Segment> segments = new ArrayList<>(elemRef.segments());
					segments.addAll(0, CQL.get(prefix(refPath)).segments());
					return CQL.get(segments);
				}
			});
		} else if (!containsKey.get() && value.isRef() && keyNames.contains(value.asRef().lastSegment())) {
			containsKey.set(true);
		}
		// Example: resolver prefix p, no expand alias, ref ending in author, value ref name
		// without alias gives the alias p.author.name.
		String expandName = expandAlias != null ? expandAlias : ref.lastSegment();
		String elementName = alias != null ? alias : value.asRef().lastSegment();
		return value.as(prefix(expandName) + "." + elementName);
	}

	final String prefix(String name) {
		// Joins with a dot; a null resolver prefix leaves the name unchanged.
		return resolver.prefix != null ? resolver.prefix + "." + name : name;
	}

	@Override
	public CqnSelectListItem expand(CqnExpand expand) {
		CqnStructuredTypeRef expRef = expand.ref();
		String alias = prefix(refPath) + "." + expand.alias().orElse(expRef.lastSegment());
		// Rebuilds the nested expand under the dotted alias, keeping its items, order, limit,
		// offset and inline count.
		expand = CQL.to(expand.ref().segments()).as(alias).expand(expand.items()).orderBy(expand.orderBy())
				.limit(expand.top(), expand.skip()).inlineCount(expand.hasInlineCount());

		// Change to "to-many" expand only for direct to-one paths
		if (CqnStatementUtils.isToOnePath(target, expRef.segments())) {
			// No prefix is passed because the alias already carries the full path; assocsInStar is
			// handed on.
			return new CqnStatementUtils.ExpandToOneResolver(target, null, resolver.assocsInStar).expand(expand);
		} else {
			// Already "to-many" expand must not be changed
			return expand;
		}
	}
}
