/*
 * Holds the app-specific GCM permission name, which is the package name plus
 * ".permission.C2D_MESSAGE".
 */
package com.beldabex.mio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.beldabex.mio.permission.C2D_MESSAGE";
    }
}
