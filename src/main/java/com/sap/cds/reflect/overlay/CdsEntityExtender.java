package com.sap.cds.reflect.overlay;

import com.sap.cds.ql.cqn.CqnSelect;

/**
 * Extends an entity with elements, associations, compositions, annotations and a query.
 */
public interface CdsEntityExtender {

	CdsElementExtender addElement(String name);

	/**
	 * Extends an element that the entity declares.
	 */
	CdsElementExtender element(String name);

	CdsAssociationExtender addAssociation(String name);

	CdsAssociationExtender addComposition(String name);

	CdsEntityExtender addAnnotation(String key, Object value);

	CdsEntityExtender query(CqnSelect query);

	CdsModelExtender and();

}
