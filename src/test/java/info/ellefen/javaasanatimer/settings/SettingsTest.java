/*
 * Drives the Settings screen and the log viewer of the fully started main activity under
 * Robolectric. Each test opens Settings through the bottom navigation and clicks its controls. It
 * then checks the tokens, the saved settings file, the dialogs and toasts shown, the intents
 * started and their results, and the archives written. The language and the key phrase are static,
 * so they are set before the activity is built. Selecting a language recreates the activity, so
 * the activity and its fragment are re-read from the controller after every navigation.
 */
package info.ellefen.javaasanatimer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.base.BaseActivity;
import app.fileutils.AccessibleFile;
import app.fileutils.FileUtils;
import app.timer.data.AsanaSet;
import app.timer.data.TimerData;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;
import info.ellefen.javaasanatimer.ui.info.FragmentInfoView;
import info.ellefen.javaasanatimer.ui.sets.FragmentSets;
import info.ellefen.javaasanatimer.ui.settings.FragmentSettings;

/** The Settings screen and the log viewer, run from the started app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The controller stays valid across recreation, while a points to one activity instance and is
     * refreshed after each navigation.
     */
    ActivityController<JavaAsanaVoiceTimerMainActivity> controller;
    JavaAsanaVoiceTimerMainActivity a;

    @Before
    public void start() {
        // Both values are static, so they are fixed here before setup() builds the activity,
        // giving every test the same start.
        BaseActivity.language = BaseActivity.Language.DEFAULT;
        JavaAsanaVoiceTimerMainActivity.keyPhrase = "ok timer";
        // setup() runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(JavaAsanaVoiceTimerMainActivity.class).setup();
        idle();
    }

    @After
    public void resetLanguage() {
        // The language test leaves the language at EN, so DEFAULT is put back for whatever runs
        // next.
        BaseActivity.language = BaseActivity.Language.DEFAULT;
    }

    static void idle() {
        // idleMainLooper runs what is already due; idleFor then advances the clock by one second
        // so that posts delayed up to that long also run.
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The bottom item; the spinner's first selection may recreate the activity (DEFAULT becomes EN). */
    FragmentSettings openSettings() {
        // The click goes through controller.get() because a is still unset when a test first opens
        // Settings.
        controller.get().findViewById(R.id.settings_screen).performClick();
        idle();
        // a is refreshed here because the first spinner selection may have replaced the activity.
        a = controller.get();
        // The activity's callback field holds the fragment now shown, and here it must be the
        // Settings fragment.
        return (FragmentSettings) a.callback;
    }

    void click(FragmentSettings s, int id) {
        s.rootView.findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * String.valueOf turns a null message into "null" instead of throwing, so the assertions
     * report a mismatch instead of failing with an exception.
     */
    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    void addThreeTimersAndASet() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Ids 0, 1 and 2 give "Asana 0" to "Asana 2" with 60000, 120000 and 180000 ms.
            a.getTimers().add(new TimerData(i, "Asana " + i, 60000L * (i + 1), 1, 0, false));
        }
        AsanaSet set = new AsanaSet("Morning", 0);
        // The set refers to timers by id, here 0 and 2.
        set.getElements().add(0);
        set.getElements().add(2);
        a.getSets().add(set);
        // The tests read timers and the set back from timers.json, so saving goes to disk before
        // any backup, share or zip step.
        a.saveSets();
    }

    /**
     * Walks the entries in order and returns the UTF-8 content of the first entry with exactly
     * this name, or null if there is none. Closing the ZipInputStream also closes the stream
     * passed in.
     */
    static String zipEntry(InputStream in, String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    @Test
    public void soundAndRecognitionBoxesAreKeptInTokensAndSaved() throws Exception {
        FragmentSettings s = openSettings();
        // The box starts checked, so this click turns it off.
        s.soundCheck.performClick();
        assertFalse(s.soundCheck.isChecked());
        s.soundCheck.performClick();
        assertTrue(a.getTokens().getBoolean("TOKEN_SOUND"));
        // The third click leaves sound off, which the saved file is checked for at the end.
        s.soundCheck.performClick();

        s.recognitionCheck.performClick();
        assertFalse(s.recognitionCheck.isChecked());
        // Turning recognition on needs a speech recognition service, and none is registered yet,
        // so the box falls back to unchecked with a toast.
        s.recognitionCheck.performClick();
        idle();
        assertFalse("no recognizer on the device", s.recognitionCheck.isChecked());
        assertEquals(a.getString(R.string.google_now_not_installed), ShadowToast.getTextOfLatestToast());

        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        // A service answering RecognitionService.SERVICE_INTERFACE is what lets the next click
        // keep the box checked.
        shadowOf(a.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(a.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        s.recognitionCheck.performClick();
        idle();
        assertTrue(s.recognitionCheck.isChecked());
        assertEquals(a.getString(R.string.message_about_system_language_for_audio_recognition), message(dialog()));

        // Pausing the activity writes the settings file that is read next.
        controller.pause();
        String saved = JavaAsanaVoiceTimerMainActivity.read(a.getSettingsFile());
        assertTrue(saved, saved.contains("\"TOKEN_SOUND\":false") && saved.contains("\"TOKEN_RECOGNITION\":true"));
    }

    @Test
    public void languageSpinnerRecreatesInRussianAndBackWithoutTheAlert() {
        FragmentSettings s = openSettings();
        // Dropping earlier dialogs lets the final assertNull prove that neither language switch
        // showed one.
        ShadowDialog.reset();
        // Index 0 selects RU and index 1 selects EN, and each selection recreates the activity, so
        // a and the fragment are fetched again.
        s.languagesListAppCompatSpinner.setSelection(0);
        idle();
        a = controller.get();
        s = (FragmentSettings) a.callback;
        assertEquals(BaseActivity.Language.RU, BaseActivity.language);
        assertEquals("О программе", s.aboutButton.getText().toString());
        assertEquals("Настройки", ((Toolbar) a.findViewById(R.id.tool_bar)).getTitle().toString());

        s.languagesListAppCompatSpinner.setSelection(1);
        idle();
        a = controller.get();
        s = (FragmentSettings) a.callback;
        assertEquals(BaseActivity.Language.EN, BaseActivity.language);
        assertEquals("About", s.aboutButton.getText().toString());
        assertNull("no device-language alert", ShadowDialog.getLatestDialog());
    }

    @Test
    public void keyPhraseIsCommittedOnLeaving() {
        FragmentSettings s = openSettings();
        // Typed in mixed case, the phrase is stored in lower case, as the assertions show.
        s.keyPhraseEdit.setText("Hello Yoga");
        // Leaving Settings asks for confirmation, and only the positive button commits the phrase.
        a.findViewById(R.id.sets_screen).performClick();
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("hello yoga", JavaAsanaVoiceTimerMainActivity.keyPhrase);
        // The committed phrase also reaches the recognizer's keyword search, not only the static
        // field.
        assertEquals("hello yoga", a.recognizer.getDecoder().getKeyphrase("KWS_SEARCH"));
        assertTrue(a.callback instanceof FragmentSets);
    }

    @Test
    public void aboutShowsVersionAndDevice() {
        FragmentSettings s = openSettings();
        s.aboutButton.performClick();
        idle();
        assertEquals(a.getString(R.string.about_program), String.valueOf(shadowOf(dialog()).getTitle()));
        String text = message(dialog());
        // The text is read as lines that start with the version and include the device model.
        assertTrue(text, text.startsWith("Version: 1.0\n") && text.contains("Device model: robolectric"));
        // the OK button shows on the white dialog
        assertNotEquals(Color.WHITE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
    }

    @Test
    public void sendLogSaysNoErrorsThenOpensTheViewer() {
        FragmentSettings s = openSettings();
        AccessibleFile logFile = a.logger.logFile;
        // The real log file is put back afterwards, so the later steps use it.
        a.logger.logFile = null;      // a logger without a log file has no errors to show either
        s.sendLogButton.performClick();
        idle();
        assertEquals(a.getString(R.string.text_no_errors_detected), message(dialog()));
        a.logger.logFile = logFile;
        s.sendLogButton.performClick();
        idle();
        // A log file that exists but holds no errors gives the same message.
        assertEquals(a.getString(R.string.text_no_errors_detected), message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Once an error is logged, the same button opens the log viewer instead of the dialog.
        a.logger.logError(a, "Something failed");
        s.sendLogButton.performClick();
        idle();
        assertEquals(R.id.infoview_screen, a.getNavigator().getCurrentDestination().getId());
        String shown = ((FragmentInfoView) a.callback).logTextView.getText().toString();
        assertTrue(shown, shown.contains("Message: Something failed"));
    }

    @Test
    public void backupWritesTheArchiveToTheChosenDocument() throws Exception {
        FragmentSettings s = openSettings();
        addThreeTimersAndASet();
        click(s, R.id.button_backup);
        // Backup asks the system to create a document with request code 113, and the answer is
        // delivered by receiveResult below.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(113, request.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());

        File chosen = new File(a.getCacheDir(), "chosen.yat");
        // The result names a plain file in the cache folder, and the app writes the archive to
        // that URI.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The archive is read straight after the result, with no idle in between, so it is written
        // within the result handler.
        String timers = zipEntry(new FileInputStream(chosen), "timers.json");
        assertTrue(timers, timers.contains("Asana 2") && timers.contains("Morning"));
    }

    @Test
    public void restoreUnzipsTheChosenArchiveAndReloads() throws Exception {
        FragmentSettings s = openSettings();
        addThreeTimersAndASet();
        // The archive captures sound off; after clearing, sound is set on, so only a real restore
        // can turn it off again.
        a.getTokens().putBoolean("TOKEN_SOUND", false);
        a.saveSettings();
        File chosen = new File(a.getCacheDir(), "chosen.yat");
        FileUtils.zipFiles(new String[]{a.getTimersFile().getPath(false), a.getSettingsFile().getPath(false)},
                chosen.getPath());
        a.getTimers().clear();
        a.getSets().clear();
        // Saving the emptied lists clears the files, so the restored data can only come from the
        // archive.
        a.saveSets();
        a.getTokens().putBoolean("TOKEN_SOUND", true);

        ComponentName picker = new ComponentName("com.example.files", "com.example.files.Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(picker);
        // Without an activity matching GET_CONTENT with the OPENABLE category and any type, the
        // restore request would have nowhere to go.
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(picker, filter);
        click(s, R.id.button_restore);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(114, request.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        assertEquals("Select YAT file", request.intent.getStringExtra(Intent.EXTRA_TITLE));

        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        idle();
        // Three timers, the name of id 1, the set name and the unchecked sound box together show
        // that timers, sets and settings were reloaded into the screen.
        assertEquals(3, a.getTimers().size());
        assertEquals("Asana 1", a.getTimer(1).name);
        assertEquals("Morning", a.getSets().get(0).name);
        assertFalse(s.soundCheck.isChecked());
    }

    @Test
    public void shareSaysNoDataThenSendsTheArchive() throws Exception {
        FragmentSettings s = openSettings();
        // With no timers the share is refused with a toast, and no activity is started.
        click(s, R.id.button_share);
        assertEquals("No data to share", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        addThreeTimersAndASet();
        click(s, R.id.button_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The archive is shared through the app's FileProvider authority as files/data.yat.
        assertEquals("content://info.ellefen.javaasanatimer.fileprovider/files/data.yat", uri.toString());
        // Reading through the content resolver checks that the URI really resolves to the archive.
        String timers = zipEntry(a.getContentResolver().openInputStream(uri), "timers.json");
        assertTrue(timers, timers.contains("Asana 0"));
    }

    @Test
    public void mutePermissionAsksThenOpensPolicySettingsAndStoragePermission() {
        FragmentSettings s = openSettings();
        click(s, R.id.button_request_mute_permission);
        assertEquals(a.getString(R.string.text_please_allow_mute), message(dialog()));
        // Confirming the explanation starts two activities for result, first request 7099 and then
        // 105 for notification policy settings, and asks for storage permission with 7099.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7099, shadowOf(a).getNextStartedActivityForResult().requestCode);
        ShadowActivity.IntentForResult policy = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(105, policy.requestCode);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, policy.intent.getAction());
        ShadowActivity.PermissionsRequest permission = shadowOf(a).getLastRequestedPermission();
        assertEquals(7099, permission.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission.requestedPermissions[0]);
    }

    @Test
    public void logViewerCopiesSendsAndClears() {
        FragmentSettings s = openSettings();
        // Angle brackets in the message check that the text survives copying and the mail URI
        // unchanged.
        a.logger.logError(a, "Disk <full>");
        s.sendLogButton.performClick();
        idle();
        TextView text = ((FragmentInfoView) a.callback).logTextView;

        // The log viewer's menu items are handled by the activity, so they are clicked through it.
        shadowOf(a).clickMenuItem(R.id.copy_to_clipboard);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.text_text_was_copied_to_clipboard), message(dialog()));
        dialog().dismiss();

        shadowOf(a).clickMenuItem(R.id.SendLog);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto data is percent-encoded, so it is decoded before searching for the message.
        String uri = Uri.decode(mail.getData().toString());
        assertTrue(uri, uri.startsWith("mailto:") && uri.contains("Message: Disk <full>"));

        shadowOf(a).clickMenuItem(R.id.ClearLog);
        idle();
        assertEquals(a.getString(R.string.text_clear_log_confirmation_message), message(dialog()));
        // Confirming empties the log file to zero bytes and blanks the shown text.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, new File(a.logger.logFile.getPath(false)).length());
        assertEquals("", ((FragmentInfoView) a.callback).logTextView.getText().toString());
    }
}
