// Stand-in for the update library's UpdateFlags: the version codes that the update checks compare.
package update;

public class UpdateFlags {

    /** Installed version code. */
    public static int localVersionCode;
    /** Version code offered by the server. */
    public static int serverVersionCode;
}
