/*
 * Runs the catalog app against a local RomServer that each test starts from files written to the
 * cache. The server holds seven zipped copies of one small ROM, each with a colored PNG thumbnail,
 * plus an update APK in the update test. serve points both the rommanager.baseUrl system property
 * and the static Config.baseUrl at the server, and tearDown closes the server and restores both,
 * so no test leaks its server into the next. Page loads and downloads finish on other threads, so
 * checks go through waitFor, which polls while running the main looper. The tests cover the screen
 * the splash or Launch opens, paging and offline handling in the list, downloading with
 * permission, progress, cancel and failure, the APK update hand-off, and the JSON parsers.
 */
package com.zalratix.advanced;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braratra.client.Config;
import com.dormevex.common.RomListActivity;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;
import com.solravia.ROMManager;
import com.zalratix.advanced.downloader.RomItem;
import com.zalratix.advanced.downloader.SetupModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import romserver.RomServer;

/** Launch, catalog, download, play and update against the ROM server, with ads on in its setup. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Discards everything written to it; it is given to Launch.run so that output stays out of the
     * test log.
     */
    private static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The thumbnail's fill color; a pixel of this color shows that the image on screen came from
     * the server.
     */
    private static final int THUMB = Color.rgb(200, 30, 60);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Config.baseUrl is static and serve overwrites it, so its starting value is kept for tearDown
     * to restore.
     */
    private final String configUrl = Config.baseUrl;
    private File dir;
    private RomServer server;

    @Before
    public void setUp() throws Exception {
        dir = new File(app.getCacheDir(), "server");
        dir.mkdirs();
        byte[] rom = new byte[0xC0];
        rom[0xB2] = (byte) 0x96;
        int sum = 0;
        for (int i = 0xA0; i <= 0xBC; i++) sum += rom[i] & 0xFF;
        // Byte 0xBD is chosen so that bytes 0xA0 through 0xBD plus 0x19 sum to zero modulo 256:
        // with 0x96 the only nonzero byte in range, 0x96 + 0x51 + 0x19 = 0x100, so it stores 0x51.
        rom[0xBD] = (byte) (-sum - 0x19);
        Bitmap thumb = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(THUMB);
        // Games 1 to 7 each get a zip holding one GameN.gba entry with the same ROM bytes, and a
        // GameN.png of the same 8x4 image.
        for (int i = 1; i <= 7; i++) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "Game" + i + ".zip")))) {
                zip.putNextEntry(new ZipEntry("Game" + i + ".gba"));
                zip.write(rom);
            }
            try (OutputStream out = new FileOutputStream(new File(dir, "Game" + i + ".png"))) {
                thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        File roms = new File(app.getCacheDir(), "roms");
        roms.mkdirs();
        System.setProperty("rom.dir", roms.getPath());
    }

    @After
    public void tearDown() {
        // Closes the server and clears both properties and the static URL, so the next test starts
        // with no server and the app's own address.
        if (server != null) server.close();
        System.clearProperty("rom.dir");
        System.clearProperty("rommanager.baseUrl");
        Config.baseUrl = configUrl;
    }

    /** (Re)starts the ROM server on a free port with these setup flags (ads on) and points the app at it. */
    private void serve(boolean update, String updatePackage, boolean main) throws Exception {
        // A server from an earlier call in the same test is closed first, so only one runs at a
        // time; "update.apk" is the name the update test writes into dir.
        if (server != null) server.close();
        server = RomServer.start(0, dir, update, updatePackage, "update.apk", main, true);
        System.setProperty("rommanager.baseUrl", server.getBaseUrl());
        Config.baseUrl = server.getBaseUrl();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok;
        // Checks the condition; if it fails, sleeps 10 ms and runs queued main-looper tasks,
        // repeating until it holds or 10 seconds pass; the last result decides the assertion.
        for (long end = System.currentTimeMillis() + 10000; !(ok = done.getAsBoolean()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok);
    }

    private Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it took; each
        // getNextStartedActivity call removes an intent from the record, so the one taken is
        // returned rather than read again.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The splash of a user who already allowed storage; returns the screen it opens. */
    private Intent splashNext() throws InterruptedException {
        shadowOf(app).grantPermissions(STORAGE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextStarted();
    }

    private Activity catalog() throws Exception {
        // A main flag of true makes Launch open the catalog MainActivity; with false it opens
        // RomListActivity, as the launch test shows.
        serve(false, "", true);
        Activity catalog = Launch.run(true, 1000, QUIET);
        assertEquals(MainActivity.class, catalog.getClass());
        RecyclerView list = catalog.findViewById(R.id.romlistview);
        // Returns only after the first page has filled the list with RomServer.PAGE_SIZE rows.
        waitFor(() -> list.getAdapter().getItemCount() == RomServer.PAGE_SIZE);
        return catalog;
    }

    private static View cell(Activity catalog, int index) {
        RecyclerView list = catalog.findViewById(R.id.romlistview);
        // findViewHolderForAdapterPosition finds a holder only for rows currently laid out, so
        // tests ask only for rows near the top or just scrolled into view.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void launchOpensTheScreenTheSetupNames() throws Exception {
        serve(false, "", false);
        // With main off, Launch opens the local ROM list, and the ads flag from the setup is on.
        assertEquals(RomListActivity.class, Launch.run(true, 1000, QUIET).getClass());
        assertTrue(ROMManager.isAdsEnabled());

        serve(true, "com.example.newer", false);
        ComponentName newer = new ComponentName("com.example.newer", "com.example.newer.Start");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(newer);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(newer, launcher);
        // When an update is flagged for a package that has an installed launcher activity, the
        // splash starts that activity; the update test, where the package is not installed, gets
        // UpdateActivity instead.
        assertEquals(newer, splashNext().getComponent());
    }

    @Test
    public void launchWithoutNetworkWarnsThenContinuesOrExits() throws Exception {
        serve(false, "", false);
        // With no active network, the splash shows a warning first.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(STORAGE);
        // Each button gets a fresh splash; both finish it, but only the positive one opens the
        // catalog, which then shows its no-internet text.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("No internet Connection!", ((TextView) warning.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            warning.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(splash.isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            if (button == AlertDialog.BUTTON_NEGATIVE) {
                // The negative button starts nothing, so the app just closes.
                assertNull(next);
            } else {
                assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
                Activity catalog = Robolectric.buildActivity(MainActivity.class, next).setup().get();
                assertEquals(View.VISIBLE, catalog.findViewById(R.id.txtNoInternet).getVisibility());
            }
        }
    }

    @Test
    public void catalogShowsPagesWithThumbnailsUntilNoMoreData() throws Exception {
        Activity catalog = catalog();
        RecyclerView list = catalog.findViewById(R.id.romlistview);
        assertEquals("Game1", text(cell(catalog, 0), R.id.catalogTitle));
        ImageView thumb = cell(catalog, 0).findViewById(R.id.catalogThumb);
        // Waits for the served thumbnail: a BitmapDrawable whose first pixel has the fill color.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0) == THUMB);
        Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        // The 8x4 PNG is shown at the view's own size, so the bitmap has been scaled to the
        // ImageView.
        assertEquals(thumb.getWidth() + "x" + thumb.getHeight(), shown.getWidth() + "x" + shown.getHeight());

        // Offline at the end: the text shows; online again, the next scroll to the end loads the next page.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Scrolling far past the end while offline asks for the next page and shows the
        // no-internet text instead.
        list.scrollBy(0, 10000);
        View noInternet = catalog.findViewById(R.id.txtNoInternet);
        waitFor(() -> noInternet.getVisibility() == View.VISIBLE);
        shadowOf(network).setActiveNetworkInfo(online);
        // A small scroll up and then down again makes the list reach its end once more, which
        // retries the page now that the network is back.
        list.scrollBy(0, -50);
        list.scrollBy(0, 10000);
        // Seven games are served, so the second page brings the count to 7; the view-type check
        // makes sure row 6 is a game cell, not a loading row.
        waitFor(() -> list.getAdapter().getItemCount() == 7 // the seventh is a game, not the loading row
                && list.getAdapter().getItemViewType(6) == list.getAdapter().getItemViewType(0));
        assertEquals(View.GONE, noInternet.getVisibility());
        assertEquals("Game7", text(cell(catalog, 6), R.id.catalogTitle));
        list.scrollBy(0, 10000);
        waitFor(() -> "No More Data Available".equals(ShadowToast.getTextOfLatestToast()));
        // The server has nothing more, so a toast says so and no row is added.
        assertEquals(7, list.getAdapter().getItemCount());

        // The list's view made again (detached, then attached): it starts from the first page.
        Fragment fragment = ((FragmentActivity) catalog).getSupportFragmentManager().findFragmentById(R.id.catalogContainer);
        ((FragmentActivity) catalog).getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        ((FragmentActivity) catalog).getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        RecyclerView again = catalog.findViewById(R.id.romlistview);
        waitFor(() -> again.getAdapter().getItemCount() == RomServer.PAGE_SIZE);
        assertEquals("Game1", text(cell(catalog, 0), R.id.catalogTitle));
    }

    @Test
    public void downloadAsksPermissionShowsProgressThenPlays() throws Exception {
        Activity catalog = catalog();
        // With storage denied, the download button asks for permission first.
        shadowOf(app).denyPermissions(STORAGE);
        cell(catalog, 0).findViewById(R.id.catalogButton).performClick();
        // The request shows up as a started activity with the system permission action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(STORAGE);
        ((FragmentActivity) catalog).getSupportFragmentManager().findFragmentById(R.id.catalogContainer)
                .onRequestPermissionsResult(124, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The grant starts the download straight away, with a progress dialog that shows the
        // game's title and thumbnail.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Game1", text(progress.getWindow().getDecorView(), R.id.tittleText));
        ImageView thumb = progress.findViewById(R.id.imageThumb);
        waitFor(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(0, 0) == THUMB);
        // Downloads land in roms under the app's installation folder and keep the server's file
        // name.
        File rom = new File(App.getInstance().getInstallationDir(), "roms/Game1.zip");
        waitFor(() -> !progress.isShowing());
        File served = new File(dir, "Game1.zip");
        // The saved file matches the served zip byte for byte.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(rom.toPath()));
        String size = App.getFileSize(served.length());
        // The final status reads done over total, both being the full size as App.getFileSize
        // formats it.
        assertEquals(size + "/" + size, text(progress.getWindow().getDecorView(), R.id.statusText));

        View play = cell(catalog, 0).findViewById(R.id.catalogButton);
        // Once downloaded, the button reads Play and starts the emulator's game screen with the
        // zip's path as the Path extra.
        assertEquals("Play", ((TextView) play).getText().toString());
        play.performClick();
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(com.dormevex.johngba.MainActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(rom.getPath(), game.getStringExtra("Path"));
    }

    @Test
    public void cancelStopsTheDownloadAndAMissingFileFails() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "Game1.zip"), "rw")) {
            // 256 << 20 is 268,435,456 bytes; the zip is extended with zeros to this size so the
            // download is still running when Cancel is clicked.
            big.setLength(256 << 20);
        }
        Activity catalog = catalog();
        cell(catalog, 0).findViewById(R.id.catalogButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.btnCancel).performClick();
        // Cancel sets the failure status; the dialog closes within 2 seconds of looper time, and
        // neither the target file nor the cached part under CachedDownload remains.
        waitFor(() -> "download failed/cancelled...".equals(text(progress.getWindow().getDecorView(), R.id.statusText)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(progress.isShowing());
        assertFalse(new File(App.getInstance().getInstallationDir(), "roms/Game1.zip").exists());
        assertFalse(new File(App.getInstance().getInstallationDir(), "CachedDownload/Game1").exists());

        // Game2's zip is removed from the server, so its download fails.
        new File(dir, "Game2.zip").delete();
        cell(catalog, 1).findViewById(R.id.catalogButton).performClick();
        Dialog failed = ShadowDialog.getLatestDialog();
        waitFor(() -> "download failed/cancelled...".equals(text(failed.getWindow().getDecorView(), R.id.statusText)));
        // A failed download leaves the dialog open with its status, unlike a cancel.
        assertTrue(failed.isShowing());
    }

    @Test
    public void updateDownloadsTheApkAndAsksTheInstaller() throws Exception {
        // 50,000 zero bytes, served as the update package's APK.
        byte[] apk = new byte[50000];
        Files.write(new File(dir, "update.apk").toPath(), apk);
        serve(true, "com.example.newer", false);
        // The newer package is not installed here, so the splash opens UpdateActivity.
        Intent update = splashNext();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // the update screen exits the process right after asking the installer: refuse that exit here
        SecurityManager keep = System.getSecurityManager();
        // checkPermission allows everything, so only exiting is refused; checkExit throws, so
        // System.exit in the update screen throws instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the test keeps the JVM");
            }
        });
        try {
            Activity screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
            // The installer request is a view intent for an APK through a content URI with a read
            // grant.
            Intent install = nextStarted();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertEquals("content", install.getData().getScheme());
            try (Cursor file = app.getContentResolver().query(install.getData(), null, null, null, null)) {
                assertTrue(file.moveToFirst());
                // The shared file's name begins with the package name and an underscore, and its
                // size is the 50,000 served bytes.
                assertTrue(file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)).startsWith("com.example.newer_"));
                assertEquals(apk.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
            }
            // Progress reads 100 once the whole APK has been downloaded.
            assertEquals(100, ((ProgressBar) screen.findViewById(R.id.updateProgressBar)).getProgress());
        } finally {
            // The earlier security manager is put back whatever happened in the try block.
            System.setSecurityManager(keep);
        }
    }

    @Test
    public void jsonOfPageAndSetup() {
        ArrayList<RomItem> page = AppHelpers.parseRomPage("{\"page\":1,\"items\":[{\"title\":\"A\",\"url\":\"u\",\"fileName\":\"a\",\"thumbUrl\":\"t\"},"
                + "{\"url\":\"v\",\"fileName\":\"b\"},{\"title\":\"no url\"},7]}");
        // Of the four items only the two with a url are kept; the title-only object and the number
        // 7 are skipped.
        assertEquals(2, page.size());
        RomItem a = page.get(0), b = page.get(1);
        assertEquals("A u a t", a.getTitle() + " " + a.getUrl() + " " + a.getFileName() + " " + a.getThumbUrl());
        // A missing title falls back to the fileName, and a missing thumbUrl stays null.
        assertEquals("b v b null", b.getTitle() + " " + b.getUrl() + " " + b.getFileName() + " " + b.getThumbUrl());
        // Each of these gives null: no text, empty or blank text, a page with no items, no items
        // field, cut-off JSON and a top-level array.
        for (String none : new String[]{null, "", " ", "{\"page\":2,\"items\":[]}", "{\"page\":1}", "{\"items\":[", "[]"}) {
            assertNull(none, AppHelpers.parseRomPage(none));
        }

        SetupModel setup = AppHelpers.parseSetup("{\"updateAvailable\":true,\"updatePackage\":\"p\",\"updateUrl\":\"u\",\"mainEnabled\":true,\"ads\":{\"enabled\":true}}");
        assertTrue(setup.isUpdateAvailable() && setup.isMainEnabled() && setup.getAdsSettings().isEnabled());
        assertEquals("p u", setup.getUpdatePackage() + " " + setup.getUpdateUrl());
        // Null, empty, cut-off or empty-object setup text still yields a SetupModel with ads
        // settings, and update, main and ads are all off.
        for (String none : new String[]{null, "", "{\"updateAvailable\":tru", "{}"}) {
            SetupModel off = AppHelpers.parseSetup(none);
            assertFalse(none, off.isUpdateAvailable() || off.isMainEnabled() || off.getAdsSettings().isEnabled());
        }
    }
}
