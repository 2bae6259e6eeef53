/*
 * Collects a user's name, phone number and e-mail, checks them, and asks the application's
 * certificate resolver to create a certificate for them. It then opens the profile-created screen
 * and passes on the master secret it was started with. Work runs one task at a time:
 * startThreadTask records the operation in currentAction and hands the activity to
 * MmsApp.runThreadTask as its TaskCallback. onThreadProcess dispatches on that operation, and
 * onThreadPostExecute turns the result code into the next screen, a follow-up task or an alert. On
 * creation the form is blanked and disabled, a LOAD_USER_INFO task loads the saved profile, and
 * the form is refilled and re-enabled when it finishes.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;

import crypto.pki.x509.extensions.CertificateExtension;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.crypto.CertificateResolver;
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.entities.ContactInfo;
import com.meltaria.ztextcore.core.keystore.KeyResult;
import com.meltaria.ztextcore.core.keystore.KeyStatus;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.meltaria.ztextcore.core.tasks.OperationType;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;
import com.ts.crypto.MasterSecret;

import java.util.ArrayList;
import java.util.List;

public class CreateProfileActivity extends Activity implements TaskCallback {
    private static final String TAG = CreateProfileActivity.class.getName();

    /**
     * Guards threadTaskRunning and currentAction, which startThreadTask writes and
     * onThreadPostExecute clears. Because the check and the set in startThreadTask happen under
     * this one lock, two quick requests cannot both start a task.
     */
    private final Object lockTaskThread = new Object();
    /**
     * True from the moment startThreadTask accepts an operation until onThreadPostExecute runs. It
     * is saved and restored with the instance state, so a recreated activity knows a task is still
     * in flight.
     */
    private boolean threadTaskRunning = false;

    /**
     * Read by onThreadProcess to choose the work. It is null until the first accepted
     * startThreadTask call, and a Java switch on a null enum throws, so startThreadTask must set
     * it first.
     */
    private OperationType currentAction = null;
    /**
     * Holds the profile loaded by loadUserInfo. setUserInfo copies it into the form and then sets
     * it back to null, so each load fills the fields only once.
     */
    private ContactInfo contactInfo = null;
    /**
     * Serializes dialog construction in showAlert.
     */
    private final Object lock = new Object();
    /**
     * Read from the starting intent's "master_secret" extra in onCreate and forwarded unchanged to
     * ProfileCreatedActivity. It is null if the intent carried no such extra.
     */
    private MasterSecret masterSecret;

    /**
     * Builds the certificate subject from the form. The name becomes a common-name distinguished
     * name, so "Ana Lee" gives "CN=Ana Lee". Phone and e-mail each add one
     * subject-alternative-name extension only when non-empty, so a form with only a phone passes a
     * one-element list. Both texts are encoded with the platform default charset, and the
     * resolver's TaskResult is returned as this task's result.
     */
    private TaskResult createEncryptionKey() {
        EditText name = (EditText) findViewById(ViewIds.nameInput);
        EditText email = (EditText) findViewById(ViewIds.emailInput);
        EditText phone = (EditText) findViewById(ViewIds.phoneInput);
        String distinguishedName = new StringBuilder().append("CN=")
                .append(name.getText().toString()).toString();
        CertificateResolver certificateResolver = MmsApp.getInstance()
                .getCertificateResolver();
        String phoneText = phone.getText().toString();
        String emailText = email.getText().toString();
        // Subject alternative names (OID 2.5.29.17) for the phone and e-mail
        List<CertificateExtension> subjectAltNames = new ArrayList<CertificateExtension>();
        if (phoneText != null && phoneText.length() > 0) {
            subjectAltNames.add(new CertificateExtension("2.5.29.17",
                    phoneText.getBytes(), (byte) 0x00));
        }
        if (emailText != null && emailText.length() > 0) {
            subjectAltNames.add(new CertificateExtension("2.5.29.17",
                    emailText.getBytes(), (byte) 0x00));
        }
        KeyStoreManager.getAlias();
        return certificateResolver.resolveCertificate(
                distinguishedName, subjectAltNames, this);
    }

    /**
     * Runs a two-step key-store check. The first KeyStoreManager result must be resultOk; then the
     * alias and encrypted flag are reset and the last result is checked. Only if that is also
     * resultOk is the PIN text stored as the alias, the store marked encrypted and
     * resultCreatePinSuccess returned. Any other status returns resultCreatePinError with the
     * key-store message, which onThreadPostExecute shows in an alert.
     */
    private TaskResult createPinAndLogin() {
        TaskResult rv = null;
        KeyResult res = null;
        EditText pin1 = (EditText) findViewById(ViewIds.pinInput);
        String pinVal = pin1.getText().toString();
        res = KeyStoreManager.getKeyResult();

        if (res.getStatus() == KeyStatus.resultOk) {
            // Because the alias and encrypted flag are cleared before the second check, a failure
            // there leaves the store with no alias and unencrypted rather than with the earlier
            // values.
            KeyStoreManager.setAlias(null);
            KeyStoreManager.setEncrypted(false);

            pinVal = pin1.getText().toString();

            res = KeyStoreManager.getLastResult();
            if (res.getStatus() == KeyStatus.resultOk) {
// Operation successful, proceed with what we were doing
                KeyStoreManager.setAlias(pin1.getText().toString());
                KeyStoreManager.setEncrypted(true);
                rv = new TaskResult(ResultCode.resultCreatePinSuccess);
            } else {
// Alias not added, no way to proceed ...
                rv = new TaskResult(ResultCode.resultCreatePinError,
                        res.getMessage());
            }

        } else {
            rv = new TaskResult(ResultCode.resultCreatePinError, res.getMessage());
        }

        return rv;
    }

    /**
     * This method hides the soft keyboard.
     */
    final void hideSoftKeyboard() {
        // Uses the window token of the name field's window. Any exception, such as a missing view,
        // is swallowed, so calling this when no keyboard is shown does nothing visible.
        try {
            EditText name = (EditText) findViewById(ViewIds.nameInput);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(name.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

        } catch (Exception e) {
        }
    }

    /**
     * A failure to load is ignored and still reported as resultUserInfoLoaded, so the form is
     * re-enabled anyway. It then shows empty fields, because setUserInfo already set contactInfo
     * to null during onCreate.
     */
    private TaskResult loadUserInfo() {
        try {
            contactInfo = ContactStore.loadProfile(this);
        } catch (Exception e) {
        }
        return new TaskResult(ResultCode.resultUserInfoLoaded);
    }

    private void onClose() {
        finish();
    }

    /**
     * This method is called when the okay button is clicked
     */
    final void onOkClicked() {
        // Validates in two passes. First name, phone and e-mail must each be non-empty, checked in
        // that order, so only the first missing field is reported. Then the phone length and
        // e-mail format are checked. CREATE_ENCRYPTION_KEY starts only when every check passes.
        boolean err = false;
        EditText name = (EditText) findViewById(ViewIds.nameInput);
        EditText phone = (EditText) findViewById(ViewIds.phoneInput);
        EditText email = (EditText) findViewById(ViewIds.emailInput);
        findViewById(ViewIds.pinInput);
        findViewById(ViewIds.pinConfirmInput);
        String strEmail = email.getText().toString();

        if (name.getText().toString().length() == 0) {
            err = true;
            showAlert(getString(StringIds.validationErrorTitle), getString(StringIds.nameRequired),
                    null);
        } else if (phone.getText().toString().length() == 0) {
            err = true;
            showAlert(getString(StringIds.validationErrorTitle), getString(StringIds.phoneRequired),
                    null);
        } else if (email.getText().toString().length() == 0) {
            err = true;
            showAlert(getString(StringIds.validationErrorTitle), getString(StringIds.emailRequired),
                    null);
        } else {
            MmsApp.getInstance().isSecure();
        }
        if (!err) {
            // The length counts every typed character. "5551234567" (10) and "+15551234567" (12)
            // pass, while "555123456" (9) and "+1555123456789" (14) are rejected.
            if (((phone.getText().toString().length() < 10) || (phone.getText().toString().length() > 12))) {
                showAlert(getString(StringIds.validationErrorTitle),
                        getString(StringIds.invalidPhoneLength), null);
            } else if (!MmsApp.isValidEmail(strEmail)) {
                showAlert(getString(StringIds.validationErrorTitle),
                        getString(StringIds.invalidEmail), null);
            } else {
                MmsApp.getInstance().isSecure();
                // If a task is already running, startThreadTask returns without doing anything, so
                // repeated taps on OK during key creation start nothing new.
                startThreadTask(OperationType.CREATE_ENCRYPTION_KEY);
            }

        }
    }

    /**
     * Called when the profile has been created
     */
    private void onProfileCreated() {

        // Forwards the master secret under the same "master_secret" key it arrived with. The
        // activity then finishes, so pressing back does not return to the form.
        Intent in = new Intent(this, ProfileCreatedActivity.class);
        in.putExtra("master_secret", masterSecret);
        startActivity(in);
        finish();
    }

    /**
     * This method sets the listeners for the focus of EditText.
     */
    private void setEditTextFocusListeners() {
        // Each input is paired with its own indicator view through MmsApp.linkFocusColor,
        // including both PIN fields even though setUserInfo hides their rows.
        EditText name = (EditText) findViewById(ViewIds.nameInput);
        EditText phone = (EditText) findViewById(ViewIds.phoneInput);
        EditText email = (EditText) findViewById(ViewIds.emailInput);
        EditText pin1 = (EditText) findViewById(ViewIds.pinInput);
        EditText pin2 = (EditText) findViewById(ViewIds.pinConfirmInput);
        View nameColor = findViewById(ViewIds.nameFocusIndicator);
        View phoneColor = findViewById(ViewIds.phoneFocusIndicator);
        View emailColor = findViewById(ViewIds.emailFocusIndicator);
        View pinColor = findViewById(ViewIds.pinFocusIndicator);
        View pinColor2 = findViewById(ViewIds.pinConfirmFocusIndicator);
        MmsApp app = MmsApp.getInstance();
        app.linkFocusColor(name, nameColor);
        app.linkFocusColor(phone, phoneColor);
        app.linkFocusColor(email, emailColor);
        app.linkFocusColor(pin1, pinColor);
        app.linkFocusColor(pin2, pinColor2);
    }

    /**
     * Makes Enter or the D-pad centre key act as "next". Both the down and up events are consumed,
     * but focus moves only on ACTION_UP, giving one move per press. When isLast is true the soft
     * keyboard is hidden as well; a null nextCtrl leaves focus where it is.
     */
    private void setKeyListener(EditText ctrl, View nextCtrl, boolean isLast) {
        ctrl.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (isLast) {
                            hideSoftKeyboard();
                        }
                        if (nextCtrl != null) {
                            nextCtrl.requestFocus();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * This method sets the activity layout enabled or disabled.
     *
     * @param enable
     *            If true the layout and its children are enabled, else disabled.
     */
    private void setLayoutEnabled(boolean enable) {
        // Only the frame and its direct children change state, because View.setEnabled does not
        // recurse. Views nested deeper inside those children keep their own enabled state.
        FrameLayout fl = (FrameLayout) findViewById(ViewIds.contentFrame);
        for (int i=0, count = fl.getChildCount(); i < count; i++) {
            View view = fl.getChildAt(i);
            view.setEnabled(enable);
        }
        fl.setEnabled(enable);
    }

    /**
     * This method fills the views with the loaded user info and hides the PIN rows.
     */
    private void setUserInfo() {

        // Runs twice in the startup flow. It runs first from onCreate while contactInfo is null,
        // which blanks the fields, and again from onThreadPostExecute after the load, which fills
        // them.
        EditText name = (EditText) findViewById(ViewIds.nameInput);
        EditText phone = (EditText) findViewById(ViewIds.phoneInput);
        EditText email = (EditText) findViewById(ViewIds.emailInput);
        TableRow pin1Row = (TableRow) findViewById(ViewIds.pinRow);
        EditText pin1 = (EditText) findViewById(ViewIds.pinInput);
        TableRow pin2Row = (TableRow) findViewById(ViewIds.pinConfirmRow);
        EditText pin2 = (EditText) findViewById(ViewIds.pinConfirmInput);
        Button ok = (Button) this.findViewById(ViewIds.okButton);

        if (this.contactInfo != null) {
            name.setText(this.contactInfo.getName());
            // The stored number is shown in the form produced by MmsApp.normalizePhoneNumber, not
            // necessarily as it was saved.
            phone.setText(MmsApp
                    .normalizePhoneNumber(this.contactInfo.getNumber()));
            email.setText(this.contactInfo.getEmail());
        } else {
            name.setText("");
            phone.setText("");
            email.setText("");
        }

        // Because of this reset, a second call without a new load blanks the name, phone and
        // e-mail fields.
        this.contactInfo = null;

        pin1.setText("");
        pin2.setText("");

        MmsApp.getInstance().isSecure();

        // The PIN rows are hidden and their fields emptied, so the visible form holds only name,
        // phone and e-mail.
        pin1Row.setVisibility(View.GONE);
        pin2Row.setVisibility(View.GONE);

        // Enter chains name to phone to e-mail to the OK button, and on the e-mail field it also
        // hides the keyboard.
        setKeyListener(name, phone, false);
        setKeyListener(phone, email, false);
        setKeyListener(email, ok, true);

        name.requestFocus();

    }

    /**
     * This method creates an alert dialog with the specified title and message and a button with "Ok"
     * text.
     *
     * @param title
     *            Alert dialog title
     * @param message
     *            Alert dialog message
     * @param okListener
     *            OnClickListener for the "Ok" button. Can be null.
     */
    private void showAlert(String title, String message, DialogInterface.OnClickListener okListener) {
        // The dialog cannot be dismissed by an outside touch or by the key listener below, which
        // consumes the camera, call and back keys. The user must press "Ok"; with a null
        // okListener that press only dismisses the dialog.
        synchronized (lock) {
            final AlertDialog alertDlg;
            alertDlg = new AlertDialog.Builder(this).create();
            alertDlg.setCancelable(false);
            alertDlg.setCanceledOnTouchOutside(false);
            alertDlg.setTitle(title);
            alertDlg.setMessage(message);
            alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", okListener);
            alertDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
            alertDlg.show();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays, and
        // it is set only from API level 11 upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(LayoutIds.actionBarCustomView);
        ((TextView) getActionBar().getCustomView().findViewById(ViewIds.actionBarTitle)).setText(getTitle());
        setContentView(LayoutIds.activityCreateProfile);
        // Restoring comes before the load request. If a saved task was still running,
        // threadTaskRunning is true again, and startThreadTask then ignores the LOAD_USER_INFO
        // request below.
        if (savedInstanceState != null) {
            this.onRestoreThreadState(savedInstanceState);
        }

        // get master secret
        masterSecret = getIntent().getParcelableExtra(
                "master_secret");
        // setUserInfo must run before the load so the form starts blank with the PIN rows hidden.
        // startThreadTask then disables the layout until resultUserInfoLoaded re-enables and
        // refills it.
        setEditTextFocusListeners();
        setUserInfo();
        startThreadTask(OperationType.LOAD_USER_INFO);
        ((Button) findViewById(ViewIds.okButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onOkClicked();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The call and camera keys are consumed and do nothing, and back closes the activity.
        // Every other key is reported as not handled.
        boolean processed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                break;
            case KeyEvent.KEYCODE_CAMERA:
                break;
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                processed = false;
                break;
        }
        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called from onCreate only when a saved bundle exists, and reads back the flag written by
     * onSaveThreadState.
     */
    public void onRestoreThreadState(Bundle savedInstanceState) {
        // A task still running when the state was saved gets the recreated activity through
        // attachThreadTask.
        threadTaskRunning = savedInstanceState.getBoolean("threadTaskRunning");
        if (threadTaskRunning)
            MmsApp.getInstance().attachThreadTask(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.onSaveThreadState(outState);
    }

    public void onSaveThreadState(Bundle outState) {
        // Stores the running flag under the key that onRestoreThreadState reads, then dismisses
        // MmsApp's progress display.
        outState.putBoolean("threadTaskRunning", threadTaskRunning);
        MmsApp.getInstance().dismissProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onThreadPostExecute(TaskResult result) {
        // Clearing the flag first lets the handlers below start a new task. resultCreatePinSuccess
        // relies on this to chain CREATE_ENCRYPTION_KEY, which startThreadTask would otherwise
        // drop. The keep-screen-on flag added at task start is removed here too.
        synchronized (lockTaskThread) {
            threadTaskRunning = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        MmsApp.getInstance().reset();
        // Codes with no case here produce no action, for example resultOk from the default branch
        // of onThreadProcess.
        switch (result.getResultCode()) {
            // The three key-store success codes clear the certificate held by KeyStoreManager
            // before moving on, while resultStoreSecureCert moves on without clearing it.
            case resultUserKeyCreated: {
                KeyStoreManager.clearCertificate();
                onProfileCreated();
                break;
            }
            case resultEncryptionKeyStored:
            case resultSigningKeyStored: {
                KeyStoreManager.clearCertificate();
                onProfileCreated();
                break;
            }
            case resultIncorrectPassword: {
                showAlert(getString(StringIds.incorrectPasswordTitle),
                        getString(StringIds.incorrectPasswordMessage), null);
                break;
            }
            case resultUnenteredPassword: {
                showAlert(getString(StringIds.passwordRequiredTitle),
                        getString(StringIds.passwordRequiredMessage), null);
                break;
            }
            case resultStoreSecureCert: {
                onProfileCreated();
                break;
            }
            case resultCreatePinError: {
                showAlert(getString(StringIds.errorTitle),
                        result.getMessage(), null);
                break;
            }
            case resultCreatePinSuccess: {
                this.startThreadTask(OperationType.CREATE_ENCRYPTION_KEY);
                break;
            }
            case resultUserInfoLoaded: {
                setLayoutEnabled(true);
                setUserInfo();
                break;
            }
            case resultStoreSecureCertError: {
                // This alert and the next two use the exception's toString() as their message, so
                // they expect the result to carry an exception.
                result.getException();
                showAlert(getString(StringIds.storeCertErrorTitle),
                        result.getException().toString(), null);
                break;
            }
            case resultExportKeyError: {
                showAlert(getString(StringIds.exportKeyErrorTitle),
                        result.getException().toString(), null);
                break;
            }
            case resultGenerateSecureCertError: {
                showAlert(getString(StringIds.generateCertErrorTitle),
                        result.getException().toString(), null);
                break;
            }
            case resultError: {
                showAlert(getString(StringIds.errorTitle),
                        getString(StringIds.errorMessage), null);
                break;
            }

        }
    }

    @Override
    public TaskResult onThreadProcess() {
        TaskResult rv = null;
        // Runs the work that startThreadTask chose through currentAction and returns the handler's
        // TaskResult. An operation without a case yields resultOk.
        switch (currentAction) {
            case LOAD_USER_INFO: {
                rv = loadUserInfo();
                break;
            }
            case CREATE_ENCRYPTION_KEY: {
                rv = createEncryptionKey();
                break;
            }
            case CREATE_PIN_AND_LOGIN: {
                rv = createPinAndLogin();
                break;
            }

            default:
                rv = new TaskResult(ResultCode.resultOk);
                break;
        }
        return rv;
    }

    /**
     * Progress text from the task is ignored.
     */
    @Override
    public void onThreadProgressUpdate(String info) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumes reach here and hide the soft keyboard. Returning false
        // reports the event as not handled.
        hideSoftKeyboard();
        return false;
    }

    public void startThreadTask(OperationType operation) {

        // Only one task runs at a time. A call made while one is running returns silently, and its
        // operation is dropped, not queued.
        synchronized (lockTaskThread) {
            if (threadTaskRunning) {
                return;
            }
            currentAction = operation;
            threadTaskRunning = true;
            // Keeps the screen on while the task runs, and onThreadPostExecute clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        MmsApp app = MmsApp.getInstance();

        // Key creation and the PIN step run with a progress title and message. The profile load
        // passes null for both and instead disables the form until the load finishes.
        switch (operation) {
            case CREATE_ENCRYPTION_KEY:
                app.runThreadTask(this, this, getString(StringIds.progressTitle),
                        getString(StringIds.progressMessage));
                break;
            case CREATE_PIN_AND_LOGIN:
                app.runThreadTask(this, this, getString(StringIds.progressTitle),
                        getString(StringIds.progressMessage));
                break;
            case LOAD_USER_INFO:
                setLayoutEnabled(false);
                app.runThreadTask(this, this, null, null);
                break;
        }

    }
}
