package permission;

/**
 * Options of a PermissionRequest.
 */
public class PermissionOptions {

    /**
     * How the request is made. STANDARD asks through the system permission dialog.
     */
    public enum Mode {
        STANDARD
    }
}
