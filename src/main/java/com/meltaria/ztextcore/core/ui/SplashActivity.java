/*
 * Runs a splash screen that checks in a task whether the key store holds a key, keeps the screen
 * up for at least SPLASH_TIME, then opens the next screen and closes itself. onCreate reads the
 * master secret from the launching intent and starts the CHECK_KEY_EXISTS task through the app
 * object. As a TaskCallback, onThreadProcess does the work for currentAction and
 * onThreadPostExecute routes on the result code, passing the master secret on. threadTaskRunning,
 * guarded by lockTaskThread, keeps a second task from starting, and is saved across recreation so
 * a new instance reattaches to the running task.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.meltaria.ztextcore.core.ExpireTime;
import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.meltaria.ztextcore.core.tasks.OperationType;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;
import com.ts.crypto.MasterSecret;

public class SplashActivity extends Activity implements TaskCallback {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Minimum time in milliseconds that checkKeyExists takes before returning.
     */
    private static final int SPLASH_TIME = 2000;
    
    /**
     * Taken from the "master_secret" extra in onCreate and forwarded under the same key to
     * whichever activity comes next; null if the extra is absent.
     */
    private MasterSecret masterSecret;

    /**
     * Dismisses the dialog for any button, but only the positive button also closes this activity.
     */
    private OnClickListener alertDialogNoMscListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
            }
        }
    };
    
   
    /**
     * Guards the check-and-set of threadTaskRunning and currentAction in startThreadTask, and the
     * reset in onThreadPostExecute.
     */
    private final Object lockTaskThread = new Object();
    private boolean threadTaskRunning = false;
    private OperationType currentAction = null;
    
    /**
     * Serializes dialog building in showAlert.
     */
    private final Object lock = new Object();

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Blocks the calling thread, so it belongs on the task side; returns resultKeyExists or
     * resultKeyDoesNotExist from KeyStoreManager.isAvailable.
     */
    private TaskResult checkKeyExists() {
        TaskResult result;
        long startTime = System.currentTimeMillis();
        KeyStoreManager.clearCertificate();        
        if (!KeyStoreManager.isAvailable(getApplicationContext())) {
            result = new TaskResult(ResultCode.resultKeyDoesNotExist);
        } else {
            result = new TaskResult(ResultCode.resultKeyExists);
        }

        // keep the splash screen visible for at least SPLASH_TIME
        while (System.currentTimeMillis() - startTime < SPLASH_TIME) {
            // Polls in 50 ms steps: if the key check took 300 ms, the loop waits about 1700 ms
            // more; if it took over 2000 ms, it does not wait. Interrupts are ignored, so waiting
            // always runs to the full time.
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                
            }
        }
        return result;
    }

    protected void cleanup() {
        System.gc();
    }

    /**
     * ExpireTime.NotSet sends the user to the settings screen, anything else to the conversation
     * list; both paths finish so the splash leaves the back stack.
     */
    private void showSecureMessageSettingsOrConversationListActivity() {
        if (MmsApp.getExpireTime(this) == ExpireTime.NotSet){
            Intent intent = new Intent(this, SetSecureMessageSettingsActivity.class);
            intent.putExtra("master_secret", masterSecret);
            startActivity(intent);
            finish();  
        }
        else {
            Intent intent = new Intent(this, ConversationListActivity.class);
            intent.putExtra("master_secret", masterSecret);
            startActivity(intent);
            finish();  
        }   
    }

    private void showCreateProfileActivity() {
        Intent intent = new Intent(this, CreateProfileActivity.class);
        intent.putExtra("master_secret", masterSecret);
        startActivity(intent);
        finish();
    }

    private void showLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("master_secret", masterSecret);
        startActivity(intent);
        finish();
    }
    
    /**
     * Builds a dialog that cannot be cancelled by touch or the back key, so the Ok button is the
     * only way to close it.
     */
    private void showAlert(String title, String message, OnClickListener listener) {
        synchronized (lock) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", listener);      
            // Consumes back, call and camera while the dialog shows; other keys get normal
            // handling.
            alertDialog.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_CALL:
                        case KeyEvent.KEYCODE_CAMERA:
                            return true;
                    }
                    return false;
                }
            });
            alertDialog.show();
        }
    }
    
    @Override
    public void finish() {
        super.finish();
        // Turns off the exit animation, matching setWindowAnimations(0) in onCreate.
        overridePendingTransition(0, 0);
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setWindowAnimations(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // FLAG_SECURE keeps this window out of screenshots and the recent-apps preview.
            getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        }
        setContentView(LayoutIds.activitySplash);
        MmsApp mmsApp = MmsApp.getInstance();

        // Restoring first sets threadTaskRunning, so a recreated instance with a task in flight
        // reattaches below instead of starting a second one.
        if (savedInstanceState != null) {            
            onRestoreThreadState(savedInstanceState);
        }
        
        mmsApp.isSigned();
        
        this.masterSecret = getIntent().getParcelableExtra("master_secret");
        if (!threadTaskRunning) {
            startThreadTask(OperationType.CHECK_KEY_EXISTS);
        }        
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, call and camera are consumed so they cannot leave the splash; other keys return
        // false without Activity's default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveThreadState(outState);
    }

    /**
     * Records whether a task is running and asks the app object to dismiss its progress display
     * before this instance goes away.
     */
    public void onSaveThreadState(Bundle outState) {
        outState.putBoolean("threadTaskRunning", threadTaskRunning);
        MmsApp mmsApp = MmsApp.getInstance();
        mmsApp.dismissProgress();
    }

    public void onRestoreThreadState(final Bundle savedInstanceState) {
        this.threadTaskRunning = savedInstanceState.getBoolean("threadTaskRunning");
        // Links this new instance as the task's callback so the result still reaches
        // onThreadPostExecute.
        if (this.threadTaskRunning) {
            MmsApp.getInstance().attachThreadTask(this, this);
        }
    }

    @Override
    public void onThreadPostExecute(final TaskResult pResult) {
        // Cleared before routing, so startThreadTask would accept a new task from here on.
        synchronized (lockTaskThread) {
            this.threadTaskRunning = false;
        }
        MmsApp.getInstance().reset();
        // resultError finishes with no next screen; any other code, such as resultOk, leaves the
        // splash showing.
        switch (pResult.getResultCode()) {
            case resultKeyExists: {
                MmsApp.getInstance().isSecure();
                showSecureMessageSettingsOrConversationListActivity();
                break;
            }
            case resultKeyDoesNotExist: {
                MmsApp.getInstance().isSecure();
                showCreateProfileActivity();
                break;
            }
            case resultError: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onThreadProgressUpdate(final String progressInfo) {
        
    }

    @Override
    public TaskResult onThreadProcess() {
        TaskResult result = null;
        // currentAction is set in startThreadTask; any action other than CHECK_KEY_EXISTS leaves
        // result null and yields resultOk.
        switch (currentAction) {
            case CHECK_KEY_EXISTS:
                result = checkKeyExists();
                break;
        }
        if (result == null) {
            result = new TaskResult(ResultCode.resultOk);
        }
        return result;
    }

    public void startThreadTask(OperationType operation) {
        // Check and set happen under one lock, so of two racing calls only one marks the task
        // running; the other returns without doing anything.
        synchronized (lockTaskThread) {
            if (this.threadTaskRunning) {
                return;
            }
            this.currentAction = operation;
            this.threadTaskRunning = true;
        }
        MmsApp mmsApp = MmsApp.getInstance();
        switch (operation) {
            case CHECK_KEY_EXISTS:
                mmsApp.runThreadTask(this, this, null, null);
                break;
        }
    }
}
