/*
 * Rejects any compiler major version other than 5 or 6 by throwing CdsException from the
 * constructor.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsException;

public class RuntimeCompatibilityMode {

	public RuntimeCompatibilityMode(int majorVersion) {
		// accept cds compiler 5 or 6
		if (majorVersion >= 5 && majorVersion <= 6) {
			return;
		}
		throw new CdsException("CDS Compiler version %s is not supported by CAP Java 4. Please use cds-dk 9 w/ cds-compiler 6".formatted(majorVersion));
	}
}
