/*
 * Shows the security settings list (key management, secure message settings, factory reset) and
 * runs its load, logout and reset work through MmsApp.runThreadTask, with this activity as the
 * TaskCallback. startThreadTask stores the operation in currentAction and sets the running flag
 * under lockTaskThread. onThreadProcess then dispatches on currentAction, and onThreadPostExecute
 * clears the flag and acts on the result code: it fills the list, shows an alert or restarts. A
 * factory reset needs two confirmation dialogs before its task starts. The loaded, keystore and
 * running flags are kept in the instance state, so a recreated activity skips reloading or
 * reattaches to a task still running.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltaria.ztextcore.core.DrawableIds;
import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.meltaria.ztextcore.core.tasks.OperationType;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;
import com.ts.data.IdentityKeyAccessor;

import java.util.ArrayList;
import java.util.List;

public class SecuritySettingsActivity extends Activity implements TaskCallback {
	private static final String TAG = SecuritySettingsActivity.class
			.getName();
	
	/**
	 * Request code used by onChangePin; onActivityResult matches it before checking whether the
	 * child asked for a restart.
	 */
	private static final int RESTART_APPLICATION = 0;

	/**
	 * The clicked position indexes securitySettingsItemList, which refreshList fills in the same
	 * order it hands to the adapter, so position 2 is FACTORY_RESET_DATA.
	 */
	private AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
		
			SecuritySettingsItem item = (SecuritySettingsItem) securitySettingsItemList.get(position);
			switch (item) {
			case CHANGE_PIN:
				MmsApp.getInstance().isSecure();
				break;
			case KEY_MANAGEMENT:
				showKeyManagementActivity(); 
				break;
			case SECURE_MESSAGE_SETTINGS:
				showChangeSecureMessageSettingsActivity();
				break;
			// Only opens the first confirmation; nothing is deleted until the second dialog is
			// also confirmed.
			case FACTORY_RESET_DATA:
				showAlert(getString(StringIds.resetDataFirstTitle),
						getString(StringIds.resetDataFirstMessage),
						getString(StringIds.resetDataLabel),
						getString(StringIds.cancelLabel),
						alertDialogResetDataFirstDialogListener);
				break;
			case LOGOUT:
				MmsApp.getInstance().isSecure();
				break;
			default:
				break;
			}

		}
	};

	private DialogInterface.OnClickListener alertDialogLogoutListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The dialog is dismissed before the switch, so any button closes it and only the
			// positive one goes on to act.
			dialog.dismiss();
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				startThreadTask(OperationType.LOGOUT);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * First reset confirmation. Its positive button chains into the second dialog, so RESET_DATA
	 * starts only after two positive presses in a row.
	 */
	DialogInterface.OnClickListener alertDialogResetDataFirstDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				showAlert(getString(StringIds.resetDataSecondTitle),
						getString(StringIds.resetDataSecondMessage),
						getString(StringIds.confirmLabel),
						getString(StringIds.cancelLabel), alertDialogResetDataSecondDialogListener);
				break;
			default:
				break;
			}
		}
	};
	DialogInterface.OnClickListener alertDialogResetDataSecondDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				startThreadTask(OperationType.RESET_DATA);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Shown after a successful reset; its button is the only way out of the cancel-proof alert and
	 * leads to restartApp.
	 */
	private DialogInterface.OnClickListener alertDialogResetCompleteListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				MmsApp.getInstance().isSecure();
				restartApp();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Stays null until refreshList first runs, which is why onResume checks it.
	 */
	private SecuritySettingsAdapter adapter = null;
	/**
	 * Raw list of SecuritySettingsItem values, cast back on click; rebuilt under lock in
	 * refreshList and replaced in onDestroy.
	 */
	List securitySettingsItemList = new ArrayList();

	/**
	 * Serialises list rebuilding and dialog creation; lockTaskThread below guards only
	 * threadTaskRunning and currentAction.
	 */
	private final Object lock = new Object();
	private final Object lockTaskThread = new Object();

	/**
	 * True from startThreadTask until onThreadPostExecute, and saved across recreation; while set,
	 * further startThreadTask calls are dropped.
	 */
	private boolean threadTaskRunning = false;
	private OperationType currentAction = null;
	
	private boolean keystoreExists = false;
	private boolean securitySettingsDataLoaded = false;
	
	/**
	 * Records keystore availability and marks the data loaded, so a recreated activity goes
	 * straight to refreshList instead of loading again.
	 */
	private TaskResult loadSecuritySettingsData() {
		keystoreExists = KeyStoreManager.isAvailable(getApplicationContext());
		
		securitySettingsDataLoaded = true;
		return new TaskResult(ResultCode.resultSecuritySettingsDataLoaded);
	}

	/**
	 * Clears the keystore alias and encrypted flag; the resultLogout code makes
	 * onThreadPostExecute call restartApp.
	 */
	private TaskResult logout() {
		KeyStoreManager.setAlias(null);
		KeyStoreManager.setEncrypted(false);
				
		return new TaskResult(ResultCode.resultLogout);
	}

	/**
	 * Uses RESTART_APPLICATION as request code so a restart asked for by ChangePinActivity comes
	 * back through onActivityResult.
	 */
	private void onChangePin() {
		startActivityIfNeeded(new Intent(this, ChangePinActivity.class), RESTART_APPLICATION);
	}

	private void onClose() {
		finish();
	}

	/**
	 * Rebuilds from scratch on every call: clearing first keeps repeated calls, such as after a
	 * reload, from duplicating the three items, and a new adapter is bound each time.
	 */
	private void refreshList() {
		synchronized (lock) {
			securitySettingsItemList.clear();			
			MmsApp.getInstance().isSecure();
			MmsApp.getInstance().isSecure();
			
			securitySettingsItemList.add(SecuritySettingsItem.KEY_MANAGEMENT);
			securitySettingsItemList
					.add(SecuritySettingsItem.SECURE_MESSAGE_SETTINGS);

			securitySettingsItemList.add(SecuritySettingsItem.FACTORY_RESET_DATA);

			ListView listView = (ListView) findViewById(ViewIds.securitySettingsList);
			adapter = new SecuritySettingsAdapter(this, securitySettingsItemList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(onListClick);
		}
	}

	/**
	 * Resets the keys, then clears the identity key store, then wipes the default shared
	 * preferences. Any exception is returned as resultError carrying the exception, whose message
	 * onThreadPostExecute shows.
	 */
	private TaskResult resetData() {
		try {
			String keyId = KeyStoreManager
					.resetKeys(getApplicationContext());
			keystoreExists = false;

			IdentityKeyAccessor.getInstance(getApplicationContext()).clear();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();

			editor.clear();
			// commit writes synchronously, so the preferences are cleared before the result is
			// returned.
			editor.commit();

			return new TaskResult(ResultCode.resultDataReset, keyId);
		} catch (Exception e) {
			return new TaskResult(ResultCode.resultError, e);
		}
	}

	/**
	 * Reports the restart through the activity result instead of restarting here: RESULT_OK with
	 * restart_app set to true, the same signal onActivityResult accepts from ChangePinActivity.
	 */
	final void restartApp() {
		MmsApp.clearCaches();

		Intent intent = new Intent();
		intent.putExtra("restart_app", true);
		this.setResult(Activity.RESULT_OK, intent);

		finish();
	}

	/**
	 * Reaches only the layout's direct children and the layout itself; used to block input while
	 * the load task runs.
	 */
	private void setLayoutEnabled(boolean isenabled) {
		LinearLayout linearlayout = (LinearLayout) findViewById(ViewIds.securitySettingsLayout);
		for(int i = 0; i < linearlayout.getChildCount(); i++)
			linearlayout.getChildAt(i).setEnabled(isenabled);

		linearlayout.setEnabled(isenabled);
	}

	/**
	 * One-button alert used for the reset-complete and error messages.
	 */
	private void showAlert(String title, String message, DialogInterface.OnClickListener onClickListener)
	{
		synchronized (lock) {
			AlertDialog alertdialog = (new AlertDialog.Builder(this)).create();
			alertdialog.setCancelable(false);
			alertdialog.setCanceledOnTouchOutside(false);
			alertdialog.setTitle(title);
			alertdialog.setMessage(message);
			// With a null listener, as the error alert passes, the button
			// only closes the dialog.
			alertdialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", onClickListener);
			alertdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public final boolean onKey(
						DialogInterface dialog, int keyCode,
						KeyEvent keyevent) {
					// Consumes the camera, call and back keys. Together with
					// setCancelable(false), this means the dialog closes only through its button.
					return keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_CALL
							|| keyCode == KeyEvent.KEYCODE_BACK;
				}
			});
			alertdialog.show();
		}
	}

	/**
	 * Both buttons share one listener, so the listener must tell them apart by the which argument,
	 * as the reset listeners do.
	 */
	final void showAlert(String title, String message,
			String positiveMessage, String negativeMessage,
			DialogInterface.OnClickListener onclicklistener) {
		synchronized (lock) {
			AlertDialog alertdialog = (new android.app.AlertDialog.Builder(this)).create();
			alertdialog.setCancelable(false);
			alertdialog.setCanceledOnTouchOutside(false);
			alertdialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveMessage, onclicklistener);
			alertdialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeMessage, onclicklistener);
			alertdialog.setTitle(title);
			alertdialog.setMessage(message);
			alertdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public final boolean onKey(
						DialogInterface dialog, int keyCode,
						KeyEvent keyevent) {
					return keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_CALL
							|| keyCode == KeyEvent.KEYCODE_BACK;

				}
			});
			alertdialog.show();
		}
	}

	/**
	 * Started without a request code, so onActivityResult is never called for this screen.
	 */
	final void showChangeSecureMessageSettingsActivity() {
		startActivity(new Intent(this,ChangeSecureMessageSettingsActivity.class));
	}

	final void showKeyManagementActivity() {
		startActivity(new Intent(this,KeyManagementActivity.class));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode , Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case RESTART_APPLICATION:
			// Restarts only when the child returned RESULT_OK and set restart_app; a cancel or a
			// false extra leaves this screen open.
			if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("restart_app", false)) {
				restartApp();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is set
			// only on API level 11 and up.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(LayoutIds.securitySettingsActivity);

		ActionBar actionbar = getActionBar();
		// Setting only DISPLAY_SHOW_CUSTOM replaces all other display options with the custom view.
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(LayoutIds.actionBarCustom);
		View view = actionbar.getCustomView();
		((TextView) view.findViewById(ViewIds.actionBarTitle)).setText(getString(StringIds.securitySettingsTitle));

		// Restores the flags and reattaches any running task before the load decision below reads
		// securitySettingsDataLoaded.
		if (savedInstanceState != null) {
			securitySettingsDataLoaded = savedInstanceState.getBoolean("securitySettingsDataLoaded");
			keystoreExists = savedInstanceState.getBoolean("keystoreExists");

			onRestoreThreadState(savedInstanceState);
		}
	
		// On a first start, loading disables the layout until the result arrives; if data was
		// already loaded, the list is rebuilt at once.
		if (!securitySettingsDataLoaded) {
			startThreadTask(OperationType.LOAD_SECURITY_SETTINGS_DATA);
		} else {
			setLayoutEnabled(true);
			refreshList();			
		}


		ImageView imageview = (ImageView) view
				.findViewById(ViewIds.actionBarIcon);
		imageview.setImageResource(DrawableIds.actionBarIcon);
		LinearLayout linearlayout = (LinearLayout) view
				.findViewById(ViewIds.actionBarBackButton);
		linearlayout.setVisibility(View.VISIBLE);
		linearlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view1) {
				finish();
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only when truly finishing: binds a fresh empty list and adapter so the ListView drops
		// its items, and any exception from this cleanup is ignored.
		if (isFinishing()) {
			try {
				ListView listView = (ListView) findViewById(ViewIds.securitySettingsList);
				securitySettingsItemList = new ArrayList();
				adapter = new SecuritySettingsAdapter(this, securitySettingsItemList);
				listView.setAdapter(adapter);
			} catch (Exception e) {
				//ignore
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Camera and call keys are consumed with no action, back closes the screen, and every
		// other key is reported as unhandled.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_CALL:
			break;
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			handled = false;
		}

		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles no menu items.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * If a task was running when the old instance was saved, it is reattached so its result
	 * reaches this instance.
	 */
	public void onRestoreThreadState(Bundle savedInstanceState) {
		threadTaskRunning = savedInstanceState.getBoolean("threadTaskRunning");
		if (threadTaskRunning) {
			MmsApp.getInstance().attachThreadTask(this, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adapter != null) {
			// Makes the list redraw its rows each time the screen comes back to the front.
			adapter.notifyDataSetInvalidated();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("securitySettingsDataLoaded", securitySettingsDataLoaded);
		outState.putBoolean("keystoreExists", keystoreExists);

		onSaveThreadState(outState);
	}


	public void onSaveThreadState(Bundle outState) {
		outState.putBoolean("threadTaskRunning", threadTaskRunning);
		// Also dismisses MmsApp's progress display while the state is saved.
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
	public void onThreadPostExecute(TaskResult taskResult) {
		// The flag is cleared before acting on the result, so a handler below, such as a dialog
		// button, can start a new task.
		synchronized (lockTaskThread) {
			threadTaskRunning = false;
		}
		MmsApp.getInstance().reset();
		
		switch(taskResult.getResultCode()) {
		case resultLogout:
			restartApp();
			break;
		case resultSecuritySettingsDataLoaded:
			setLayoutEnabled(true);
			refreshList();
			
			break;
		case resultDataReset:
			showAlert(getString(StringIds.resetCompleteTitle),
					getString(StringIds.resetCompleteMessage),
					alertDialogResetCompleteListener);
			break;
		case resultError:
			showAlert(getString(StringIds.errorTitle),
					taskResult.getException().getMessage(),
					null);
			break;
		default:
			break;
		}

	}

	@Override
	public TaskResult onThreadProcess() {
		TaskResult taskResult;

		// currentAction is set in startThreadTask before runThreadTask is called; an unmatched
		// action yields resultOk, which onThreadPostExecute ignores.
		switch (currentAction) {
		case LOAD_SECURITY_SETTINGS_DATA:
			taskResult = loadSecuritySettingsData();
			break;
		case LOGOUT:
			taskResult = logout();
			break;
		case RESET_DATA:
			taskResult = resetData();
			break;
		default:
			taskResult = new TaskResult(ResultCode.resultOk);
		}

		return taskResult;
	}

	@Override
	public void onThreadProgressUpdate(String message) {
	}

	public void startThreadTask(OperationType operationType) {
		// The check and the set happen under one lock, so two quick taps start only one task; the
		// second call returns without queuing.
		synchronized (lockTaskThread) {
			if (threadTaskRunning) {
				return;
			}
		
			currentAction = operationType;
			threadTaskRunning = true;
		}
		
		MmsApp mmsApp = MmsApp.getInstance();
		switch (operationType) {
		case LOAD_SECURITY_SETTINGS_DATA:
			setLayoutEnabled(false);		
			// The null title and message are passed only for the load, while reset and logout pass
			// a progress title and message.
			mmsApp.runThreadTask(this, this, null, null);
			
			break;
		case RESET_DATA:
			mmsApp.runThreadTask(this, this, getString(StringIds.resetDataLabel), "Resetting Data...");
			break;
		case LOGOUT:
			mmsApp.runThreadTask(this, this, "Logout", "Logging Out...");
			break;
		default:
			break;
		}
		
	}
}
