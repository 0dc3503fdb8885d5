/*
 * Defines the app's custom C2D_MESSAGE permission string by joining a prefix and a name.
 */
package jp.co.milarix.jsphoto;

public final class Manifest {

    public static final class permission {

        private static final String PREFIX = "jp.co.milarix.jsphoto.permission.";

        public static final String C2D_MESSAGE = PREFIX + "C2D_MESSAGE";

    }

}
