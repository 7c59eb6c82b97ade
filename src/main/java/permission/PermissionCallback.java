package permission;

import java.util.List;

/**
 * Result of a PermissionRequest. With a partial grant both methods are called, onGranted first.
 */
public interface PermissionCallback {

    /**
     * allGranted holds the granted permissions; isAll is true when every requested one is granted.
     */
    void onGranted(List<String> allGranted, boolean isAll);

    /**
     * neverAsk is true when the system no longer shows the dialog for one of the denied
     * permissions, so only the settings screen can grant it.
     */
    void onDenied(List<String> deniedList, boolean neverAsk);
}
