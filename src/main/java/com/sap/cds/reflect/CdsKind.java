package com.sap.cds.reflect;

/**
 * The kinds of definitions in a model.
 */
public enum CdsKind {
	ENTITY, TYPE, ASPECT, SERVICE, ACTION, FUNCTION, EVENT
}
