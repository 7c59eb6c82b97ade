package permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and reports the result to a PermissionCallback. Permissions that
 * are already held are reported at once; otherwise a headless fragment asks for the missing ones
 * and receives the result, so the activity need not forward onRequestPermissionsResult.
 */
public class PermissionRequest {

    private static final String FRAGMENT_TAG = "permission.PermissionRequest";

    private final Activity activity;
    private final List<String> permissions = new ArrayList<String>();

    private PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest permission(String permission) {
        if (!permissions.contains(permission)) permissions.add(permission);
        return this;
    }

    /**
     * STANDARD, the only mode, asks through the system dialog.
     */
    public PermissionRequest mode(PermissionOptions.Mode mode) {
        return this;
    }

    public void request(PermissionCallback callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(new ArrayList<String>(permissions), true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.missing = missing;
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Opens the app's details page in the system settings, where the denied permissions can be
     * granted. Works from any Context, as the page starts in a new task.
     */
    public static void openSettings(Context context, List<String> deniedList) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Asks for the missing permissions once, reports the result and removes itself. A copy that
     * the system restores without a callback only removes itself.
     */
    public static class RequestFragment extends Fragment {

        List<String> permissions;
        List<String> missing;
        PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                remove();
                return;
            }
            requestPermissions(missing.toArray(new String[missing.size()]), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
            Activity activity = getActivity();
            PermissionCallback result = callback;
            callback = null;
            remove();
            if (activity == null || result == null) return;

            // The results are read back from the system. An interrupted request (empty arrays)
            // counts as denied, but not as never-ask.
            List<String> granted = new ArrayList<String>();
            List<String> denied = new ArrayList<String>();
            boolean neverAsk = false;
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                    if (grantResults.length > 0 && !activity.shouldShowRequestPermissionRationale(permission)) {
                        neverAsk = true;
                    }
                }
            }
            if (!granted.isEmpty()) result.onGranted(granted, denied.isEmpty());
            if (!denied.isEmpty()) result.onDenied(denied, neverAsk);
        }

        private void remove() {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
