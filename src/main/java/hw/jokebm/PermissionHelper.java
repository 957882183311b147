/*
 * Asks for runtime permissions through a headless Fragment. requestPermissions, then permissions,
 * then callback build one request, and callback commits the Fragment. Its onCreate opens the
 * system dialog, and its onRequestPermissionsResult sorts the answers and reports them. isGranted
 * only checks and delegates to PluginLoader.
 */
package hw.jokebm;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: the request runs the system dialog from a headless Fragment, which receives
 * the answer itself, so the game forwards nothing.
 */
public class PermissionHelper {
    private static final String FRAGMENT_TAG = "hw.jokebm.PermissionHelper";
    private static final int REQUEST_CODE = 0x4d42;

    private final Activity activity;
    private String[] permissions;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static boolean isGranted(Context context, String... permissions) {
        return PluginLoader.hasStoragePermissions(context, permissions);
    }

    public static PermissionHelper requestPermissions(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * permissions must be set first. Without it the Fragment is added but asks for nothing, and
     * the callback never runs.
     */
    public void callback(PermissionCallback callback) {
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        // commitAllowingStateLoss lets the request proceed even after the Activity has saved its
        // state.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions != null) {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
            // Results carrying another request code, or arriving with no callback, are ignored.
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            // A permission with no matching result counts as denied. For example, CAMERA granted
            // and LOCATION denied without a rationale give onDenied([LOCATION], true).
            for (int i = 0; i < asked.length; i++) {
                if (i < results.length && results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(asked[i]);
                } else {
                    denied.add(asked[i]);
                    never |= !shouldShowRequestPermissionRationale(asked[i]);
                }
            }
            // The Fragment removes itself before reporting, so each request leaves nothing
            // attached.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                callback.onGranted(granted, true);
            } else {
                callback.onDenied(denied, never);
            }
        }
    }
}
