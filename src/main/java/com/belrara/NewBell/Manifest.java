/*
 * Holds the app's custom permission names as string constants for code that refers to them.
 */
package com.belrara.NewBell;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.belrara.NewBell.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.belrara.NewBell.permission.MAPS_RECEIVE";
    }
}
