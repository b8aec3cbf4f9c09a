/*
 * Exposes an expression as its token list, with size giving the token count.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.CqnToken;

import java.util.List;

public interface Xpr {

 
	List<CqnToken> xpr();

	default int size() {
		return xpr().size();
	}
	
}
