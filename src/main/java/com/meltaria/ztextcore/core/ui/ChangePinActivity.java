/*
 * Lets the user change a PIN. Three fields (old, new, confirm) control an OK button, and pressing
 * it checks that new and confirm match before handing a CHANGE_PIN operation to MmsApp's task
 * runner, with this activity as the TaskCallback. onThreadProcess produces the TaskResult by
 * reading the fields and consulting KeyStoreManager. onThreadPostExecute then shows a success or
 * error dialog, or wipes data and finishes with a restart flag. A boolean guarded by
 * lockTaskThread blocks a second task while one is pending, and it is saved in the instance state
 * so a recreated activity can reattach to the running task.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltaria.ztextcore.core.ColorIds;
import com.meltaria.ztextcore.core.DrawableIds;
import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.keystore.KeyResult;
import com.meltaria.ztextcore.core.keystore.KeyStatus;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.meltaria.ztextcore.core.tasks.OperationType;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;
import com.ts.data.IdentityKeyAccessor;

public class ChangePinActivity extends Activity implements TaskCallback {

    private static final String TAG = ChangePinActivity.class.getName();

    /**
     * Every button dismisses the dialog first. Only the positive button finishes the activity, and
     * showAlert only ever sets a positive button.
     */
    private DialogInterface.OnClickListener alertDialogPinChangeSuccessListener =
        new DialogInterface.OnClickListener() {

        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    break;
            }
        }
    };

    /**
     * Guards threadTaskRunning and currentAction so the check-and-set in startThreadTask and the
     * reset in onThreadPostExecute cannot interleave.
     */
    private final Object lockTaskThread = new Object();

    /**
     * Set by startThreadTask and cleared in onThreadPostExecute; while it is true, further OK
     * presses start nothing. It is saved under the key "threadTaskRunning" across recreation.
     */
    private boolean threadTaskRunning = false;

    /**
     * Selects the work onThreadProcess performs; it stays null until startThreadTask sets it.
     */
    private OperationType currentAction = null;

    /**
     * Serializes building and showing dialogs in showAlert.
     */
    private final Object lock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window's contents, including the PIN fields, out of screenshots
        // and non-secure displays; it is applied only on Honeycomb and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Set before setContentView so the layout inflates with the Holo theme.
        setTheme(android.R.style.Theme_Holo);

        MmsApp app = MmsApp.getInstance();

        // Replaces the standard action bar contents with a custom layout; its title, icon and home
        // area are filled in below.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(LayoutIds.actionBarCustom);
        View actionBarView = actionBar.getCustomView();

        TextView actionBarText = (TextView)actionBarView.findViewById(ViewIds.actionBarTitle);
        actionBarText.setText(getTitle());

        setContentView(LayoutIds.changePin);

        final EditText pinOld = (EditText) findViewById(ViewIds.pinOld);
        final EditText pinNew = (EditText) findViewById(ViewIds.pinNew);
        final EditText pinConfirm = (EditText) findViewById(ViewIds.pinConfirm);
        final View pinOldBorder = findViewById(ViewIds.pinOldBorder);
        final View pinNewBorder = findViewById(ViewIds.pinNewBorder);
        final View pinConfirmBorder = findViewById(ViewIds.pinConfirmBorder);
        final Button buttonOk = (Button) findViewById(ViewIds.buttonOk);

        // Restored before the fields are wired, so a task still running from the previous instance
        // is reattached to this one.
        if (savedInstanceState != null) {
            onRestoreThreadState(savedInstanceState);
        }

        app.linkFocusColor(pinOld, pinOldBorder);
        app.linkFocusColor(pinNew, pinNewBorder);
        app.linkFocusColor(pinConfirm, pinConfirmBorder);

        pinOld.requestFocus();
        // Highlights the first field's border as focused from the start.
        pinOldBorder.setBackgroundColor(getResources().getColor(ColorIds.focusedColor));

        setLayoutEnabled(true);

        // Starts with all three fields empty; this also moves focus back to the old-PIN field.
        clearEditTextFields();

        // Enter or DPAD-centre moves focus from old to new, then to confirm, then to the OK
        // button; only the last step also hides the keyboard.
        setKeyListener(pinOld, pinNew, false);
        setKeyListener(pinNew, pinConfirm, false);
        setKeyListener(pinConfirm, buttonOk, true);

        // Every edit rechecks whether all three fields are non-empty.
        setTextChangedListener(pinOld);
        setTextChangedListener(pinNew);
        setTextChangedListener(pinConfirm);

        // Runs once so the OK button starts disabled while the fields are empty.
        checkEnableButtons();

        pinOld.requestFocus();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onOk();
            }
        });

        ImageView iconActionBar = (ImageView)actionBarView.findViewById(ViewIds.actionBarIcon);
        iconActionBar.setImageResource(DrawableIds.actionBarIcon);

        // The home area of the custom action bar closes the screen, the same as Back.
        LinearLayout homeLayout = (LinearLayout)actionBarView.findViewById(ViewIds.actionBarHome);
        homeLayout.setVisibility(View.VISIBLE);
        homeLayout.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onClose();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideSoftKeyboard();
        return false;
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
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_CALL:
                break;
            case KeyEvent.KEYCODE_BACK:
                onClose();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Called after every outcome, including a mismatch and errors, so entered PINs do not stay in
     * the fields.
     */
    private void clearEditTextFields() {
        final EditText pinOld = (EditText) findViewById(ViewIds.pinOld);
        final EditText pinNew = (EditText) findViewById(ViewIds.pinNew);
        final EditText pinConfirm = (EditText) findViewById(ViewIds.pinConfirm);

        pinOld.setText("");
        pinNew.setText("");
        pinConfirm.setText("");

        pinOld.requestFocus();
    }

    /**
     * OK is enabled only when all three fields are non-empty; content is not compared here. For
     * example, old "1234", new "5" and confirm "6" still enable it.
     */
    final void checkEnableButtons() {
        final EditText pinOld = (EditText) findViewById(ViewIds.pinOld);
        final EditText pinNew = (EditText) findViewById(ViewIds.pinNew);
        final EditText pinConfirm = (EditText) findViewById(ViewIds.pinConfirm);
        final Button buttonOk = (Button) findViewById(ViewIds.buttonOk);
        boolean enable = true;

        if (pinOld.getText().toString().length() == 0) {
            enable = false;
        } else if (pinNew.getText().toString().length() == 0) {
            enable = false;
        } else if (pinConfirm.getText().toString().length() == 0) {
            enable = false;
        }

        buttonOk.setEnabled(enable);
    }

    private void onClose() {
        finish();
    }

    /**
     * Clears MmsApp caches and finishes with RESULT_OK and the extra "restart_app" set to true,
     * for the calling activity to act on after a wipe.
     */
    private void onDataReset() {
        MmsApp.clearCaches();

        Intent intent = new Intent();
        intent.putExtra("restart_app", true);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Checks only that new and confirm are equal; the old PIN is checked later in changePin. On a
     * mismatch all three fields are cleared and an error dialog is shown, and no task starts.
     */
    final void onOk() {
        final EditText pinNew = (EditText) findViewById(ViewIds.pinNew);
        final EditText pinConfirm = (EditText) findViewById(ViewIds.pinConfirm);

        if (pinNew.getText().toString().equals(pinConfirm.getText().toString()) == false) {

            clearEditTextFields();

            showAlert(getString(StringIds.errorTitle),
                getString(StringIds.pinsDoNotMatch), null);
        } else {
            startThreadTask(OperationType.CHANGE_PIN);
        }
    }

    private void setKeyListener(EditText editText, final View nextField,
            final boolean closeKeyboard) {
        // Both the down and up events of Enter or DPAD-centre are consumed so the key never
        // reaches the field. The focus move happens only on ACTION_UP, so it fires once per press.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean handled = false;

                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER) {

                    if (event.getAction() == KeyEvent.ACTION_UP) {

                        if (closeKeyboard) {
                            hideSoftKeyboard();
                        }

                        if (nextField != null) {
                            nextField.requestFocus();
                        }
                    }

                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     * Enables or disables the form container and its direct children only; deeper descendants are
     * not touched.
     */
    private void setLayoutEnabled(boolean enabled) {
        LinearLayout formLayout = (LinearLayout) findViewById(ViewIds.formLayout);
        for (int x = 0; x < formLayout.getChildCount(); x++) {
            formLayout.getChildAt(x).setEnabled(enabled);
        }
        formLayout.setEnabled(enabled);
    }

    /**
     * The old-PIN field is used only to obtain the window token. Any exception is swallowed so a
     * failed hide never interrupts the caller.
     */
    final void hideSoftKeyboard() {
        try {
            EditText pinOld = (EditText)findViewById(ViewIds.pinOld);
            InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(pinOld.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) { }
    }

    private void setTextChangedListener(TextView textView) {
        // Only afterTextChanged does work, so the button state reflects the text after each edit
        // is applied.
        textView.addTextChangedListener(new TextWatcher() {
            public final void afterTextChanged(Editable s) {
                checkEnableButtons();
            }

            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Shows a non-cancellable dialog with a single Ok button; a null okListener just lets the
     * dialog close. Back, camera and call keys are swallowed, so only Ok dismisses it.
     */
    private void showAlert(String title, String message, DialogInterface.OnClickListener okListener) {

        synchronized (lock) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();

            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.setTitle(title);
            dialog.setMessage(message);

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", okListener);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean consume = false;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_CAMERA:
                        case KeyEvent.KEYCODE_CALL:
                        case KeyEvent.KEYCODE_BACK:
                            consume = true;
                            break;
                    }
                    return consume;
                }
            });

            dialog.show();
        }
    }

    @Override
    public void onThreadProgressUpdate(String statusMessage) {
    }

    @Override
    public void onThreadPostExecute(TaskResult result) {

        synchronized (lockTaskThread) {
            threadTaskRunning = false;
        }

        MmsApp.getInstance().reset();

        switch (result.getResultCode()) {

            case resultPinChangeSuccess:
                clearEditTextFields();
                showAlert(getString(StringIds.pinChangedTitle),
                    getString(StringIds.pinChangedMessage),
                    alertDialogPinChangeSuccessListener);
                break;

            case resultDataReset:
                clearEditTextFields();
                onDataReset();
                break;

            case resultError:
                clearEditTextFields();
                showAlert(getString(StringIds.errorTitle), result.getMessage(), null);
                break;
        }
    }

    /**
     * Chooses the outcome from KeyStoreManager's key result and the entered PINs. For example,
     * with status resultOk, an old field of "1111" and getAlias() returning "2222", the result is
     * an incorrect-password error. If the two match, the alias becomes the new PIN and the store
     * is marked encrypted. Otherwise, a key-result message equal to the zero-attempts text
     * triggers a data wipe, and any other message is reported as the error.
     */
    private TaskResult changePin() {

        EditText pinOld = (EditText) findViewById(ViewIds.pinOld);
        EditText pinNew = (EditText) findViewById(ViewIds.pinNew);

        String currentPin = pinOld.getText().toString();
        String newPin = pinNew.getText().toString();

        TaskResult result = null;
        KeyResult keyResult = KeyStoreManager.getKeyResult();

        if (keyResult.getStatus() == KeyStatus.resultOk && !currentPin.equals(KeyStoreManager.getAlias())) {
            result = new TaskResult(ResultCode.resultError, getString(StringIds.incorrectPasswordMessage));
        } else if (keyResult.getStatus() == KeyStatus.resultOk) {

            KeyStoreManager.setAlias(newPin);
            KeyStoreManager.setEncrypted(true);

            result = new TaskResult(ResultCode.resultPinChangeSuccess);

        } else if ("Incorrect PIN. 0 attempts remaining, data will now be wiped.".equals(keyResult.getMessage())) {
            result = new TaskResult(ResultCode.resultDataReset, resetData());
        } else {
            result = new TaskResult(ResultCode.resultError, keyResult.getMessage());
        }

        return result;
    }

    /**
     * Wipes keys through KeyStoreManager, clears the identity key accessor and every default
     * shared preference, then drops the alias and marks the store unencrypted. It returns the
     * message from resetKeys, which becomes the TaskResult message.
     */
    private String resetData() {
        String message = KeyStoreManager.resetKeys(getApplicationContext());

        IdentityKeyAccessor keyAccessor = IdentityKeyAccessor.getInstance(getApplicationContext());
        keyAccessor.clear();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.clear();
        // commit writes synchronously, so the preferences are cleared before the method returns.
        editor.commit();

        KeyStoreManager.setAlias(null);
        KeyStoreManager.setEncrypted(false);

        return message;
    }

    /**
     * Allows only one task at a time: a call made while one is running returns with no effect. The
     * flag and the action are set under the lock, while the task itself is started outside it.
     */
    public void startThreadTask(OperationType currentAction) {

        synchronized (lockTaskThread) {

            if (threadTaskRunning) {
                return;
            }

            this.currentAction = currentAction;
            threadTaskRunning = true;
        }

        MmsApp app = MmsApp.getInstance();

        switch (currentAction) {

            case CHANGE_PIN:
                app.runThreadTask(this, this, getString(StringIds.changingPinTitle),
                    getString(StringIds.changingPinMessage));
                break;
        }
    }

    /**
     * Reads the saved flag; if a task was running, attaches this new activity instance to it as
     * the callback.
     */
    public void onRestoreThreadState(Bundle savedInstanceState) {
        threadTaskRunning = savedInstanceState.getBoolean("threadTaskRunning");

        if (threadTaskRunning) {
            MmsApp.getInstance().attachThreadTask(this, this);
        }
    }

    @Override
    public TaskResult onThreadProcess() {

        TaskResult result = null;

        switch (currentAction) {

            case CHANGE_PIN:
                result = changePin();
                break;
            default:
                result = new TaskResult(ResultCode.resultOk);
                break;
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveThreadState(outState);
    }

    /**
     * Saves the running flag for onRestoreThreadState and dismisses the progress display held by
     * MmsApp.
     */
    public void onSaveThreadState(Bundle outState) {
        outState.putBoolean("threadTaskRunning", threadTaskRunning);
        MmsApp.getInstance().dismissProgress();
    }

}
