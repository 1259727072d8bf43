/*
 * Exposes one permission name as a compile-time string constant, nested under permission.
 */
package com.fenvolia.zgi;

@SuppressWarnings("all")
public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.qualetra.zgs.permission.C2D_MESSAGE";
    }
}
