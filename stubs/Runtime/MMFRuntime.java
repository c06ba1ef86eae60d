// Stand-in for the engine runtime, which is not part of this project: the activity that hosts
// the runtime, with the permission services its extensions ask for, done through Android's calls.
package Runtime;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MMFRuntime extends Activity {
    public static MMFRuntime inst;
    private static final int PERMISSIONS_REQUEST = 1;
    private final Set<String> refused = new HashSet<String>();
    private PermissionsResultAction pendingAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inst = this;
    }

    public boolean hasPermissionGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the app's manifest requests the permission. */
    public boolean hasManifestPermission(String permission) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the user refused the permission before, so that it is not asked again. */
    public boolean hasPermissionBlocked(String permission) {
        return refused.contains(permission);
    }

    public void askForPermission(String[] permissions, PermissionsResultAction action) {
        boolean granted = true;
        for (String permission : permissions)
            granted &= hasPermissionGranted(permission);
        if (granted) {
            action.onGranted();
            return;
        }
        pendingAction = action;
        requestPermissions(permissions, PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionsResultAction action = pendingAction;
        if (requestCode != PERMISSIONS_REQUEST || action == null)
            return;
        pendingAction = null;
        // An empty answer is a cancelled request, which grants nothing.
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                refused.add(permissions[i]);
                action.onDenied(permissions[i]);
            }
        }
        if (granted)
            action.onGranted();
    }
}
