/*
 * Produces a new version value: a random UUID string for UUID elements, or a fixed timestamp for
 * TIMESTAMP ones. Any other base type throws IllegalArgumentException.
 */
package com.sap.cds.util;

import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsType;

import java.time.Instant;
import java.util.UUID;
import java.util.function.Supplier;

public class VersionGenerator {
    private final CdsBaseType type;
    private final Instant now;

    private VersionGenerator(Supplier<Instant> timeSupplier, CdsBaseType type) {
        // The supplier is read once here, so every generateNext call on one instance returns the
        // same Instant.
        now = timeSupplier.get();
        this.type = type;
	}

    public static VersionGenerator create(Supplier<Instant> timeSupplier, CdsBaseType type) {
       return new VersionGenerator(timeSupplier, type);
    }

    public Object generateNext() {
       return switch (type) {
            case UUID -> UUID.randomUUID().toString();
            case TIMESTAMP -> now;
            default -> throw new IllegalArgumentException("Type %s is not allowed with %s".formatted(type.cdsName(), "@cds.java.version"));
        };
    }

    /**
     * True only for the listed integer base types of a simple type; any other type returns false.
     */
    public static boolean isIntegral(CdsElement vEl) {
        CdsType type = vEl.getType();
        if(type instanceof CdsSimpleType simple) {
            return switch (simple.getType()) {
                case INT16, INT32, INT64, INTEGER, INTEGER64, UINT8 -> true;
                default -> false;
            };
        }
        return false;
    }
}
