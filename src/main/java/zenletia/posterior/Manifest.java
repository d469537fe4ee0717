/*
 * Holds the app's messaging permission name as a constant.
 */
package zenletia.posterior;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "zenletia.posterior.permission.C2D_MESSAGE";
    }
}
