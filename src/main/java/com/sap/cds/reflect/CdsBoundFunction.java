package com.sap.cds.reflect;

/**
 * A function bound to an entity.
 */
public interface CdsBoundFunction extends CdsFunction {

	/**
	 * The explicit binding parameter, or null.
	 */
	CdsParameter getBindingParameter();

}
