package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for EasyPermissions: runtime permissions through the framework permission API, with a
 * rationale dialog first when the framework asks for one.
 */
public final class EasyPermissions {

    /** Permissions granted or denied. */
    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /** The rationale dialog's answer. */
    public interface RationaleCallbacks {
        void onRationaleAccepted(int requestCode);

        void onRationaleDenied(int requestCode);
    }

    private EasyPermissions() {
    }

    /** True when every permission is granted. */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Requests the permissions for an activity, with a rationale dialog first when the framework asks for one. */
    public static void requestPermissions(Activity activity, String rationale, int code, String... perms) {
        request(activity, activity, rationale, code, perms);
    }

    /** Requests the permissions for a fragment; the result comes to its onRequestPermissionsResult. */
    public static void requestPermissions(Fragment fragment, String rationale, int code, String... perms) {
        request(fragment, fragment.getActivity(), rationale, code, perms);
    }

    private static void request(final Object receiver, Activity activity, String rationale, final int code, final String[] perms) {
        if (hasPermissions(activity, perms)) {
            int[] results = new int[perms.length];
            onRequestPermissionsResult(code, perms, results, receiver);
            return;
        }
        boolean showRationale = false;
        for (String perm : perms) showRationale |= shouldShowRationale(receiver, perm);
        if (!showRationale) {
            requestNow(receiver, code, perms);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(rationale);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (receiver instanceof RationaleCallbacks) ((RationaleCallbacks) receiver).onRationaleAccepted(code);
                requestNow(receiver, code, perms);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (receiver instanceof RationaleCallbacks) ((RationaleCallbacks) receiver).onRationaleDenied(code);
            }
        });
        builder.show();
    }

    private static void requestNow(Object receiver, int code, String[] perms) {
        if (receiver instanceof Activity) ((Activity) receiver).requestPermissions(perms, code);
        else ((Fragment) receiver).requestPermissions(perms, code);
    }

    private static boolean shouldShowRationale(Object receiver, String perm) {
        if (receiver instanceof Activity) return ((Activity) receiver).shouldShowRequestPermissionRationale(perm);
        return ((Fragment) receiver).shouldShowRequestPermissionRationale(perm);
    }

    /**
     * Hands a permission result to each receiver: granted and denied lists to its callbacks, and when all
     * were granted, calls its method annotated with this request code.
     */
    public static void onRequestPermissionsResult(int code, String[] perms, int[] results, Object... receivers) {
        ArrayList<String> granted = new ArrayList<String>();
        ArrayList<String> denied = new ArrayList<String>();
        for (int i = 0; i < perms.length; i++) {
            boolean ok = i < results.length && results[i] == PackageManager.PERMISSION_GRANTED;
            (ok ? granted : denied).add(perms[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
                if (!granted.isEmpty()) callbacks.onPermissionsGranted(code, granted);
                if (!denied.isEmpty()) callbacks.onPermissionsDenied(code, denied);
            }
            if (!granted.isEmpty() && denied.isEmpty()) runAnnotated(receiver, code);
        }
    }

    private static void runAnnotated(Object receiver, int code) {
        for (Class<?> cls = receiver.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                AfterPermissionGranted mark = method.getAnnotation(AfterPermissionGranted.class);
                if (mark == null || mark.value() != code) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(receiver);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** True when some of the permissions is denied for good (not granted, and no rationale to show). */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> perms) {
        return permanentlyDenied(activity, activity, perms);
    }

    public static boolean somePermissionPermanentlyDenied(Fragment fragment, List<String> perms) {
        return permanentlyDenied(fragment, fragment.getActivity(), perms);
    }

    private static boolean permanentlyDenied(Object receiver, Context context, List<String> perms) {
        for (String perm : perms) {
            if (!hasPermissions(context, perm) && !shouldShowRationale(receiver, perm)) return true;
        }
        return false;
    }
}
