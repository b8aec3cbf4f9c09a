/*
 * Converts float vectors between float arrays, bracketed comma-separated strings and a
 * little-endian binary layout: a 4-byte int element count followed by 4 bytes per float. Null
 * input yields null, and so does an empty string.
 */
package com.sap.cds.impl.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.sap.cds.CdsDataStoreException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RealVectorUtils {

  public static byte[] toByteArray(float[] vector) {
    if (vector != null) {
      // The count prefix takes 4 bytes, so a 3-element vector needs 4 + 3 * 4 = 16 bytes.
      byte[] byteArray = new byte[4 + vector.length * 4];

      ByteBuffer buffer = byteBuffer(byteArray);
      buffer.putInt(vector.length);
      // The float view starts at the buffer's current position, which is 4 after putInt, so the
      // floats land after the count in the same byte order.
      buffer.asFloatBuffer().put(vector);

      return byteArray;
    }
    return null;
  }

  public static byte[] toByteArray(String vectorString) {
    if (!Strings.isNullOrEmpty(vectorString)) {
      // Only the outer brackets are stripped; each element is then parsed, and a non-numeric
      // element throws NumberFormatException.
      String[] vector = CharMatcher.anyOf("[]").trimFrom(vectorString).split(",");
      byte[] byteArray = new byte[4 + vector.length * 4];

      ByteBuffer buffer = byteBuffer(byteArray);
      buffer.putInt(vector.length);
      for(String flt: vector) {
        buffer.putFloat(Float.parseFloat(flt));
      }

      return byteArray;
    }
    return null;
  }

  public static float[] toFloatArray(byte[] vector) {
    if (vector != null) {
      if (vector.length < 4) {
        throw new CdsDataStoreException("Unsupported binary format for cds.Vector");
      }
      // The stored count is not read; the length comes from the remaining bytes, so 16 bytes give
      // 3 floats and 1 to 3 trailing bytes are ignored.
      float[] floats = new float[(vector.length - 4) / 4];

      byteBuffer(vector).position(4).asFloatBuffer().get(floats);

      return floats;
    }
    return null;
  }

  public static float[] toFloatArray(String vectorString) {
    if (!Strings.isNullOrEmpty(vectorString)) {
      String[] vector = CharMatcher.anyOf("[]").trimFrom(vectorString).split(",");
      float[] floats = new float[vector.length];

      for(int i = 0; i < vector.length; i++) {
        floats[i] = Float.parseFloat(vector[i]);
      }

      return floats;
    }
    return null;
  }

  private static ByteBuffer byteBuffer(byte[] vector) {
    return ByteBuffer.wrap(vector).order(ByteOrder.LITTLE_ENDIAN);
  }
}
