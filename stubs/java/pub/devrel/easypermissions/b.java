package pub.devrel.easypermissions;

import java.util.List;

/** Stand-in for EasyPermissions' PermissionCallbacks (obfuscated name in the app). */
public interface b {
    /** Permissions granted. */
    void a(int requestCode, List<String> perms);

    /** Permissions denied. */
    void b(int requestCode, List<String> perms);
}
