package com.renravel.snowreport;

/**
 * Permission names used for push messaging
 */
public final class Manifest {
    /**
     * The nested class and constant name match the Android Manifest.permission naming style.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.renravel.snowreport.permission.C2D_MESSAGE";
    }
}
