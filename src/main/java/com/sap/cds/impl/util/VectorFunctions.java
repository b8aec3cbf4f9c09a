package com.sap.cds.impl.util;

/**
 * Functions on real vectors.
 */
public final class VectorFunctions {

	private VectorFunctions() {
	}

	/**
	 * Scales the vector in place to Euclidean length 1. A zero vector stays unchanged.
	 *
	 * @param vector the vector to normalize
	 */
	public static void l2Normalize(float[] vector) {
		double sum = 0;
		for (float v : vector) {
			sum += (double) v * v;
		}
		if (sum > 0) {
			double norm = Math.sqrt(sum);
			for (int i = 0; i < vector.length; i++) {
				vector[i] = (float) (vector[i] / norm);
			}
		}
	}
}
