/*
 * Builds a hierarchy step that limits the result to a number of top levels, with optional
 * expansion depths per node keyed by node id. It reuses the qualifier kept by the base class.
 * toJson writes the qualifier and levels, and adds an expands array only when the map is
 * non-empty.
 */
package com.sap.cds.ql.impl.transformations;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.transformation.CqnTopLevelsTransformation;

import java.util.Collections;
import java.util.Map;

public class TopLevelsTrafo extends AbstractHierarchyTrafo<TopLevelsTrafo> implements CqnTopLevelsTransformation {

	private final long levels;
	private final Map<Object, Long> expands;

	private TopLevelsTrafo(String hierarchyQualifier, long levels, Map<Object, Long> expands) {
		super(hierarchyQualifier);
		this.levels = levels;
		this.expands = expands;
	}

	public static TopLevelsTrafo topLevels(String hierarchyQualifier, long levels) {
		// An empty map means no per-node expansion, so toJson leaves out expands.
		return topLevels(hierarchyQualifier, levels, Collections.emptyMap());
	}

	public static TopLevelsTrafo topLevels(String hierarchyQualifier, long levels, Map<Object, Long> expands) {
		return new TopLevelsTrafo(hierarchyQualifier, levels, expands);
	}

	@Override
	public long levels() {
		return this.levels;
	}

	@Override
	public Map<Object, Long> expandLevels() {
		return this.expands;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		cqn.put("qualifier", hierarchyQualifier);
		cqn.put("levels", levels);
		if(!expands.isEmpty()) {
			ArrayNode exp = cqn.array("expands");
			// Each map entry becomes one object with nodeId and levels, in the map's iteration
			// order; an entry mapping node 42 to 2 gives nodeId 42 with levels 2.
			expands.forEach((nodeId,nodeLevels) -> exp.addPOJO(Jsonizer.object("nodeId", nodeId).put("levels", nodeLevels)));
		}
		return cqn.toJson();
	}
}
