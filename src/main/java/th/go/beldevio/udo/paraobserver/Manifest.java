/*
 * Declares an app-scoped permission name as a string constant.
 */
package th.go.beldevio.udo.paraobserver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="th.go.beldevio.udo.paraobserver.permission.C2D_MESSAGE";
    }
}
