package com.meltaria.ztextcore.core.ui;

import android.app.ActionBar;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltaria.ztextcore.core.ExpireTime;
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
import com.ts.crypto.MasterSecret;

public class LoginActivity extends PassphraseRequiredSherlockFragmentActivity implements TaskCallback {
  private static final String TAG = LoginActivity.class.getName();
  private final Object lockTaskThread = new Object();
  private boolean threadTaskRunning = false;
  private OperationType currentAction = null;
  private final Object lock = new Object();
  private MasterSecret masterSecret;
  private boolean keystoreExists = false;

  final void checkEnableButtons() {
    final EditText pinText = (EditText)findViewById(ViewIds.pinText);
    final Button okButton = (Button)findViewById(ViewIds.okButton);

    String pin = pinText.getText().toString();
    // Ok is enabled only while the PIN field holds at least one character.
    okButton.setEnabled(pin.length() != 0);

  }

  final void hideSoftKeyboard() {
    try {
      final EditText pinText = (EditText)findViewById(ViewIds.pinText);
      InputMethodManager imm = (InputMethodManager)getSystemService(
          Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(pinText.getApplicationWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    } catch (Exception e) {
    }
  }

  private TaskResult login() {
    TaskResult result;

    final EditText pinText = (EditText)findViewById(ViewIds.pinText);
    final String pin = pinText.getText().toString();

    final KeyResult keyResult = KeyStoreManager.getLastResult();

    if (keyResult.getStatus() == KeyStatus.resultOk) {
      // successfully logged in and the password we have is the correct password

      // set the encryption alias so that the application can reference
      // it later, and set encryption on
      KeyStoreManager.setAlias(pin);
      KeyStoreManager.setEncrypted(true);
      // Read after the alias and encryption flag are set; onLoginComplete uses it to choose
      // between the conversation screens and profile creation.
      keystoreExists = KeyStoreManager.isAvailable(getApplicationContext());

      result = new TaskResult(ResultCode.resultLogin);
    } else if("Incorrect PIN. 0 attempts remaining, data will now be wiped.".equals(
          keyResult.getMessage())) {
      // we couldn't log in and the PIN has failed too many times, so we
      // reset the keys and settings here and have the user recreate the account
      final String resetResult = KeyStoreManager.resetKeys(getApplicationContext());
      keystoreExists = false;

      IdentityKeyAccessor.getInstance(getApplicationContext()).clear();
      final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.clear();
      editor.commit();

      KeyStoreManager.setAlias(null);
      KeyStoreManager.setEncrypted(false);

      result = new TaskResult(ResultCode.resultDataReset, resetResult);
    } else {
      // an error then
      result = new TaskResult(ResultCode.resultError, keyResult.getMessage());
    }

    return result;
  }


  /**
   * Closes the current activity
   */
  private void onClose() {
    finish();
  }

  /**
   * Calls the onMasterSecretCleared event as all data should be reset
   */
  private void onDataReset() {
    onMasterSecretCleared();
  }

  /**
   * Entry point to the application once a user has logged in
   */
  private void onLoginComplete() {
    if (keystoreExists) {
      // Redirect to Conversation List
      Intent intent;
      // With no expire time chosen yet, the user goes to the message settings screen before the
      // conversation list.
      if (MmsApp.getExpireTime(this) == ExpireTime.NotSet) {
        intent = new Intent(this, SetSecureMessageSettingsActivity.class);
      } else {
        intent = new Intent(this, ConversationListActivity.class);
      }
      // The master secret is passed to the next screen, and finish() takes the login screen off
      // the back stack.
      intent.putExtra("master_secret", masterSecret);
      startActivity(intent);
      finish();
    } else {  // No keystore exists yet
      // Redirect to create profile
      Intent intent = new Intent(this, CreateProfileActivity.class);
      intent.putExtra("master_secret", masterSecret);
      startActivity(intent);
      finish();
    }
  }

  /**
   * Event which is fired once the user has clicked on the ok button.
   * A background task will perform the login
   */
  final void onOkClicked() {
    // Cleared before each attempt so that only a successful login() can set it true again.
    keystoreExists = false;
    startThreadTask(OperationType.LOGIN);
  }

  /**
   * Sets a key listener on the edit control, so that on newline, the virtual
   * keyboard is hidden
   *
   * @param control the target edit control
   * @param fieldToFocus field which should receive the focus
   * @param closeKeyboard hide keyboard to true to hide, false to keep open
   */
  private void setKeyListener(final EditText control, final View fieldToFocus,
      final boolean closeKeyboard) {
    control.setOnKeyListener(new View.OnKeyListener() {
      public final boolean onKey(View v, int keyCode, KeyEvent event)
      {
        boolean retval = false;
        if ((keyCode == KeyEvent.KEYCODE_ENTER) ||
            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
        {
          // Focus moves and the keyboard hides only on key up, so each press acts once. Both down
          // and up are consumed so Enter never reaches the field as a newline.
          if (event.getAction() == KeyEvent.ACTION_UP)
          {
            if (closeKeyboard == true) {
              hideSoftKeyboard();
            }
            if (fieldToFocus != null) {
              fieldToFocus.requestFocus();
            }
          }
          retval = true;
        }
        return retval;
      }
    });
  }


  /**
   * Sets a change listener on the edit control. WHenever a change occurs
   * the buttons will be enabled or disabled
   *
   * @param control the edit control whose changed will trigger the button enable /
   * disable logic.
   */
  private void setTextChangedListener(final TextView control) {
    control.addTextChangedListener(new TextWatcher() {

      public final void afterTextChanged(Editable e)
      {
        checkEnableButtons();
      }

      public final void beforeTextChanged(CharSequence s,
          int start, int count, int after)
      {
        // do nothing
      }

      public final void onTextChanged(CharSequence s,
          int start, int before, int count)
      {
        // do nothing
      }

    });
  }

  /**
   * Clears the PIN field, hooks its key and change listeners and gives it the focus
   */
  private void setUserInfo() {
    final EditText pinText = (EditText)findViewById(ViewIds.pinText);
    final Button okButton = (Button)findViewById(ViewIds.okButton);

    // The field is cleared before the watcher is attached, so checkEnableButtons is called
    // directly to set the Ok state.
    pinText.setText("");
    setKeyListener(pinText, okButton, true);
    setTextChangedListener(pinText);

    checkEnableButtons();
    pinText.requestFocus();
  }

  /**
   * Shows a non-cancelable alert dialog with an ok button.
   *
   * @param title the alert dialog title
   * @param body the body text
   * @param okListener the click listener for the ok button (parameter may be null)
   */
  private void showAlert(String title, String body, DialogInterface.OnClickListener okListener) {
    synchronized (lock)
    {
      AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);

      AlertDialog dialog = alert.create();
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      dialog.setTitle(title);
      dialog.setMessage(body);
      dialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE,
          "Ok", okListener);

      // Hook the keypad events that change the state of the control.

      dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        public final boolean onKey (DialogInterface dialog, int keyCode,
            KeyEvent event)
        {
          boolean retval = false;

          // Camera, call and back are swallowed so the dialog can close only through its Ok
          // button.
          if ((keyCode == KeyEvent.KEYCODE_CAMERA) ||
              (keyCode == KeyEvent.KEYCODE_CALL) ||
              (keyCode == KeyEvent.KEYCODE_BACK))
          {
            retval = true;
          }
          return retval;
        }
      });

      dialog.show();
    }
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      // keep the login screen out of screenshots and the recent apps preview
      Window wnd = getWindow();
      wnd.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE);
    }

    setContentView(LayoutIds.loginActivity);

    MmsApp app = MmsApp.getInstance();
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setCustomView(LayoutIds.actionBarCustomTitle);

    TextView tv = (TextView)actionBar.getCustomView().findViewById(ViewIds.actionBarTitle);
    tv.setText(getTitle());

    if (savedInstanceState != null){
      onRestoreThreadState(savedInstanceState);
    }

    masterSecret = getIntent().getParcelableExtra("master_secret");

    EditText pinText = (EditText)findViewById(ViewIds.pinText);
    View pinFocusIndicator = findViewById(ViewIds.pinFocusIndicator);
    app.linkFocusColor(pinText, pinFocusIndicator);

    checkEnableButtons();
    setUserInfo();

    Button okButton = (Button)findViewById(ViewIds.okButton);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        onOkClicked();
      }
    });
  }

  @Override
  public void onDestroy()
  {
    @SuppressWarnings("unused")
    MasterSecret ms = masterSecret;
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean retval = true;

    // Catch the camera and call buttons, and back button, as they
    // could exit the login process

    if ((keyCode == KeyEvent.KEYCODE_CAMERA) ||
        (keyCode == KeyEvent.KEYCODE_CALL))
    {

    }
    else if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      onClose();
    }
    else
    {
      retval = false;
    }
    return retval;
  }

  @Override
  public void onMasterSecretCleared() {
    // RoutingActivity is started before the base class handles the cleared secret.
    Intent intent = new Intent(this, RoutingActivity.class);
    startActivity(intent);
    super.onMasterSecretCleared();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Restore the thread state
   */
  public void onRestoreThreadState(Bundle savedInstanceState) {
    // Keeps the running flag across recreation so a restored activity still ignores new clicks
    // while the earlier task is in progress.
    threadTaskRunning = savedInstanceState.getBoolean("threadTaskRunning");

    if (threadTaskRunning == true){
      MmsApp.getInstance().attachThreadTask(this, this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    onSaveThreadState(outState);
  }

  /**
   * Saves the thread state
   * @param outState Bundle to be passed in case the activity becomes destroyed
   */
  public void onSaveThreadState(Bundle outState) {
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
    // Cleared first so the user can start another attempt after an error.
    synchronized (lockTaskThread) {
      threadTaskRunning = false;
    }

    MmsApp.getInstance().reset();

    switch (result.getResultCode()) {
      case resultLogin:
        onLoginComplete();
        break;

      case resultDataReset:
        onDataReset();
        break;

      case resultError:
        // reset so that the user can retry
        final EditText pinText = (EditText)findViewById(ViewIds.pinText);
        pinText.setText("");

        showAlert(getString(StringIds.errorTitle), result.getMessage(), null);
        break;

      default:
        break;
    }
  }

  @Override
  public TaskResult onThreadProcess() {
    TaskResult result;

    // A switch on a null enum throws NullPointerException, so this relies on startThreadTask
    // having set currentAction.
    switch (currentAction) {
      case LOGIN:
        result = login();
        break;

      default:
        result = new TaskResult(ResultCode.resultOk);
        break;
    }

    return result;
  }

  @Override
  public void onThreadProgressUpdate(String progress) {
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    hideSoftKeyboard();
    // Returning false leaves the touch unconsumed. Tapping outside the field only hides the
    // keyboard.
    return false;
  }

  /**
   * Starts a task thread
   *
   * @param operationType the type of operation for the task thread to perform
   */
  public void startThreadTask(OperationType operationType) {
    // Only one task may run at a time. A tap while the flag is true is ignored until
    // onThreadPostExecute clears it.
    synchronized (lockTaskThread) {
      if (threadTaskRunning == true) {
        return;
      } else {
        // Set under the lock before the task starts because onThreadProcess switches on it.
        currentAction = operationType;
        threadTaskRunning = true;
      }
    }

    MmsApp app = MmsApp.getInstance();

    switch (operationType) {
      case LOGIN:
        app.runThreadTask(this, this, getString(StringIds.progressTitle),
            getString(StringIds.progressMessage));
        break;

      default:
        break;
    }
  }

}
