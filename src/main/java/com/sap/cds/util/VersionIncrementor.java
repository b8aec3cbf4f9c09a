/*
 * Computes the next value of an integral version element by adding one to the old numeric value.
 * The sum is returned as the Java number type that matches the CDS base type.
 */
package com.sap.cds.util;

import com.sap.cds.reflect.CdsBaseType;

public class VersionIncrementor {
    private final CdsBaseType type;

    private VersionIncrementor(CdsBaseType type) {
        this.type = type;
    }

    public static VersionIncrementor create(CdsBaseType type) {
       return new VersionIncrementor(type);
    }

    public Number next(Object oldValue) {
        if( oldValue instanceof Number n ) {
          return switch(type) {
                // UINT8 and INT16 both yield a short, so 41 becomes (short) 42. A null or
                // non-numeric old value is rejected below.
                case UINT8, INT16 -> (short) (n.shortValue() + 1);
                case INTEGER, INT32 -> n.intValue() + 1;
                case INTEGER64, INT64 -> n.longValue() + 1L;
                default -> throw new IllegalArgumentException("Type %s is not allowed with %s".formatted(type.cdsName(), "@cds.java.version"));
            };
        } else {
            if(oldValue == null) {
                throw new IllegalArgumentException("Null cannot be incremented.");
            } else {
                throw new IllegalArgumentException("Java type %s is not allowed with %s".formatted(oldValue.getClass().getName(), "@cds.java.version"));
            }
        }
    }
}
