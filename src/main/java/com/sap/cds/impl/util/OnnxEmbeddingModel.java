package com.sap.cds.impl.util;

import com.google.common.annotations.Beta;
import com.sap.cds.CdsDataStoreException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Local embedding model using ONNX (Open Neural Network Exchange) format.
 *
 * <p>This wrapper provides a bridge with <a href="https://docs.langchain4j.dev/category/embedding-models">LangChain4J's embedding models</a>, <br>
 * in particular <code>langchain4j-embeddings</code> artifact which specifically provides
 * {@code OnnxEmbeddingModel} and {@code OnnxScoringModel}.
 *
 * <p>Uses reflection to load ONNX embedding model, allowing the service to work
 * without a compile-time dependency on the artifact.
 *
 * <p>Typical usage would be:
 * <pre>{@code
 * EmbeddingService embeddingService = OnnxEmbeddingModel.tryLoadLangchain4jModel();
 * }</pre>
 */
@Beta
public class OnnxEmbeddingModel implements EmbeddingService {

  private static final String MODEL_FACTORY_CLASS = "dev.langchain4j.spi.model.embedding.EmbeddingModelFactory";
  private static final String ONNX_MODEL_CLASS = "dev.langchain4j.model.embedding.onnx.OnnxEmbeddingModel";
  private static final String POOLING_MODE_CLASS = "dev.langchain4j.model.embedding.onnx.PoolingMode";

  private final Object model;

  /**
   * Creates a new local embedding model from the given paths.
   *
   * @param pathToModel path to the ONNX model file ({@code .onnx})
   * @param pathToTokenizer path to the tokenizer file (directory or {@code .json})
   * @param poolingMode pooling strategy ("MEAN", "CLS", "LAST_TOKEN")
   * @return an embedding service wrapping the ONNX model
   * @throws IllegalStateException if the ONNX classes are not available on the classpath
   */
  public static EmbeddingService create(String pathToModel, String pathToTokenizer, String poolingMode) {
    return new OnnxEmbeddingModel(createOnnxModel(pathToModel, pathToTokenizer, poolingMode));
  }

  /**
   * Attempts to load an embedding model using langchain4j's SPI discovery.
   *
   * <p>Discovers {@code EmbeddingModelFactory} implementations via {@link ServiceLoader}.
   * If a factory is found, creates the model via its {@code create()} method.
   *
   * @return the embedding service, or {@code null} if no factory is found or the classes are not available
   */
  public static EmbeddingService tryLoadLangchain4jModel() {
    // When the factory interface is not on the classpath the result is null, and the registry
    // falls back to hashing.
    Object factory = discoverModelFactory();
    if (factory != null) {
      try {
        // Assume the factory implements create() so we can call it via reflection to avoid needing additional dependencies
        Method createMethod = factory.getClass().getMethod("create");
        Object langchain4jModel = createMethod.invoke(factory);
        return new OnnxEmbeddingModel(langchain4jModel);
      } catch (ReflectiveOperationException e) {
        throw new CdsDataStoreException(
            "VECTOR_EMBEDDING: Failed to instantiate local embedding model from factory " + factory.getClass().getName(), e);
      }
    }
    return null;
  }

  private OnnxEmbeddingModel(Object model) {
    this.model = model;
  }

  @Override
  public boolean isAvailable() {
    try {
      // Passing false locates the class without initializing it. Only the classpath is checked,
      // not the wrapped model.
      Class.forName(ONNX_MODEL_CLASS, false, OnnxEmbeddingModel.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  private static Object discoverModelFactory() {
    try {
      // Class.forName resolves through this class's loader, while ServiceLoader.load searches the
      // thread context class loader.
      Class<?> factoryClass = Class.forName(MODEL_FACTORY_CLASS);
      ServiceLoader<?> loader = ServiceLoader.load(factoryClass);
      Iterator<?> it = loader.iterator();
      // Only the first factory is used. When there are several, ServiceLoader iteration order
      // decides which one that is.
      if (!it.hasNext()) {
        return null;
      }
      return it.next();
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  private static Object createOnnxModel(String pathToModel, String pathToTokenizer, String poolingMode) {
    try {
      Class<?> poolingModeClass = Class.forName(POOLING_MODE_CLASS);
      // An unknown or null pooling mode fails inside valueOf. It arrives wrapped in
      // InvocationTargetException and so also ends as IllegalStateException.
      Object modeEnum = poolingModeClass.getMethod("valueOf", String.class).invoke(null, poolingMode);
      Class<?> onnxClass = Class.forName(ONNX_MODEL_CLASS);
      Constructor<?> constructor = onnxClass.getConstructor(String.class, String.class, poolingModeClass);
      return constructor.newInstance(pathToModel, pathToTokenizer, modeEnum);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(
          "VECTOR_EMBEDDING: Failed to instantiate ONNX embedding model. Ensure dev.langchain4j:langchain4j-embeddings is on the classpath.", e);
    }
  }

  @Override
  public float[] embed(String text, String textType) {
    // Null text returns null without calling the model.
    if (text == null)
      return null;
    try {
      // The methods are looked up on every call. Exceptions thrown by the model itself arrive as
      // InvocationTargetException and are rethrown as IllegalStateException.
      Method embedMethod = model.getClass().getMethod("embed", String.class);
      Object response = embedMethod.invoke(model, text);
      Method contentMethod = response.getClass().getMethod("content");
      Object embedding = contentMethod.invoke(response);
      Method vectorMethod = embedding.getClass().getMethod("vector");
      return (float[]) vectorMethod.invoke(embedding);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("VECTOR_EMBEDDING: failed to compute embedding", e);
    }
  }

}
