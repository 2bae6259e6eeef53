/*
 * Shows the subject name and fingerprint of the certificate in the local keystore, on a window
 * flagged secure. onCreate clears the text views and, unless a restored state says a task is
 * already running, asks MmsApp to run a task with this activity as callback. onThreadProcess does
 * the keystore lookup and onThreadPostExecute fills the views on success. The threadTaskRunning
 * flag, guarded by lockTaskThread, allows one task at a time and is kept in the saved instance
 * state, so a recreated activity reattaches instead of starting a second lookup.
 */
package com.meltaria.ztextcore.core.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltaria.ztextcore.core.DrawableIds;
import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.crypto.CertificateUtil;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.meltaria.ztextcore.core.tasks.OperationType;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;

import java.security.cert.X509Certificate;

public class ViewMyKeyActivity extends Activity
   implements TaskCallback 
{
   private static final String TAG = ViewMyKeyActivity.class.getName();

   /**
    * Platform line separator placed between each label and its value in displayKeyDetails.
    */
   private static String newline = System.getProperty("line.separator");

   // store result details here
   private String encryptionKeyDetails = null;
   private String encryptionFingerprint = null;
   private String signingKeyDetails = null;
   private String signingFingerprint = null;

   /**
    * Guards threadTaskRunning and currentAction, which are written here on the calling side and
    * again when the task result comes back.
    */
   private final Object lockTaskThread = new Object();
   private boolean threadTaskRunning = false;
   /**
    * Set in startThreadTask before the task runs; onThreadProcess reads it to pick which work to
    * do.
    */
   private OperationType currentAction = null;

   private void clearKeyDetails()
   {
      TextView encryptionKeyDetailsView = (TextView) findViewById(ViewIds.encryptionKeyDetailsText);
      TextView encryptionFingerprintView = (TextView) findViewById(ViewIds.encryptionFingerprintText);
      TextView signingKeyDetailsView = (TextView) findViewById(ViewIds.signingKeyDetailsText);
      TextView signingFingerprintView = (TextView) findViewById(ViewIds.signingFingerprintText);

      encryptionKeyDetailsView.setText("");
      encryptionFingerprintView.setText("");
      signingKeyDetailsView.setText("");
      signingFingerprintView.setText("");
   }

   private void displayKeyDetails()
   {
      TextView encryptionKeyDetailsView = (TextView) findViewById(ViewIds.encryptionKeyDetailsText);
      TextView encryptionFingerprintView = (TextView) findViewById(ViewIds.encryptionFingerprintText);
      TextView signingKeyDetailsView = (TextView) findViewById(ViewIds.signingKeyDetailsText);
      TextView signingFingerprintView = (TextView) findViewById(ViewIds.signingFingerprintText);

      encryptionKeyDetailsView.setText("Encryption Key Details: "+newline+encryptionKeyDetails);
      encryptionFingerprintView.setText("Fingerprint: "+newline+encryptionFingerprint);
      signingKeyDetailsView.setText("Signing Key Details: "+newline+signingKeyDetails);
      signingFingerprintView.setText("Fingerprint: "+newline+signingFingerprint);
   }

   private void onClose()
   {
      finish();
   }

   /**
    * View the user's own key
    */
   private TaskResult viewMyKey() {
      // Any exception from the keystore or certificate helpers is caught and returned as
      // resultError carrying the exception, so a failed lookup never throws out of
      // onThreadProcess. Only the encryption fields are written here.
      TaskResult taskResult;

      try {
         // get the certificate out of the local keystore.
         final X509Certificate encryptionCertificate = KeyStoreManager.getCertificate(getApplicationContext());
         encryptionKeyDetails = CertificateUtil.subjectName(encryptionCertificate);
         encryptionFingerprint = CertificateUtil.fingerprint(encryptionCertificate);

         taskResult = new TaskResult(ResultCode.resultOk);
      } catch (Exception ex) {
         taskResult = new TaskResult(ResultCode.resultError, ex);
      }

      return taskResult;
   }
   @SuppressLint("NewApi")
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // FLAG_SECURE keeps the key details out of screenshots and non-secure displays, and is
      // applied only on API 11 and later.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
         WindowManager.LayoutParams.FLAG_SECURE);
      }

      setContentView(LayoutIds.viewMyKey);

      // The title bar is replaced by a custom layout, and the activity title is copied into its
      // title view.
      ActionBar actionBar = getActionBar();
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

      actionBar.setCustomView(LayoutIds.customActionBar);
      View viewActionBar = actionBar.getCustomView();

      TextView textviewTitle = (TextView) viewActionBar.findViewById(ViewIds.actionBarTitle);
      textviewTitle.setText(getTitle());

      // Restoring comes before the start check below, so a task still running from a previous
      // instance is reattached and the flag stops a duplicate start.
      if (savedInstanceState != null )
         onRestoreThreadState(savedInstanceState);

      // The views stay blank until a successful result arrives in onThreadPostExecute.
      clearKeyDetails();

      // fire off the task to start the process
      if (!threadTaskRunning)
         startThreadTask(OperationType.VIEW_MY_KEY);

      // get a handle to the close image
      ImageView image = (ImageView) viewActionBar.findViewById(ViewIds.actionBarCloseImage);
      image.setImageResource(DrawableIds.closeIcon);

      // get a handle to the entire image-textview
      LinearLayout layout = (LinearLayout) viewActionBar.findViewById(ViewIds.actionBarCloseLayout);
      layout.setVisibility(View.VISIBLE);

      layout.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            ViewMyKeyActivity.this.finish();
         }
      });


   }

   @Override
   public boolean onKeyDown (int keyCode, KeyEvent event) {
      // Camera and call keys are swallowed, and back closes the screen. Enter and every other key
      // return false, leaving them unhandled here.
      boolean handled = false;

      switch (keyCode) {

      // Camera and call buttons are consumed
      case KeyEvent.KEYCODE_CAMERA:
      case KeyEvent.KEYCODE_CALL:
         handled = true;
         break;

         // Return
      case KeyEvent.KEYCODE_ENTER:
         handled = false;
         break;

         // Back closes the screen.
      case KeyEvent.KEYCODE_BACK:
         finish();
         handled = true;
         break;
      }

      return handled;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      return false;
   }

   @Override
   protected void onPause()
   {
      super.onPause();
   }

   public void onRestoreThreadState(Bundle savedInstanceState)
   {
      // getBoolean yields false when the key is absent, which means a task gets started.
      threadTaskRunning = savedInstanceState.getBoolean("threadTaskRunning");

      if (threadTaskRunning)
         // If a thread task was running, reconnect to it now.
         MmsApp.getInstance().attachThreadTask(this, this);
   }

   @Override
   protected void onResume()
   {
      super.onResume();

   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      onSaveThreadState(outState); 
   }

   public void onSaveThreadState(Bundle outState)
   {
      // Remember whether a task is running.
      outState.putBoolean("threadTaskRunning", threadTaskRunning);

      // Kill any progress dialogs that're currently running.
      MmsApp.getInstance().dismissProgress();
   }


   @Override
   protected void onStart()
   {
      super.onStart();

   }

   @Override
   protected void onStop()
   {
      super.onStop();

   }

   @Override
   public void onThreadPostExecute(TaskResult taskResult)
   {
      // The flag is cleared under the lock so a later startThreadTask is allowed to run again.
      synchronized (lockTaskThread) {
         threadTaskRunning = false;
      }

      MmsApp.getInstance().reset();

      // Only resultOk updates the views. On an error they stay as cleared in onCreate, and the
      // exception is not shown.
      switch (taskResult.getResultCode()) {
      case resultOk:
         this.displayKeyDetails();
         break; 

      default:
         break; 
      } // switch

   }

   @Override
   public TaskResult onThreadProcess()
   {
      TaskResult taskResult;

      // Any action other than VIEW_MY_KEY does no work and reports resultOk.
      switch (currentAction) {
      case VIEW_MY_KEY:
         taskResult = viewMyKey();
         break;

      default:
         taskResult = new TaskResult(ResultCode.resultOk);
         break;
      }

      return(taskResult);
   }


   @Override
   public void onThreadProgressUpdate(String text)
   {
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      return false;
   }
   public void startThreadTask(OperationType operationType)
   {
      // The check and the claim happen together under the lock, so when two calls race, only the
      // first starts a task and the second returns immediately.
      synchronized (lockTaskThread) {
         if (threadTaskRunning) {
            return;
         }

         // Take ownership of the processing thread.
         currentAction = operationType;
         threadTaskRunning = true;
      }

      MmsApp mmsApp = MmsApp.getInstance();

      // Only VIEW_MY_KEY is handed to MmsApp. Null progress title and message are passed for it,
      // and any other type leaves the flag set without running anything.
      switch (operationType) {
      case VIEW_MY_KEY:
         mmsApp.runThreadTask(this, // callback
               this, // context
               null, // progress title
               null); // progress message
         break; 

      default:
         break;
      }
   }

}
