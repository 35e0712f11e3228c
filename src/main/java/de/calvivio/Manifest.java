/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package de.calvivio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.calvivio.permission.C2D_MESSAGE";
    }
}
