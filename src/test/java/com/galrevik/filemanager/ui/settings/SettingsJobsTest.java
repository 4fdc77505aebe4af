/*
 * Drives SettingActivity and the screens it starts, in the way the home screen's menu reaches
 * them. It checks what each setting changes elsewhere: the file browser, the app's language,
 * analytics logging, mail and the about page. settings builds a fresh, resumed SettingActivity.
 * next takes the next activity intent a screen started and checks its target class. Preferences
 * are read back through SpConfig, so each test checks the stored value as well as the screen.
 */
package com.galrevik.filemanager.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrevik.filemanager.R;
import com.galrevik.filemanager.common.SpConfig;
import com.galrevik.filemanager.infoc.TInfoc;
import com.galrevik.filemanager.stubs.MediaStoreStandInInstaller;
import com.galrevik.filemanager.ui.activities.Home2Activity;
import com.galrevik.filemanager.ui.activities.HomeDriver;
import com.galrevik.filemanager.ui.activities.LaunchActivity;
import com.galrevik.filemanager.ui.directory.BrowserDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Jobs of the settings, started as the home screen's menu starts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MediaStoreStandInInstaller.install();
    }

    private static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static Intent next(Activity a, Class<?> cls) {
        // With nothing started, the intent is null and the next line throws; otherwise the intent
        // must target cls.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return it;
    }

    @Test
    public void showHiddenFilesChangesWhatTheBrowserLists() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        // Both files are new, so createNewFile returns true for each; the leading dot marks the
        // hidden one.
        assertTrue(new File(sd, ".hidden_note.txt").createNewFile() && new File(sd, "note.txt").createNewFile());
        BrowserDriver before = BrowserDriver.openSdcard();
        before.waitRows("note.txt");
        // By default the browser lists note.txt but not the dot file.
        assertFalse(before.rows().contains(".hidden_note.txt"));
        // One click on the row turns on showing hidden files and stores the choice.
        settings().findViewById(R.id.show_hidden_files).performClick();
        assertTrue(SpConfig.isShowHideFile(app));
        // A browser opened after the change lists both files.
        BrowserDriver.openSdcard().waitRows("note.txt", ".hidden_note.txt");
    }

    @Test
    public void languagePickedRelaunchesTheAppInIt() {
        ActivityController<Home2Activity> home = Robolectric.buildActivity(Home2Activity.class).setup();
        // Home is paused and stopped so that it sits behind the settings, and restart later runs
        // its return path.
        home.pause().stop();
        SettingActivity s = settings();
        View row = s.findViewById(R.id.language_list);
        // text2 of the row shows the language that is saved now.
        assertEquals("English (United States)", ((TextView) row.findViewById(R.id.text2)).getText().toString());
        // the saved language again changes nothing
        row.performClick();
        ShadowActivity.IntentForResult ask = shadowOf(s).getNextStartedActivityForResult();
        LanguageActivity same = Robolectric.buildActivity(LanguageActivity.class, ask.intent).setup().get();
        pick(same, "English (United States)");
        // Choosing the saved language finishes with RESULT_CANCELED, so nothing is relaunched.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(same).getResultCode());

        // A second LanguageActivity is built from the same request intent for the second choice.
        LanguageActivity lang = Robolectric.buildActivity(LanguageActivity.class, ask.intent).setup().get();
        pick(lang, "中文 (中国)");
        assertEquals("zh_CN", SpConfig.getLanguage(app));
        // A changed language finishes with result code 1, after saving its code to SpConfig.
        assertEquals(1, shadowOf(lang).getResultCode());
        // Hands result 1 to the settings screen as the answer to its request; idling the main
        // looper runs what that posts, which starts a new SettingActivity in the saved language.
        shadowOf(s).receiveResult(ask.intent, 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, next(s, SettingActivity.class)).setup().get();
        assertEquals("设置", again.getTitle().toString());

        // Back on the home screen after the change, home starts LaunchActivity with
        // FLAG_ACTIVITY_CLEAR_TOP and finishes itself.
        home.restart();
        Intent relaunch = next(home.get(), LaunchActivity.class);
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(home.get().isFinishing());
        Home2Activity newHome = Robolectric.buildActivity(Home2Activity.class).setup().get();
        // A home screen built now loads its string arrays in the new language.
        assertEquals("图片", newHome.getResources().getStringArray(R.array.icon_type)[0]);
    }

    private static void pick(LanguageActivity a, String name) {
        ListView lv = (ListView) a.findViewById(R.id.language_listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Items are compared with the shown name by equals, so the name must match exactly.
            if (name.equals(lv.getAdapter().getItem(i))) {
                // performItemClick needs a row view, so one is made through getView for the
                // clicked position.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                // Every choice finishes the language screen, whatever its result.
                assertTrue(a.isFinishing());
                return;
            }
        }
        throw new AssertionError("no language " + name);
    }

    @Test
    public void allowUploadSwitchesAnalyticsAndItsTitleOpensThePrivacyPage() {
        SettingActivity s = settings();
        View row = s.findViewById(R.id.send_msg);
        row.performClick();
        // After one click, upload is off.
        assertFalse(SpConfig.allowInfocUpload(app));
        TInfoc.onEvent("probe_off");
        row.performClick();
        assertTrue(SpConfig.allowInfocUpload(app));
        TInfoc.onEvent("probe_on");
        String log = ShadowLog.getLogsForTag("FlurryAgent").toString();
        // An event sent while upload is off leaves no trace under the FlurryAgent log tag; one
        // sent after turning it back on does.
        assertFalse(log.contains("probe_off"));
        assertTrue(log.contains("probe_on"));

        // The title inside the row opens the privacy page instead of toggling the switch.
        row.findViewById(R.id.title).performClick();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next(s, PrivacyActivity.class)).setup().get();
        WebView page = (WebView) privacy.findViewById(R.id.content);
        // The page is loaded from data, not from a URL, and it holds the policy heading.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("<h2>Privacy policy</h2>"));
    }

    @Test
    public void contactUsSendsMailAndAboutShowsNameAndVersion() {
        SettingActivity s = settings();
        s.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(s).getNextStartedActivity();
        // Contact us opens a mailto SENDTO intent whose subject joins the app name and version.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("File Manager 1.0 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The About row shows the version, and AboutActivity shows the name and "Version 1.0".
        assertEquals("1.0", ((TextView) s.findViewById(R.id.about).findViewById(R.id.text2)).getText().toString());
        s.findViewById(R.id.about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(s, AboutActivity.class)).setup().get();
        assertTrue(HomeDriver.texts(about.findViewById(android.R.id.content)).containsAll(
                java.util.Arrays.asList("File Manager", "Version 1.0")));
    }
}
