/*
 * Holds the app's custom permission name as a string constant, inside the nested permission class.
 */
package com.renbetra.rainbowtail;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission required to use C2DM.
         */
        public static final String C2D_MESSAGE = "com.renbetra.rainbowtail.permission.C2D_MESSAGE";
    }
}
