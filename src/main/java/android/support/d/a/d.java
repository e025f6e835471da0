package android.support.d.a;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.zalratix.advanced.downloader.RomItem;
import com.zalratix.advanced.downloader.SetupModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own helpers: runtime permissions, the HTTP GET and JSON of the ROM server, package checks
 * and the update install.
 */
public final class d {

    private static final String FILE_PROVIDER_AUTHORITY = "com.fire.gba.red.poke.monster.gameboy.emulator.fileprovider";

    private d() {
    }

    /** True when every permission is granted. */
    public static boolean a(Context context, String[] perms) {
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Requests the permissions for an activity, with a rationale dialog first when the framework asks for one. */
    public static void a(Activity activity, String rationale, int code, String[] perms) {
        request(activity, activity, rationale, code, perms);
    }

    /** Requests the permissions for a fragment; the result comes to its onRequestPermissionsResult. */
    public static void a(Fragment fragment, String rationale, int code, String[] perms) {
        request(fragment, fragment.getActivity(), rationale, code, perms);
    }

    private static void request(final Object receiver, Activity activity, String rationale, final int code, final String[] perms) {
        if (a(activity, perms)) {
            int[] results = new int[perms.length];
            a(code, perms, results, new Object[]{receiver});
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
                if (receiver instanceof pub.devrel.easypermissions.c) ((pub.devrel.easypermissions.c) receiver).c(code);
                requestNow(receiver, code, perms);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (receiver instanceof pub.devrel.easypermissions.c) ((pub.devrel.easypermissions.c) receiver).d(code);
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
    public static void a(int code, String[] perms, int[] results, Object[] receivers) {
        ArrayList<String> granted = new ArrayList<String>();
        ArrayList<String> denied = new ArrayList<String>();
        for (int i = 0; i < perms.length; i++) {
            boolean ok = i < results.length && results[i] == PackageManager.PERMISSION_GRANTED;
            (ok ? granted : denied).add(perms[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof pub.devrel.easypermissions.b) {
                pub.devrel.easypermissions.b callbacks = (pub.devrel.easypermissions.b) receiver;
                if (!granted.isEmpty()) callbacks.a(code, granted);
                if (!denied.isEmpty()) callbacks.b(code, denied);
            }
            if (!granted.isEmpty() && denied.isEmpty()) runAnnotated(receiver, code);
        }
    }

    private static void runAnnotated(Object receiver, int code) {
        for (Class<?> cls = receiver.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                pub.devrel.easypermissions.a_2 mark = method.getAnnotation(pub.devrel.easypermissions.a_2.class);
                if (mark == null || mark.a() != code) continue;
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
    public static boolean a(Activity activity, List<String> perms) {
        return permanentlyDenied(activity, activity, perms);
    }

    public static boolean a(Fragment fragment, List<String> perms) {
        return permanentlyDenied(fragment, fragment.getActivity(), perms);
    }

    private static boolean permanentlyDenied(Object receiver, Context context, List<String> perms) {
        for (String perm : perms) {
            if (!a(context, new String[]{perm}) && !shouldShowRationale(receiver, perm)) return true;
        }
        return false;
    }

    /** The body of an HTTP GET as UTF-8, or null on failure or a non-2xx answer. */
    public static String c(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A page of the catalog, {"page":N,"items":[{"title","url","fileName","thumbUrl"}...]}; null when the
     * text is null, empty, unreadable or has no items. An item without url or fileName is skipped.
     */
    public static ArrayList<RomItem> d(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        ArrayList<RomItem> items = new ArrayList<RomItem>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String url = item.optString("url", null);
                String fileName = item.optString("fileName", null);
                if (url == null || fileName == null) continue;
                items.add(new RomItem(item.optString("title", fileName), url, fileName, item.optString("thumbUrl", null)));
            }
        } catch (JSONException e) {
            return null;
        }
        return items.isEmpty() ? null : items;
    }

    /**
     * The setup, {"updateAvailable","updatePackage","updateUrl","mainEnabled","ads":{"enabled"}}; when
     * the text is null or unreadable: no update, main screen off, ads off.
     */
    public static SetupModel e(String json) {
        if (json != null) {
            try {
                JSONObject setup = new JSONObject(json);
                JSONObject ads = setup.optJSONObject("ads");
                return new SetupModel(setup.optBoolean("updateAvailable"), setup.optString("updatePackage", null),
                        setup.optString("updateUrl", null), setup.optBoolean("mainEnabled"),
                        new SetupModel.AdsSettings(ads != null && ads.optBoolean("enabled")));
            } catch (JSONException e) {
                // unreadable: the defaults below
            }
        }
        return new SetupModel(false, null, null, false, new SetupModel.AdsSettings(false));
    }

    /** True when the package is installed. */
    public static boolean a(String packageName, PackageManager pm) {
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Asks the package installer to install the apk, shared through the app's UpdateApkFileProvider. */
    public static void a(Context context, File apk) {
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
