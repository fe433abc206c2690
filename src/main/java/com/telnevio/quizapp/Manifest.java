/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package com.telnevio.quizapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.telnevio.quizapp.permission.C2D_MESSAGE";
    }
}
