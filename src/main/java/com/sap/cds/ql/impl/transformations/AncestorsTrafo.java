/*
 * Builds the ancestors hierarchy step. The factories start it with distance 0, keep-start false
 * and no filter, and the inherited fluent setters change these values. toJson writes the
 * lower-cased kind name as the step and then the shared fields from appendJson.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.transformation.CqnAncestorsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;

public class AncestorsTrafo extends AbstractHierarchySubsetTrafo<AncestorsTrafo>
		implements CqnAncestorsTransformation {

	private AncestorsTrafo(String hierarchyQualifier, int distanceFromStart, boolean keepStart, CqnTransformation filter) {
		super(hierarchyQualifier, distanceFromStart, keepStart, filter);
	}

	public static AncestorsTrafo ancestors(String hierarchyQualifier) {
		return new AncestorsTrafo(hierarchyQualifier, 0, false, null);
	}

	public static AncestorsTrafo ancestors(CqnStructuredTypeRef hierarchyReference, String hierarchyQualifier,
			CqnElementRef nodeProperty) {
		// hierarchy(...) returns this same instance typed as AncestorsTrafo, so no second object
		// is created.
		return new AncestorsTrafo(hierarchyQualifier, 0, false, null).hierarchy(hierarchyReference, nodeProperty);
	}


	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		appendJson(cqn);
		return cqn.toJson();
	}
}
