package pub.devrel.easypermissions;

/** Stand-in for EasyPermissions' RationaleCallbacks (obfuscated name in the app). */
public interface c {
    /** Rationale accepted. */
    void c(int requestCode);

    /** Rationale denied. */
    void d(int requestCode);
}
