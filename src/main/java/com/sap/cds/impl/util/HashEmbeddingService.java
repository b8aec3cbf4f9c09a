package com.sap.cds.impl.util;

import com.google.common.annotations.Beta;

import java.util.Locale;

/**
 * Deterministic, non-semantic {@link EmbeddingService} based on character n-gram hashing.
 *
 * <p>Produces identical embeddings across different JVM implementations (HotSpot, OpenJ9, etc.)
 * for the same input text, enabling reproducible tests and benchmarks.
 *
 * <p><strong>NOT</strong> semantically meaningful — suitable only for tests, benchmarks, and
 * development. For production, use {@link OnnxEmbeddingModel} or an external service.
 */
@Beta
public class HashEmbeddingService implements EmbeddingService {

  private static final int DEFAULT_DIMENSIONS = 384;
  private static final int DEFAULT_NGRAM_SIZE = 3;

  private final int dimensions;
  private final int ngramSize;

  /**
   * Creates a hash embedding service with default dimension (384) and n-gram size (3).
   */
  public HashEmbeddingService() {
    this(DEFAULT_DIMENSIONS, DEFAULT_NGRAM_SIZE);
  }

  /**
   * @param dimensions the embedding vector dimensions
   * @param ngramSize the character n-gram size for hashing
   */
  public HashEmbeddingService(int dimensions, int ngramSize) {
    this.dimensions = dimensions;
    this.ngramSize = ngramSize;
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public float[] embed(String text, String textType) {
    if (text == null) {
      return null;
    }
    float[] vector = new float[dimensions];
    String lower = text.toLowerCase(Locale.ROOT);

    // Example: "Hello" with n-gram size 3 yields "hel", "ell" and "llo", and each adds ±1 to four
    // dimensions. Shorter text uses the character codes themselves as hashes, and empty text
    // projects nothing.
    if (lower.length() >= ngramSize) {
      // Project the hash of each character n-gram
      for (int i = 0; i <= lower.length() - ngramSize; i++) {
        int hash = ngramHash(lower, i, ngramSize);
        project(hash, vector);
      }
    } else {
      // Fewer characters than n-gram size — project individual characters
      for (int i = 0; i < lower.length(); i++) {
        project(lower.charAt(i), vector);
      }
    }

    // L2 normalization
    VectorFunctions.l2Normalize(vector);
    return vector;
  }

  private static int ngramHash(String s, int offset, int length) {
    // This is 32-bit FNV-1a. Multiplication wraps on overflow, so the result is the same on every
    // JVM.
    int hash = 0x811c9dc5; // FNV-1a offset basis
    for (int j = offset; j < offset + length; j++) {
      hash ^= s.charAt(j);
      hash *= 0x01000193; // FNV-1a prime
    }
    return hash;
  }

  private void project(int hash, float[] vector) {
    for (int d = 0; d < 4; d++) {
      int h = rehash(hash, d);
      // The % operator keeps the sign of h, so bucket lies in (-dimensions, dimensions) and
      // Math.abs always gives a valid index. dimensions must be positive.
      int bucket = h % dimensions;
      int dim = Math.abs(bucket);
      // Bit 16 of the mixed hash picks the sign, so colliding n-grams can cancel each other
      // instead of only accumulating.
      float value = ((h >>> 16) & 1) == 0 ? 1.0f : -1.0f;
      vector[dim] += value;
    }
  }

  private static int rehash(int value, int round) {
    // Each round derives a different hash from the same input, which spreads one n-gram over four
    // dimensions.
    int h = value ^ (round * 0x9e3779b9);
    h ^= h >>> 16;
    h *= 0x045d9f3b;
    h ^= h >>> 16;
    return h;
  }
}
