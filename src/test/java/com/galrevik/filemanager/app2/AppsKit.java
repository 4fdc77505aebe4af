/*
 * Holds the static helpers the app manager tests share: timing, package setup, APK files, and
 * lookups of rows, pages, dialogs and menu items. The screens load on background threads, whose
 * results reach the main looper only while it runs. So most helpers that act on the screen end in
 * settle, and waitUntil polls a condition while settling. install registers apps with
 * Robolectric's package manager, and apk writes a zip whose manifest is the stored one with its
 * name strings replaced. row, texts and page read only views that are already laid out.
 */
package com.galrevik.filemanager.app2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.*;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.*;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevik.filemanager.common.IntentBuilder;
import com.galrevik.filemanager.core.TFileFactory;
import com.galrevik.filemanager.entities.BaseFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.zip.*;

/** Shared test helpers: waiting for the screen, installed apps, real APK files, rows, overflow items. */
public final class AppsKit {
    /** The binary manifest (made with aapt) of package org.example.notes labelled Notes. */
    private static final String NOTES_MANIFEST = "AwAIANwDAAABABwAcAIAABIAAAAAAAAAAAAAAGQAAAAAAAAAAAAAABoAAAA0AAAAWgAAAJAAAACeAAAAsAAAAAgBAAAMAQAAHgEAAFIBAACGAQAAmgEAAMABAADKAQAA2gEAAOIBAAD8AQAACwB2AGUAcgBzAGkAbwBuAEMAbwBkAGUAAAALAHYAZQByAHMAaQBvAG4ATgBhAG0AZQAAABEAYwBvAG0AcABpAGwAZQBTAGQAawBWAGUAcgBzAGkAbwBuAAAAGQBjAG8AbQBwAGkAbABlAFMAZABrAFYAZQByAHMAaQBvAG4AQwBvAGQAZQBuAGEAbQBlAAAABQBsAGEAYgBlAGwAAAAHAGEAbgBkAHIAbwBpAGQAAAAqAGgAdAB0AHAAOgAvAC8AcwBjAGgAZQBtAGEAcwAuAGEAbgBkAHIAbwBpAGQALgBjAG8AbQAvAGEAcABrAC8AcgBlAHMALwBhAG4AZAByAG8AaQBkAAAAAAAAAAcAcABhAGMAawBhAGcAZQAAABgAcABsAGEAdABmAG8AcgBtAEIAdQBpAGwAZABWAGUAcgBzAGkAbwBuAEMAbwBkAGUAAAAYAHAAbABhAHQAZgBvAHIAbQBCAHUAaQBsAGQAVgBlAHIAcwBpAG8AbgBOAGEAbQBlAAAACABtAGEAbgBpAGYAZQBzAHQAAAARAG8AcgBnAC4AZQB4AGEAbQBwAGwAZQAuAG4AbwB0AGUAcwAAAAMAMQAuADAAAAAGADEAMAAuADAALgAwAAAAAgAyADkAAAALAGEAcABwAGwAaQBjAGEAdABpAG8AbgAAAAUATgBvAHQAZQBzAAAAAACAAQgAHAAAABsCAQEcAgEBcgUBAXMFAQEBAAEBAAEQABgAAAACAAAA/////wUAAAAGAAAAAgEQALAAAAACAAAA//////////8LAAAAFAAUAAcAAAAAAAAABgAAAAAAAAD/////CAAAEAEAAAAGAAAAAQAAAA0AAAAIAAADDQAAAAYAAAACAAAA/////wgAABAdAAAABgAAAAMAAAAOAAAACAAAAw4AAAD/////CAAAAAwAAAAIAAADDAAAAP////8JAAAADwAAAAgAABAdAAAA/////woAAAAOAAAACAAAAw4AAAACARAAOAAAAAMAAAD//////////xAAAAAUABQAAQAAAAAAAAAGAAAABAAAABEAAAAIAAADEQAAAAMBEAAYAAAAAwAAAP//////////EAAAAAMBEAAYAAAABAAAAP//////////CwAAAAEBEAAYAAAABAAAAP////8FAAAABgAAAA==";

    /** jt compiles only the sources a test names; the screens need appcompat's R too. */
    static final Class<?> APPCOMPAT_R = android.support.v7.appcompat.R.class;

    private AppsKit() {
    }

    /**
     * The external storage directory that Robolectric provides; the tests put APK files and
     * backups under it.
     */
    public static File sdcard() {
        return Environment.getExternalStorageDirectory();
    }

    /** Runs the main looper (and its clock) for ms while background threads work. */
    public static void settle(long ms) {
        // Each step advances the main looper's clock by 10 ms and runs what is due, then sleeps 2
        // ms of real time; settle(200) makes 20 steps.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(2);
        }
    }

    public static void waitUntil(String what, Callable<Boolean> cond) {
        // At most 1000 tries, each settling 20 ms of looper time and sleeping 10 ms, so a wait
        // gives up after 20 s of looper time.
        for (int i = 0; i < 1000; i++) {
            try {
                // cond may throw, for example on a view that does not exist yet; any Exception
                // counts as not yet and the loop goes on.
                if (Boolean.TRUE.equals(cond.call())) {
                    return;
                }
            } catch (Exception notYet) {
                // not there yet
            }
            settle(20);
            sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static AlertDialog dialog() {
        // getLatestAlertDialog can be null before any dialog shows, and the exception that causes
        // counts as not yet.
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The view under v that shows text on screen, or null. */
    public static View findText(View v, String text) {
        // Only an exact text match on a shown TextView counts, so hidden rows and pages are
        // skipped.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        // Searches depth first in child order, and the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Starts what IntentBuilder.openFile starts for the file (the browser opening it): cls. */
    public static <T extends Activity> T open(Class<T> cls, File file) {
        Context app = RuntimeEnvironment.getApplication();
        // openFile gets the application context, so the started intent is read from the
        // application's shadow.
        IntentBuilder.openFile(app, new BaseFile(TFileFactory.newFile(app, file.getPath())));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent must name cls; the activity is then built from that same intent.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(200);
        return activity;
    }

    public static android.content.pm.PackageManager pm() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /** Installs an app with a launcher entry; the package manager reports size bytes of code. */
    public static File install(String pkg, String label, boolean system, long size) throws IOException {
        // The APK file holds just the package name's bytes, so its length is the name's length: 17
        // for org.example.notes.
        File apk = write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "app/" + pkg + ".apk"), pkg.getBytes());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        // Clock is installed with FLAG_SYSTEM, and the tests find it on the system page.
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.sourceDir = apk.getPath();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        PackageStats stats = new PackageStats(pkg);
        // codeSize is the size the tests read back: for example, 5 × 1048576 bytes shows as 5.00
        // MB.
        stats.codeSize = size;
        shadowOf(pm()).addPackage(pi, stats);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = ai;
        // Every app also resolves the launcher intent, so screens that list launchable apps see
        // it.
        shadowOf(pm()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        return apk;
    }

    /** Writes a real APK of package org.example.<name> labelled Name (5 letters). */
    public static File apk(File file, String name) throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so replace works on raw bytes and
        // getBytes restores them unchanged.
        String m = new String(Base64.getDecoder().decode(NOTES_MANIFEST), "ISO-8859-1"); // strings are UTF-16
        // Replaces the lowercase form first, then the capitalized one; a name of other than five
        // letters would change the length of the replaced bytes.
        m = m.replace(utf16("notes"), utf16(name.toLowerCase())).replace(utf16("Notes"), utf16(name));
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // The zip holds a single entry, AndroidManifest.xml.
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(m.getBytes("ISO-8859-1"));
        zip.close();
        return file;
    }

    private static String utf16(String s) throws IOException {
        // Each char becomes its two UTF-16LE bytes, each held as one char: "ab" gives a, 0, b, 0.
        return new String(s.getBytes("UTF-16LE"), "ISO-8859-1");
    }

    public static File write(File file, byte[] bytes) throws IOException {
        // Creates missing parent folders, so callers can write into new paths such as app/ under
        // the files dir.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** The view of pager page index (0 user apps, 1 system apps, 2 APK files). */
    public static View page(Activity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(com.galrevik.filemanager.R.id.idAppManageMainViewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit side by side, so page index starts at left index × width: with width 480,
            // page 2 starts at 960. A page not laid out raises the error below.
            if (pager.getChildAt(i).getLeft() == index * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("page " + index + " not laid out");
    }

    /** Texts of the views textId in the list's rows, top to bottom. */
    public static List<String> texts(ListView lv, int textId) {
        List<String> ret = new ArrayList<String>();
        // Reads only the rows currently laid out as children, top to bottom.
        for (int i = 0; i < lv.getChildCount(); i++) {
            ret.add(text(lv.getChildAt(i), textId));
        }
        return ret;
    }

    public static void waitTexts(ListView lv, int textId, String... expected) {
        waitUntil("rows " + Arrays.toString(expected), () -> texts(lv, textId).equals(Arrays.asList(expected)));
    }

    public static View row(ListView lv, int textId, String text) {
        // The index into texts is the child index, since both come from the same children.
        int i = texts(lv, textId).indexOf(text);
        assertTrue("row " + text + " in " + texts(lv, textId), i >= 0);
        return lv.getChildAt(i);
    }

    public static String text(View root, int id) {
        // Throws if root has no view with id or if that view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static boolean shows(Activity activity, String text) {
        // Searches the whole window, so it also finds text in action bars and bottom bars.
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    public static void click(View v) {
        v.performClick();
        settle(200);
    }

    /** Chooses the action bar's overflow item with this title. */
    public static void overflow(Activity activity, String title) {
        // A fresh MenuBuilder is filled by the activity's own onCreatePanelMenu rather than read
        // from the action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        SubMenu sub = menu.getItem(0).getSubMenu(); // ViewHub's overflow
        MenuItem item = null;
        for (int i = 0; i < sub.size(); i++) {
            // Scans every item, so if two share the title the last one wins.
            item = title.equals(String.valueOf(sub.getItem(i).getTitle())) ? sub.getItem(i) : item;
        }
        assertTrue("overflow item " + title, item != null);
        // Going through onMenuItemSelected runs the activity's own handler, as a real tap would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle(200);
    }
}
