/*
 * Holds custom messaging permission names as constants, so code can refer to them without
 * repeating string literals.
 */
package com.cybetec;

/**
 * Wrapper class for AndroidManifest.xml
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="kikar.hashabat.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="kikar.hashabat.permission.RECEIVE_ADM_MESSAGE";
    }
}
