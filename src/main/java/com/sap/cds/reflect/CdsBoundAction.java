package com.sap.cds.reflect;

/**
 * An action bound to an entity.
 */
public interface CdsBoundAction extends CdsAction {

	/**
	 * The explicit binding parameter, or null.
	 */
	CdsParameter getBindingParameter();

}
