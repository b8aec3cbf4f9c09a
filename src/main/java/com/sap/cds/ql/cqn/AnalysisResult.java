package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsEntity;

import java.util.Map;

/**
 * The result of a {@link CqnAnalyzer} run: the resolved path of a statement or reference with the
 * entities and values at its root and its target. Values of the target include those fixed by the
 * statement's where clause.
 */
public interface AnalysisResult extends Path {

	CdsEntity rootEntity();

	Map<String, Object> rootKeys();

	CdsEntity targetEntity();

	Map<String, Object> targetKeys();

	Map<String, Object> targetKeyValues();

	Map<String, Object> targetValues();
}
