package hw.jokebm;

import java.util.List;

/**
 * The answer to one PermissionHelper request: exactly one of the two is called.
 */
public interface PermissionCallback {
    /** Every permission asked for was granted. */
    void onGranted(List<String> grantedPermissions, boolean all);

    /** Some were denied; never is true when the user asked not to be asked again. */
    void onDenied(List<String> deniedPermissions, boolean never);
}
