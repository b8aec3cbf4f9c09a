package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.JSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * A step of a select's chain of transformations, applied to the rows of the previous step.
 */
public interface CqnTransformation extends JSONizable {

	/** The step that leaves its input unchanged. */
	CqnTransformation IDENTITY = () -> Kind.IDENTITY;

	enum Kind {
		IDENTITY, FILTER, SEARCH, AGGREGATE, COMPUTE, GROUPBY, ORDERBY, SKIP, TOP, CUSTOM, TOPLEVELS, ANCESTORS,
		DESCENDANTS
	}

	Kind kind();

	/**
	 * @param in the row type of the previous step
	 * @return the row type of this step's result, by default the input row type
	 */
	default CdsStructuredType rowType(CdsStructuredType in) {
		return in;
	}

	@Override
	default String toJson() {
		return Jsonizer.object("step", kind().name().toLowerCase()).toJson();
	}
}
