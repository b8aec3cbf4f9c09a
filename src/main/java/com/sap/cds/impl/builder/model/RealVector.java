package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.util.RealVectorUtils;

import java.util.Arrays;

/**
 * A vector of real numbers. Its string form, such as "[1.0, 2.5]", is the text of a vector
 * literal.
 */
public final class RealVector {

	private final float[] vector;

	private RealVector(float[] vector) {
		this.vector = vector;
	}

	/**
	 * Accepts a RealVector, a float array, the binary form of a vector or its text.
	 */
	public static RealVector vector(Object vector) {
		if (vector instanceof RealVector v) {
			return v;
		}
		if (vector instanceof float[] floats) {
			return new RealVector(floats.clone());
		}
		if (vector instanceof byte[] bytes) {
			return new RealVector(RealVectorUtils.toFloatArray(bytes));
		}
		if (vector instanceof String text) {
			return new RealVector(RealVectorUtils.toFloatArray(text));
		}
		throw new IllegalArgumentException("Unsupported vector: " + vector);
	}

	@Override
	public String toString() {
		return Arrays.toString(vector);
	}
}
