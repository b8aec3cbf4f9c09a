/*
 * Builds the descendants hierarchy step. The factories start it with distance 0, keep-start false
 * and no filter, and the inherited fluent setters adjust these. toJson writes the lower-cased kind
 * name as the step, followed by the shared subset fields from appendJson.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.transformation.CqnDescendantsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;

public class DescendantsTrafo extends AbstractHierarchySubsetTrafo<DescendantsTrafo>
		implements CqnDescendantsTransformation {

	private DescendantsTrafo(String hierarchyQualifier, int distanceFromStart, boolean keepStart, CqnTransformation filter) {
		super(hierarchyQualifier, distanceFromStart, keepStart, filter);
	}

	public static DescendantsTrafo descendants(String hierarchyQualifier) {
		return new DescendantsTrafo(hierarchyQualifier, 0, false, null);
	}

	public static DescendantsTrafo descendants(CqnStructuredTypeRef hierarchyReference, String hierarchyQualifier,
			CqnElementRef nodeProperty) {
		// hierarchy(...) returns this same instance typed as DescendantsTrafo, so the chained call
		// needs no cast.
		return new DescendantsTrafo(hierarchyQualifier, 0, false, null).hierarchy(hierarchyReference, nodeProperty);
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		appendJson(cqn);
		return cqn.toJson();
	}
}
