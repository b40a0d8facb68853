/*
 * Holds one permission name as a string constant under a nested class.
 */
package com.evnerel.dieselist;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "fr.evnerel.dieselist.permission.C2D_MESSAGE";

    }

}
