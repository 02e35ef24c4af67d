// Stand-in for the update library's UpdateFlags: the version codes that the update checks compare.
package update;

public class UpdateFlags {

    /** Installed version code (SplashActivity). */
    public static int localVersionCode;
    /** Version code offered by the server (SplashActivity). */
    public static int serverVersionCode;
    /** Installed version code (MeActivity). */
    public static int flagOne;
    /** Version code offered by the server (MeActivity). */
    public static int flagTwo;
}
