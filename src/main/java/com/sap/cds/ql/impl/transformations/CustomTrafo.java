/*
 * Holds a named step with arbitrary token parameters and writes both, as name and parameters, in
 * its JSON form.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.transformation.CqnCustomTransformation;

import java.util.Map;

public class CustomTrafo implements CqnCustomTransformation{
    private final String name;
    private final Map<String,CqnToken> parameters;
    private CustomTrafo(String name, Map<String,CqnToken> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

	/**
	 * The map is stored as passed, not copied, so later changes to it show up in parameters() and
	 * toJson.
	 */
	public static CustomTrafo custom(String name,Map<String,CqnToken> parameters) {
		return new CustomTrafo(name, parameters);
	}

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public Map<String, CqnToken> parameters() {
        return this.parameters;
    }

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		cqn.put("name", name);
		cqn.put("parameters", parameters);
		return cqn.toJson();
	}

}
