/*
 * Shows a key management screen: a list of four key actions that becomes usable once a task run
 * through MmsApp has checked whether the key store exists. onCreate either starts the
 * LOAD_KEY_MANAGEMENT_DATA task or, when saved state says the data was already loaded, builds the
 * list at once. startThreadTask records the operation in currentAction, onThreadProcess dispatches
 * on it to loadKeyManagementData, and onThreadPostExecute clears the running flag, enables the
 * layout and fills the list. keystoreExists, keyManagementDataLoaded and threadTaskRunning go into
 * the instance Bundle, so a recreated activity resumes without repeating the check.
 */
package com.meltaria.ztextcore.core.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

public class KeyManagementActivity extends Activity implements TaskCallback {
	private static final String			TAG								= KeyManagementActivity.class.getName();

	/**
	 * Maps the tapped row back to its enum through the same list the adapter was built from, so
	 * position indexes keyManagementItemList directly. The view, shared and keys-held rows do
	 * nothing until keystoreExists is true, while the create row always responds.
	 */
	private AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			KeyManagementItem item = (KeyManagementItem) keyManagementItemList.get(position);
			switch (item) {
				case VIEW_MY_KEY: {
					if (keystoreExists) {
						Intent intent = new Intent(KeyManagementActivity.this, ViewMyKeyActivity.class);
						startActivity(intent);
					}
				}
					break;
				case WHOS_KEYS_DO_I_HAVE: {
					if (keystoreExists) {
						Intent intent = new Intent(KeyManagementActivity.this, KeysIHaveActivity.class);
						startActivity(intent);
					}
				}
					break;
				// Example: with no key store, tapping create opens CreateMyKeyActivity straight
				// away; with one, it opens the first of two confirmation dialogs chained through
				// the listeners below.
				case CREATE_MY_KEY: {
					MmsApp.getInstance().isSecure();
					if (keystoreExists == false) {
						showCreateMyKeyActivity();
					} else {
						// An existing key would be replaced, so ask twice before creating a new one
						showAlert(getString(StringIds.KEY_ALERT_CREATE_KEY_FIRST_TITLE),
								getString(StringIds.KEY_ALERT_CREATE_KEY_FIRST_MSG),
								getString(StringIds.ALERT_BUTTON_PROCEED_LABEL),
								getString(StringIds.ALERT_BUTTON_CANCEL_LABEL),
								alertDialogCreateKeyFirstDialogListener);
					}
				}
					break;
				case WHO_HAS_MY_KEY: {
					if (keystoreExists) {
						Intent intent = new Intent(KeyManagementActivity.this, SharedMyKeyActivity.class);
						startActivity(intent);
					}
				}
					break;
			}
		}
	};

	/**
	 * First confirmation step: Proceed opens the second dialog and Cancel only closes this one.
	 * Both buttons share this listener, so the which argument tells them apart.
	 */
	DialogInterface.OnClickListener alertDialogCreateKeyFirstDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					showAlert(getString(StringIds.KEY_ALERT_CREATE_KEY_SECOND_TITLE),
							getString(StringIds.KEY_ALERT_CREATE_KEY_SECOND_MSG),
							getString(StringIds.ALERT_BUTTON_CREATE_KEY_LABEL),
							getString(StringIds.ALERT_BUTTON_CANCEL_LABEL),
							alertDialogCreateKeySecondDialogListener	);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};
	/**
	 * Second confirmation step; only its positive button reaches showCreateMyKeyActivity, so
	 * replacing a key needs two positive answers in a row.
	 */
	DialogInterface.OnClickListener	alertDialogCreateKeySecondDialogListener	= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					showCreateMyKeyActivity();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	};

	private KeyManagementAdapter				adapter							= null;
	/**
	 * Raw list of KeyManagementItem values; the click listener casts each entry back to that enum,
	 * so nothing else may be added.
	 */
	List keyManagementItemList = new ArrayList();
	/**
	 * lock guards list rebuilding and dialog creation; lockTaskThread guards threadTaskRunning and
	 * currentAction so only one task is started at a time.
	 */
	private final Object					lock							= new Object();
	private final Object					lockTaskThread					= new Object();
	/**
	 * True from startThreadTask until onThreadPostExecute, and saved and restored so a recreated
	 * activity can reattach to a task still in flight.
	 */
	private boolean							threadTaskRunning				= false;
	private OperationType					currentAction					= null;

	boolean									keystoreExists					= false;

	private boolean							keyManagementDataLoaded			= false;

	/**
	 * Queries KeyStoreManager for the key store, keeps the answer and marks the data loaded, then
	 * reports resultKeyManagementDataLoaded so onThreadPostExecute builds the list.
	 */
	private TaskResult loadKeyManagementData() {
		keystoreExists = KeyStoreManager.isAvailable(getApplicationContext());
		keyManagementDataLoaded = true;
		return new TaskResult(ResultCode.resultKeyManagementDataLoaded);
	}

	private void onClose() {
		finish();
	}

	/**
	 * Rebuilds the four rows in a fixed order with a fresh adapter; this order is the order
	 * onListClick sees by position.
	 */
	private void refreshList() {
		synchronized (lock) {
			keyManagementItemList.clear();
			keyManagementItemList.add(KeyManagementItem.VIEW_MY_KEY);
			keyManagementItemList.add(KeyManagementItem.WHO_HAS_MY_KEY);
			keyManagementItemList.add(KeyManagementItem.WHOS_KEYS_DO_I_HAVE);
			keyManagementItemList.add(KeyManagementItem.CREATE_MY_KEY);
			ListView listView = (ListView) findViewById(ViewIds.LV_KEY_MANAGEMENT);
			adapter = new KeyManagementAdapter(this, keyManagementItemList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(onListClick);
		}
	}

	/**
	 * Toggles RL_TOP and its direct children only; views nested deeper keep their own state.
	 * Called with false while loading and true afterwards.
	 */
	private void setLayoutEnabled(boolean enabled) {
		LinearLayout layout = (LinearLayout) findViewById(ViewIds.RL_TOP);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			child.setEnabled(enabled);
		}
		layout.setEnabled(enabled);
	}

	/**
	 * Single-button dialog used for errors; the listener may be null, as for the error alert, and
	 * the button then just closes the dialog.
	 */
	private void showAlert(String title, String msg, DialogInterface.OnClickListener listener) {
		synchronized (lock) {
			AlertDialog alertDialog = new AlertDialog.Builder(KeyManagementActivity.this).create();
			// Neither cancelable nor closed by an outside touch, so a button is the only way out.
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", listener);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Swallow camera, call and back keys so the dialog cannot be skipped
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_BACK) {
						result = true;
					}
					return result;
				}
			});
			alertDialog.show();
		}
	}

	/**
	 * Two-button variant; both buttons report to the same listener, with BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE as which.
	 */
	final void showAlert(String title, String msg, String okLabel, String cancelLabel, DialogInterface.OnClickListener listener) {
		synchronized (lock) {
			AlertDialog alertDialog = new AlertDialog.Builder(KeyManagementActivity.this).create();
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, okLabel, listener);
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, listener);
			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Swallow camera, call and back keys so the dialog cannot be skipped
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_CALL || keyCode == KeyEvent.KEYCODE_BACK) {
						result = true;
					}
					return result;
				}
			});
			alertDialog.show();
		}
	}

	final void showCreateMyKeyActivity() {
		Intent intent = new Intent(KeyManagementActivity.this, CreateMyKeyActivity.class);
		startActivity(intent);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Keep key management out of screenshots and the recent apps preview
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(LayoutIds.ACTIVITY_KEY_MANAGEMENT);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(LayoutIds.ACTION_BAR);

		View actionBarView = actionBar.getCustomView();
		TextView labelTV = (TextView) actionBarView.findViewById(ViewIds.TV_LABEL);
		labelTV.setText(getString(StringIds.ACTION_BAR_KEY_MANAGEMENT_LABEL));

		// Restore before deciding whether to load: after a rotation with data loaded, the list is
		// rebuilt from the saved keystoreExists without asking KeyStoreManager again.
		if (savedInstanceState != null) {
			keyManagementDataLoaded = savedInstanceState.getBoolean("keyManagementDataLoaded");
			keystoreExists = savedInstanceState.getBoolean("keystoreExists");
			onRestoreThreadState(savedInstanceState);
		}
		// If a restored task is still marked running, startThreadTask returns early on
		// threadTaskRunning, so no second load starts.
		if (keyManagementDataLoaded == false) {
			startThreadTask(OperationType.LOAD_KEY_MANAGEMENT_DATA);
		} else {
			setLayoutEnabled(true);
			refreshList();
		}

		ImageView imageView = (ImageView) actionBarView.findViewById(ViewIds.IV_PHOTO);
		imageView.setImageResource(DrawableIds.ICON_LAUNCHER);
		LinearLayout layout = (LinearLayout) actionBarView.findViewById(ViewIds.LL_CLOSE);
		layout.setVisibility(View.VISIBLE);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only when the activity is really finishing, not being recreated, the list view gets an
		// empty adapter; any exception from the lookup is ignored.
		if (isFinishing()) {
			try {
				ListView listView = (ListView) findViewById(ViewIds.LV_KEY_MANAGEMENT);
				keyManagementItemList = new ArrayList();
				adapter = new KeyManagementAdapter(this, keyManagementItemList);
				listView.setAdapter(adapter);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Camera and call keys are consumed with no action and back closes the screen through onClose;
	 * every other key is reported as not handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_CALL) {
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClose();
			result = true;
		}
		return (result);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reads only the running flag; if a task was in flight, the activity is handed back to MmsApp
	 * as both context and callback.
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
		// adapter stays null until refreshList runs, for example while the first load is still
		// pending.
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		outBundle.putBoolean("keyManagementDataLoaded", keyManagementDataLoaded);
		outBundle.putBoolean("keystoreExists", keystoreExists);
		onSaveThreadState(outBundle);
	}

	/**
	 * Saves the running flag and dismisses MmsApp's progress display before the activity is torn
	 * down.
	 */
	public void onSaveThreadState(Bundle outBundle) {
		outBundle.putBoolean("threadTaskRunning", threadTaskRunning);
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
		synchronized (lockTaskThread) {
			threadTaskRunning = false;
		}
		MmsApp.getInstance().reset();
		switch (result.getResultCode()) {
			case resultError: {
				showAlert(getString(StringIds.ALERT_TITLE_ERROR), result.getException().getMessage(), null);
			}
				break;
			case resultKeyManagementDataLoaded: {
				setLayoutEnabled(true);
				refreshList();
			}
				break;
		}
	}

	@Override
	public TaskResult onThreadProcess() {
		TaskResult result = null;
		switch (currentAction) {
			case LOAD_KEY_MANAGEMENT_DATA: {
				result = loadKeyManagementData();
			}
				break;
			default: {
				result = new TaskResult(ResultCode.resultOk);
			}
				break;
		}
		return result;
	}

	@Override
	public void onThreadProgressUpdate(String message) {
	}

	/**
	 * Returns without effect while a task is running. The flag and currentAction are set together
	 * under lockTaskThread before the task starts, because onThreadProcess later reads
	 * currentAction to pick the work.
	 */
	public void startThreadTask(final OperationType operationType) {
		synchronized (lockTaskThread) {
			if (threadTaskRunning) {
				return;
			}
			currentAction = operationType;
			threadTaskRunning = true;
		}
		MmsApp app = MmsApp.getInstance();
		switch (operationType) {
			case LOAD_KEY_MANAGEMENT_DATA: {
				// The layout stays disabled until onThreadPostExecute re-enables it after a
				// successful load.
				setLayoutEnabled(false);
				app.runThreadTask(this, this, null, null);
			}
				break;
		}
	}
}
