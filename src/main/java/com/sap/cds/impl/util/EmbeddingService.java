package com.sap.cds.impl.util;

import com.google.common.annotations.Beta;

/**
 * Service interface for generating vector embeddings from text.
 */
@Beta
public interface EmbeddingService {

  /**
   * Returns whether this service is available and ready to generate embeddings.
   *
   * @return {@code true} if the service can generate embeddings
   */
  boolean isAvailable();

  /**
   * Generates a vector embedding for the given text.
   *
   * @param text the text to embed
   * @param textType the type of text
   * @return the embedding vector
   */
  float[] embed(String text, String textType);
}
