/*
 * Runs the settings screen: it inflates the layout, then on each resume binds to the host main
 * activity, wires buttons, check boxes, a language spinner and a key-phrase field, and fills them
 * from the activity's tokens and the shared key phrase. onResume calls connectToActivity,
 * connectUI and onRedraw in that order, because connectUI needs the logger and activity set by the
 * first and onRedraw fills views found by the second. The typed key phrase is compared with the
 * copy taken at resume to decide whether saving is needed, and onConfirm pushes it into the
 * recognizer's keyword search. Backup and restore open system file dialogs through the activity.
 */
package info.ellefen.javaasanatimer.ui.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;

import app.base.BaseActivity;
import app.base.BaseFragment;
import app.settings.listeners.AboutClickListener;
import app.settings.listeners.LogClickListener;
import app.settings.listeners.SettingsActionListener;
import app.settings.listeners.SettingsButtonListener;

import edu.cmu.pocketsphinx.SpeechRecognizer;

import menu.MenuItemEvent;

import info.ellefen.utils.AlertWindow;
import info.ellefen.javaasanatimer.ActivityCallback;
import info.ellefen.javaasanatimer.JavaAsanaVoiceTimerMainActivity;
import info.ellefen.javaasanatimer.R;
import info.ellefen.logging.AppLogger;

import app.error.AppException;
import app.error.AppRuntimeException;

public class FragmentSettings extends BaseFragment {
    /**
     * Set in onCreateView and handed to connectUI on each resume, so view lookups always start
     * from this inflated layout.
     */
    public View rootView;

    /**
     * Filled by connectToActivity; every other method reads it, so none of them may run before the
     * first onResume.
     */
    public JavaAsanaVoiceTimerMainActivity activity;

    /**
     * Taken from the activity in connectToActivity; connectUI, onConfirm, onRedraw, restoreBackup
     * and onNeedToSaveChanges throw AppRuntimeException when it is still null.
     */
    public AppLogger logger;

    public AppCompatCheckBox soundCheck;
    public AppCompatCheckBox recognitionCheck;

    public Button aboutButton;
    public Button sendLogButton;

    public AppCompatSpinner languagesListAppCompatSpinner;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try{
            // attachToRoot is false, so the fragment manager adds the view to the container
            // itself.
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
            return rootView;
        }catch (Throwable e){
            throw new AppRuntimeException(logger, "FragmentSettings::onCreateView(): \n" + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Must come first: connectUI throws when the logger is null and reads
            // activity.language.
            connectToActivity();

            activity.updateScreenState();

            connectUI(rootView);

            // onResume passes a null event; onRedraw then copies the recognition and sound tokens
            // and the key phrase into the views just looked up.
            onRedraw(null);
        } catch (AppException e) {
            throw new AppRuntimeException(logger, "FragmentSettings::onResume(): \n" + e);
        }
    }

    public void createBackupDocument() {
        try {
            // ACTION_CREATE_DOCUMENT lets the user pick where to write a new openable file,
            // suggested as data.yat with type application/yat.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/yat");
            String fileName = "data.yat";
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            // Started from the activity with request code 113, so the chosen location arrives in
            // the activity's result handling, not in this fragment.
            activity.startActivityForResult(intent, 113);
        } catch (OutOfMemoryError ex) {
            if (logger != null) {
                logger.handleOutOfMemory(ex);
            }

            throw ex;
        } catch (Throwable e) {
            String msg = "Ошибка запуска системного диалога выбора файлов: " + e;
            try {
                // A failure while building or showing the alert is ignored so the logging below
                // still runs.
                new AlertWindow(logger).createAlert("Ошибка", msg).show();
            } catch (Exception ignored) {}

            if (logger != null) {
                logger.logError(this, "FragmentSettings::BackupMySet(): \n" + e);
            }

            e.printStackTrace();
        }
    }

    public void connectToActivity() throws AppException{
        try{
            // A host that is not the main activity fails this cast with a ClassCastException,
            // which the catch below does not wrap.
            activity = (JavaAsanaVoiceTimerMainActivity) getActivity();
            logger   = activity.getLogger();

            // Sets TOKEN_NEW_ITEM to true in the activity's token store on every connect.
            activity.getTokens().putBoolean("TOKEN_NEW_ITEM", true);

            activity.registerFragment(this);
        }catch (AppException e){
            // AppException from the activity calls is turned into an unchecked
            // AppRuntimeException, so the declared AppException never leaves this method.
            throw new AppRuntimeException("Cannot connect MainActivity in FragmentSetting: \n" + e);
        }
    }

    public void connectUI(View rootView){
        View v = null;
        if(logger == null){throw new AppRuntimeException(logger, "logcat is null in: FragmentSettings::connectUI()");}
        // The logger's current enabled state is saved and switched off here, and the finally block
        // puts it back, so the method leaves the logger as it found it.
        boolean state = logger.isEnabled();
        logger.setEnabled(false);

        logger.logTagged("FragmentSettings::connectUI()", "Started: FragmentSettings::connectUI()");
        try{
            // Each required view is looked up and a missing one raises NullPointerException, which
            // the Throwable catch below turns into AppRuntimeException.
            if ((aboutButton = rootView.findViewById(R.id.button_about_the_program)) == null) throw new NullPointerException("R.id.button_about_the_program");
            if ((sendLogButton = rootView.findViewById(R.id.button_send_log)) == null) throw new NullPointerException("R.id.button_send_log");

            if ((this.recognitionCheck = rootView.findViewById(R.id.check_recogniton)) == null) throw new NullPointerException("R.id.check_recogniton");
            // The same two listener classes serve several views, each getting this fragment and a
            // different index: 0, 1 or 2.
            this.recognitionCheck.setOnClickListener(new SettingsActionListener(this, 0));

            if ((this.soundCheck = rootView.findViewById(R.id.check_sound)) == null) throw new NullPointerException("R.id.check_sound");
            this.soundCheck.setOnClickListener(new SettingsButtonListener(this, 0));

            sendLogButton.setOnClickListener(new LogClickListener(this));

            Button shareButton = rootView.findViewById(R.id.button_share);
            if (shareButton == null) throw new NullPointerException("R.id.button_send_by_whatsup");
            shareButton.setOnClickListener(new SettingsActionListener(this, 1));

            Button restoreButton = rootView.findViewById(R.id.button_restore);
            if (restoreButton == null) throw new NullPointerException("R.id.button_restore");
            restoreButton.setOnClickListener(new SettingsButtonListener(this, 1));

            Button backupButton = rootView.findViewById(R.id.button_backup);
            if (backupButton == null) throw new NullPointerException("R.id.button_backup");
            backupButton.setOnClickListener(new SettingsActionListener(this, 2));

            aboutButton.setOnClickListener(new AboutClickListener(this));

            languagesListAppCompatSpinner = rootView.findViewById(R.id.spineer_languages);
            if (languagesListAppCompatSpinner == null) throw new NullPointerException("R.id.spineer_languages");

            v = rootView.findViewById(R.id.button_request_mute_permission);
            if (v == null) throw new NullPointerException("R.id.spineer_languages");
            v.setOnClickListener(new SettingsButtonListener(this, 2));

            // The spinner lists RU, EN and HE in that order; selection maps back to a language
            // through its code.
            String[] languages = new String[3];
            languages[0] = BaseActivity.Language.RU.toString();
            languages[1] = BaseActivity.Language.EN .toString();
            languages[2] = BaseActivity.Language.HE.toString();

            ArrayAdapter<String> statesAdapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, languages);
            languagesListAppCompatSpinner.setAdapter(statesAdapter);
            languagesListAppCompatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position is shifted by one before matching: position 0 becomes 1, and
                    // spinnerAction picks the language whose code is 1.
                    spinnerAction(position+1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            // The reverse of the shift above: a language with code 2 is shown at position 1; a
            // code below 1 gives a negative index and EN's position is used instead.
            int selectedIndex = activity.language.code - 1;
            if(selectedIndex < 0){
                selectedIndex = BaseActivity.Language.EN.code - 1;
            }

            // When the listener fires for the already active language, each case in spinnerAction
            // skips setLanguage, so only refreshUi runs.
            languagesListAppCompatSpinner.setSelection(selectedIndex);

            v = rootView.findViewById(R.id.edit_key_phrase);
            this.keyPhraseEdit = (EditText)v;
            // Casting null to EditText succeeds, so this check after the cast still catches a
            // missing view.
            if (v == null) throw new AppRuntimeException("R.id.edit_key_phrase");

            // The stored phrase lowercased and trimmed becomes the baseline onNeedToSaveChanges
            // compares against; it is re-taken on every resume.
            this.savedKeyPhrase = JavaAsanaVoiceTimerMainActivity.keyPhrase.toLowerCase().trim();

        }catch(OutOfMemoryError e){
            if (logger != null) {
                logger.handleOutOfMemory(e);
                throw new OutOfMemoryError("The out of memory issue in connectUI: \n" + e);
            }

            throw new OutOfMemoryError("The out of memory issue in connectUI: \n" + e);
        }catch (Throwable e){
            throw new AppRuntimeException(logger, "FragmentSettings::connectUI(). Error connectUI: \n" + e);
        }finally{
            if (logger != null) logger.setEnabled(state);
        }
    }

    /**
     * Looked up at the end of connectUI; onConfirm and onNeedToSaveChanges use it without a null
     * check.
     */
    public EditText keyPhraseEdit;
    public String savedKeyPhrase;

    @Override
    public void onConfirm(ActivityCallback ac) throws AppException {
        if(logger == null){throw new AppRuntimeException(logger, "logcat is null in: FragmentSettings::Commit()");}
        boolean state = logger.isEnabled();
        logger.setEnabled(false);
        logger.logTagged("FragmentSettings::Commit()", "Started: FragmentSettings::Commit()");
        try{

            // The text is lowercased and trimmed, as in the change check.
            String keyPhrase = keyPhraseEdit.getText().toString().toLowerCase().trim();
            // The shared phrase is updated before the recognizer check, so it changes even when
            // the method then fails with "No recognizer".
            JavaAsanaVoiceTimerMainActivity.keyPhrase = keyPhrase;
            SpeechRecognizer voiceRecognizer = activity.recognizer;
            if(voiceRecognizer == null){
                // The catch below wraps this in a further AppException, and ac.proceed is
                // skipped.
                throw new AppException("No recognizer");
            }
            // Replaces the keyword for the decoder search named "KWS_SEARCH"; ac.proceed runs only
            // after this succeeds.
            voiceRecognizer.getDecoder().setKeyphrase("KWS_SEARCH", keyPhrase);
            ac.proceed();
        }catch(OutOfMemoryError e){
            if (logger != null) {
                logger.handleOutOfMemory(e);
                throw new OutOfMemoryError("The out of memory issue in Commit: \n" + e);
            }

            throw new OutOfMemoryError("The out of memory issue in Commit: \n" + e);
        }catch (Throwable e){
            // Every failure other than out-of-memory, including the AppException above, leaves as
            // an AppException carrying the original text.
            throw new AppException("FragmentSettings::Commit(). Error Commit: \n" + e);
        }finally{
            if (logger != null) logger.setEnabled(state);
        }
    }

    @Override
    public void onPause() {
        // Screen state is updated before the base class pauses the fragment.
        activity.updateScreenState();

        super.onPause();
    }


    @Override
    public void onCancel() {
    }

    public static final int DEFAULT_VALUE = 0;
    /**
     * item is the spinner position plus one; it is matched against each language's code, falling
     * back to DEFAULT when none matches.
     */
    private void spinnerAction(int item){
        try{

            BaseActivity.Language language = BaseActivity.Language.DEFAULT;
            for( BaseActivity.Language lang:  BaseActivity.Language.values()){
                // code is compared with equals, so item is boxed and compared by value.
                if(lang.code.equals(item)){
                    language = lang;
                    break;
                }
            }

            switch(language){
                case RU:
                    // Each named case switches only when the language differs, and clears
                    // TOKEN_LOCALE_DIALOG before calling setLanguage.
                    if(!activity.language.equals(BaseActivity.Language.RU)){
                        activity.getTokens().putBoolean("TOKEN_LOCALE_DIALOG", false);
                        activity.setLanguage(BaseActivity.Language.RU, true);
                    }
                    break;
                case EN:
                    if(!activity.language.equals(BaseActivity.Language.EN)){
                        activity.getTokens().putBoolean("TOKEN_LOCALE_DIALOG", false);
                        activity.setLanguage(BaseActivity.Language.EN, true);
                    }
                    break;
                case HE:
                    if(!activity.language.equals(BaseActivity.Language.HE)){
                        activity.getTokens().putBoolean("TOKEN_LOCALE_DIALOG", false);
                        activity.setLanguage(BaseActivity.Language.HE, true);
                    }
                    break;
                // An unmatched position switches to EN unconditionally and logs it as a source
                // error.
                case DEFAULT:
                    activity.getTokens().putBoolean("TOKEN_LOCALE_DIALOG", false);
                    activity.setLanguage(BaseActivity.Language.EN, true);
                    logger.logSourceError("spinnerAction", "current language was set to EN");
                    break;
            }

        }catch(Throwable e){
            throw new AppRuntimeException(logger, "FragmentSettings::spinnerAction(): \n" + e);
        }finally{
            // refreshUi runs even when the switch throws, before the AppRuntimeException leaves
            // the method.
            activity.refreshUi();
        }
    }


    // Запуск диалога выбора файла
    public void restoreBackup() {
        if(logger == null){throw new AppRuntimeException(logger, "logcat is null in: FragmentSettings::RestoreMySet()");}
        boolean state = logger.isEnabled();
        logger.setEnabled(false);
        logger.logTagged("FragmentSettings::RestoreMySet()", "Started: FragmentSettings::RestoreMySet()");

        try{
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and later the picker is asked to grant read access that can be
                // persisted across restarts.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            }
            intent.setType("*/*");
            // When no app can handle the intent, only an error is logged and no dialog opens.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                Intent chooser = Intent.createChooser(intent, "Select YAT file");
                // Request code 114 lets the activity tell a restore result from the backup result
                // (113).
                activity.startActivityForResult(chooser, 114);
            } else {
                if (logger != null) {
                    logger.logError(this, "Unable to resolve Intent.ACTION_OPEN_DOCUMENT {}");
                }
            }
        }catch(OutOfMemoryError e){
            if (logger != null) {
                logger.handleOutOfMemory(e);
                throw new OutOfMemoryError("The out of memory issue in RestoreMySet: \n" + e);
            }

            throw new OutOfMemoryError("The out of memory issue in RestoreMySet: \n" + e);
        }catch (Throwable e){
            String msg = "FragmentSettings::RestoreMySet(). Error RestoreMySet: \n" + e;
            if (logger != null) logger.logSourceError("FragmentSettings::RestoreMySet()", msg);
            e.printStackTrace();
        }finally{
            if (logger != null) logger.setEnabled(state);
        }
    }

    @Override
    public void onRedraw(MenuItemEvent event) throws AppException {
        if(logger == null) {throw new AppRuntimeException(logger, "logcat is null in: FragmentSettings::onRedraw()");}
        boolean state = logger.isEnabled();
        logger.setEnabled(false);

        logger.logTagged("FragmentSettings::onRedraw()", "Started: FragmentSettings::onRedraw()");
        try{
            // Both tokens default to true when absent, so a fresh install shows recognition and
            // sound as on.
            boolean recognition = activity.getTokens().getBoolean("TOKEN_RECOGNITION", true);
            // The views are null-checked because onRedraw may be called before connectUI has
            // looked them up.
            if (recognitionCheck != null) {
                recognitionCheck.setChecked(recognition);
            }

            boolean sound = activity.getTokens().getBoolean("TOKEN_SOUND", true);
            if (soundCheck != null) {
                soundCheck.setChecked(sound);
            }

            if(this.keyPhraseEdit!=null){
                // The raw phrase is shown here, while savedKeyPhrase is lowercased and trimmed;
                // onNeedToSaveChanges lowercases and trims the edit text too, so an untouched
                // field still compares equal.
                this.keyPhraseEdit.setText(JavaAsanaVoiceTimerMainActivity.keyPhrase);
            }

        }catch(OutOfMemoryError e){
            if (logger != null) {
                logger.handleOutOfMemory(e);
                throw new OutOfMemoryError("The out of memory issue in onRedraw: \n" + e);
            }

            throw new OutOfMemoryError("The out of memory issue in onRedraw: \n" + e);
        }catch (IllegalStateException e){
            if (logger != null) {
                logger.logDebug(this, "FragmentSettings::onRedraw(): \n" + e);
            }

            return;
        }catch (Throwable e){
            throw new AppException("FragmentSettings::onRedraw(). Error onRedraw: \n" + e);
        }finally{
            if (logger != null) logger.setEnabled(state);
        }
    }

    @Override
    public int getMenuResId() {
        return R.menu.empty_menu;
    }

    @Override
    public boolean onNeedToSaveChanges() {
        if(logger == null) {throw new AppRuntimeException(logger, "logcat is null in: FragmentSettings::onNeedToSaveChanges()");}
        boolean state = logger.isEnabled();
        logger.setEnabled(false);

        logger.logTagged("FragmentSettings::onNeedToSaveChanges()", "Started: FragmentSettings::onNeedToSaveChanges()");

        try{
            // Example: a stored phrase " Start Timer " gives savedKeyPhrase "start timer"; the
            // field shows " Start Timer ", which also becomes "start timer", so the method returns
            // false.
            String newKeyPhrase = keyPhraseEdit.getText().toString().toLowerCase().trim();
            boolean areEquals = newKeyPhrase.equals(savedKeyPhrase);
            // Only a change after lowercasing and trimming counts; typing "START TIMER" over
            // "start timer" reports nothing to save.
            return !areEquals;
        }catch(OutOfMemoryError e){
            if (logger != null) {
                logger.handleOutOfMemory(e);
                throw new OutOfMemoryError("The out of memory issue in onNeedToSaveChanges: \n" + e);
            }

            throw new OutOfMemoryError("The out of memory issue in onNeedToSaveChanges: \n" + e);
        }catch (Throwable e){
            throw new AppRuntimeException(logger, "FragmentSettings::onNeedToSaveChanges(). Error onNeedToSaveChanges: \n" + e);
        }finally{
            if (logger != null) logger.setEnabled(state);
        }
    }
}
