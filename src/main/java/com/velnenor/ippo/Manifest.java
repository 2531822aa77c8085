package com.velnenor.ippo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velnenor.ippo.permission.C2D_MESSAGE";
    }
}
