package com.sap.cds.impl.util;

import com.google.common.annotations.Beta;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registry for {@link EmbeddingService} instances.
 *
 * <p>Allows registration of multiple embedding models identified by version strings, with a default model
 * used when no specific version is requested.
 *
 * <p>The registry is automatically populated with an {@link OnnxEmbeddingModel} instance at class
 * initialization if {@code langchain4j-embeddings} is available on the classpath, otherwise falls back
 * to {@link HashEmbeddingService}. Use {@link #set(String)} to change the default model or
 * {@link #register(String, EmbeddingService)} to add custom implementations.
 */
@Beta
public final class EmbeddingServiceRegistry {

  /**
   * Key under which the static block registers its service. It is also the initial default id, so
   * getDefault works before set is called.
   */
  private static final String DEFAULT = "DEFAULT";

  private static final ConcurrentMap<String, EmbeddingService> embeddingServices = new ConcurrentHashMap<>();
  private static final AtomicReference<String> defaultId = new AtomicReference<>(DEFAULT);

  static {
    // Register the default embedding service (ONNX via langchain4j if available, otherwise hash-based)
    EmbeddingService service = OnnxEmbeddingModel.tryLoadLangchain4jModel();
    if (service == null) {
      service = new HashEmbeddingService();
    }
    // Runs once, when the class is loaded. An exception thrown by tryLoadLangchain4jModel surfaces
    // as ExceptionInInitializerError.
    embeddingServices.put(DEFAULT, service);
  }


  private EmbeddingServiceRegistry() {
    // prevent instantiation
  }

  /**
   * Registers an embedding service with the given model version ID.
   *
   * @param id the model version identifier (e.g., "text-embedding-3-large")
   * @param service the embedding service instance
   */
  public static void register(String id, EmbeddingService service) {
    // Replaces any service already registered under the id. ConcurrentHashMap rejects a null id or
    // service with NullPointerException.
    embeddingServices.put(id, service);
  }

  /**
   * Sets the default embedding service by ID.
   *
   * @param modelVersion the model version identifier to use as default
   */
  public static void set(String modelVersion) {
    // The id is not checked against the map. If nothing is registered under it, getDefault returns
    // null.
    defaultId.set(modelVersion);
  }

  /**
   * Returns whether the registry has any registered embedding services.
   *
   * @return {@code true} if at least one embedding service is registered
   */
  public static boolean isActive() {
    // Always true once the class is initialized, because the static block registers DEFAULT and no
    // code removes entries.
    return !embeddingServices.isEmpty();
  }

  /**
   * Returns the embedding service for the given model version.
   *
   * <p>If the requested model version is not registered, returns the default model instead.
   *
   * @param modelVersion the model version identifier
   * @return the embedding service instance
   */
  public static EmbeddingService get(String modelVersion) {
    // A null modelVersion makes ConcurrentHashMap.get throw NullPointerException instead of
    // falling back to the default.
    return Optional.ofNullable(embeddingServices.get(modelVersion)).orElseGet(EmbeddingServiceRegistry::getDefault);
  }

  /**
   * Returns the default embedding service.
   *
   * @return the default embedding service instance
   */
  public static EmbeddingService getDefault() {
    return embeddingServices.get(defaultId.get());
  }

}
