// Stand-in for the engine runtime, which is not part of this project: the answer to a
// permission request made through MMFRuntime.askForPermission.
package Runtime;

public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
