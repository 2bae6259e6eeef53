/*
 * Checks whether this app is the system's default SMS app, then either opens RoutingActivity or
 * asks the user to make it the default. onCreate starts the check through MmsApp's task runner,
 * with this activity as the TaskCallback. The runner calls onThreadProcess to do the work and
 * onThreadPostExecute to act on the result. The threadTaskRunning flag, guarded by lockTaskThread,
 * is saved across recreation so a rebuilt activity reattaches to the running check instead of
 * starting another.
 */
package com.meltaria.ztextcore.core.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.tasks.OperationType;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;

public class CheckIfDefaultSmsAppActivity extends Activity implements TaskCallback {
  private static final String TAG = CheckIfDefaultSmsAppActivity.class.getSimpleName();

  /**
   * Request code that onActivityResult matches to recognise the reply from the change-default
   * dialog.
   */
  private static final int REQUEST_SET_DEFAULT_SMS_APP = 0;

  /**
   * True from startThreadTask until onThreadPostExecute; restored in onRestoreThreadState so
   * onCreate skips starting a second check.
   */
  private boolean threadTaskRunning = false;
  private final Object lockTaskThread = new Object();

  /**
   * Set by startThreadTask before the task runs and read by onThreadProcess to choose the work.
   */
  private OperationType currentAction = null;

  /**
   * Minimum duration of the check, in milliseconds.
   */
  private static final int CHECK_TIME = 500;

  private TaskResult checkIfDefaultSmsApp() {
    //give a minimum time how much the checking takes so the user is
    //aware something is happening

    long tsStart = System.currentTimeMillis();
    final TaskResult res;

    if (isDefaultSmsApp(this))
      res = new TaskResult(ResultCode.resultIsDefaultSmsApp);
    else
      res = new TaskResult(ResultCode.resultNotDefaultSmsApp);

    // Pads the check to CHECK_TIME in 50 ms sleeps: if the lookup took 20 ms, about ten sleeps
    // follow. Interrupts are ignored, so the wait still completes.
    while (System.currentTimeMillis() - tsStart < CHECK_TIME) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
      }
    }
    return res;
  }

  private boolean isDefaultSmsApp(final Context context) {
    // Below KitKat, the code treats the app as the default, so older devices go straight to
    // routing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // If no default is set and the lookup returns null, equals yields false.
      return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    } else
      return true;
  }

  private void onIsDefaultSmsApp() {
    startRoutingActivity();
  }

  @SuppressLint("InlinedApi")
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void onNotDefaultSmsApp() {
    // Only KitKat and later reach this method, because isDefaultSmsApp returns true on earlier
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      //show default app dialog
      final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
      intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
      // The user's choice comes back through onActivityResult.
      startActivityForResult(intent, REQUEST_SET_DEFAULT_SMS_APP);
    }
  }

  private void startRoutingActivity() {
    startActivity(new Intent(this, RoutingActivity.class));
    // Finishing removes this screen, so going back from routing does not return here.
    finish();
  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_SET_DEFAULT_SMS_APP:
        // RESULT_OK means the user accepted the change; any other result closes the activity.
        if (resultCode == Activity.RESULT_OK) {
          startRoutingActivity();
        } else {
          // change not granted
          finish();
        }
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setWindowAnimations(0);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    setContentView(LayoutIds.checkIfDefaultSmsAppLayout);

    if (savedInstanceState != null) {
      onRestoreThreadState(savedInstanceState);
    }

    // Starts the check only on a fresh start or when no check was running at save time.
    if (!threadTaskRunning)
      startThreadTask(OperationType.CHECK_IF_DEFAULT_SMS_APP);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes the camera, call and back keys so the user cannot leave during the check.
    if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_CALL
        || keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  public void onRestoreThreadState(final Bundle savedInstanceState) {
    threadTaskRunning = savedInstanceState.getBoolean("threadTaskRunning");

    // Hands the running task this new instance, so its result reaches the live activity.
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
    onSaveThreadState(outState);
  }

  public void onSaveThreadState(final Bundle outState) {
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
  public void onThreadPostExecute(final TaskResult result) {
    synchronized (lockTaskThread) {
      // Cleared under the same lock that startThreadTask checks, so a new check can start
      // afterwards.
      threadTaskRunning = false;
    }

    MmsApp.getInstance().reset();

    switch (result.getResultCode()) {
      case resultIsDefaultSmsApp:
        onIsDefaultSmsApp();
        break;
      case resultNotDefaultSmsApp:
        onNotDefaultSmsApp();
        break;
      case resultError:
        finish();
        break;
    }
  }

  @Override
  public TaskResult onThreadProcess() {
    final TaskResult res;

    // Any action other than the check yields resultOk.
    switch (currentAction) {
      case CHECK_IF_DEFAULT_SMS_APP:
        res = checkIfDefaultSmsApp();
        break;
      default:
        res = new TaskResult(ResultCode.resultOk);
    }

    return res;
  }

  @Override
  public void onThreadProgressUpdate(final String result) {
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return false;
  }

  public void startThreadTask(final OperationType action) {
    // Checking and setting the flag under the lock ensures that only one of two overlapping calls
    // starts a task.
    synchronized (lockTaskThread) {
      if (threadTaskRunning)
        return;

      currentAction = action;
      threadTaskRunning = true;
    }

    final MmsApp app = MmsApp.getInstance();

    switch (action) {
      case CHECK_IF_DEFAULT_SMS_APP:
        // This activity is passed both as the context and as the callback that receives
        // onThreadProcess and onThreadPostExecute.
        app.runThreadTask(this, this, null, null);
        break;
    }
  }
}
