package com.sap.cds.reflect.overlay;

import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * Sets the target, cardinality and on-condition of a new association or composition.
 */
public interface CdsAssociationExtender {

	CdsAssociationExtender toOne(String qualifiedName);

	CdsAssociationExtender toMany(String qualifiedName);

	CdsAssociationExtender on(CqnPredicate onCondition);

	CdsAssociationExtender addAnnotation(String key, Object value);

	CdsEntityExtender and();

}
