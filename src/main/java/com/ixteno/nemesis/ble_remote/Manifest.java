/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.ixteno.nemesis.ble_remote;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixteno.nemesis.ble_remote.permission.C2D_MESSAGE";
    }
}
