/*
 * Shows the contacts whose public keys were received and lets the user pick some of them to send
 * to RemoveKeyActivity. onCreate starts a LOAD_CONTACTS task unless a task from a saved state is
 * already running. startThreadTask empties the list, disables the layout and passes this callback
 * to MmsApp.runThreadTask. onThreadProcess then runs loadContacts, and onThreadPostExecute enables
 * the layout again and binds a new adapter. contactInfoList is shared by the load and the UI
 * handlers, and threadTaskRunning is guarded by lockTaskThread. On API 11 and above the window
 * sets FLAG_SECURE, so its content is kept out of screenshots.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltaria.ztextcore.core.DrawableIds;
import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.crypto.CertificateUtil;
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.db.DatabaseManager;
import com.meltaria.ztextcore.core.entities.ContactInfo;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.meltaria.ztextcore.core.tasks.OperationType;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity allows the user to query the installed public keys and remove them if necessary.
 **/
public class KeysIHaveActivity extends Activity implements TaskCallback {
	private static final String TAG = KeysIHaveActivity.class.getName();

	/**
	 * Request code for RemoveKeyActivity, matched again in onActivityResult.
	 */
	private static final int KEY_REMOVED = 0;

	/**
	 * Guards the check-and-set of threadTaskRunning in startThreadTask and its reset in
	 * onThreadPostExecute.
	 */
	private final Object 		   lockTaskThread   = new Object();
	private       boolean          threadTaskRunning= false;
	private       OperationType    currentAction    = null;

	/**
	 * Raw list of ContactInfo. clearList and loadContacts replace it with a new object instead of
	 * changing it, so the adapter must be rebuilt after each replacement or it keeps showing the
	 * old list.
	 */
	List contactInfoList = new ArrayList();
	ContactListAdapter adapter = null;
	boolean showDetails = false;
	/**
	 * Serializes adapter rebinding in initializeContactInfoDisplay.
	 */
	private final Object lock = new Object();

	/**
	 * position indexes contactInfoList directly, so the list must be the same one the adapter
	 * shows.
	 */
	private AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() {
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			/* get current contact item */
			ContactInfo info = (ContactInfo) contactInfoList.get(position);
			/* toggle checkbox selection */
			info.setSelected(!info.isSelected());
			/* Invalidate adapter data */
			adapter.notifyDataSetInvalidated();
			/* check buttons availability */
			checkEnableButtons();
		}
	};

	/**
	 * Stops at the first selected contact and enables Remove only if one exists. For example, with
	 * three contacts and only the second selected, the loop exits after i = 1. A null or empty
	 * list leaves the button disabled.
	 */
	final void checkEnableButtons() {
		boolean anySelected = false;

		Button remove = (Button) findViewById(ViewIds.removeButton);
		if (contactInfoList != null) {
			int i;
			for (i = 0; i < contactInfoList.size() && !anySelected; i++) {
				if ((((ContactInfo) contactInfoList.get(i)).isSelected())) {
					anySelected = true;
				}
			}
		}
		remove.setEnabled(anySelected);
	}

	/**
	 * Binds a fresh empty list so old rows disappear while the load runs.
	 */
	private void clearList() {
		ListView listView = (ListView) findViewById(ViewIds.contactListView);
		contactInfoList = new ArrayList();
		adapter = new ContactListAdapter(this, contactInfoList);
		listView.setAdapter(adapter);
	}

	private void hideDetails() {
		Button details = (Button) findViewById(ViewIds.detailsButton);
		details.setText(StringIds.showDetails);
	}

	/**
	 * Builds a new adapter because loadContacts assigns a new list object. It also reattaches the
	 * click listener and re-evaluates the Remove button for the current selection.
	 */
	private void initializeContactInfoDisplay() {
		synchronized (lock) {
			ListView view = (ListView) findViewById(ViewIds.contactListView);
			adapter = new ContactListAdapter(this, contactInfoList);
			view.setAdapter(adapter);
			view.setOnItemClickListener(onListClick);
			checkEnableButtons();
		}
	}

	/**
	 * The open, query and close sequence holds DatabaseManager.lock. Each contact then gets its
	 * encryption certificate (flag true) and its signing certificate (flag false). When both are
	 * enabled, the distinguished name from the encryption certificate is overwritten by the one
	 * from the signing certificate.
	 */
	private TaskResult loadContacts() {
		synchronized (DatabaseManager.lock) {
			DatabaseManager   dbManager   = new DatabaseManager();

			dbManager.open(this);
			contactInfoList    = ContactStore.getKeyReceivedContacts(dbManager);
			dbManager.close();
		}
		for (Object obj : contactInfoList) {
			ContactInfo info = (ContactInfo) obj;
			if (info.isEncryptionEnabled()) {
				X509Certificate cert = KeyStoreManager.loadCertificate(info.getNumber(),
						      getApplicationContext(),
						      true);
				info.setDistinguishedName(CertificateUtil.subjectName(cert));
				info.setKeyFingerprint(CertificateUtil.fingerprint(cert));
			}
			if (info.isSigningEnabled()) {
				X509Certificate signing = KeyStoreManager.loadCertificate(info.getNumber(),
									  getApplicationContext(),
									  false);
				info.setDistinguishedName(CertificateUtil.subjectName(signing));
				info.setSigningKeyId(CertificateUtil.fingerprint(signing));
			}
		}
		return new TaskResult(ResultCode.resultContactsLoaded);
	}

	private void onClose() {
		finish();
	}

	/**
	 * Toggles the flag, rebinds over the same ContactInfo objects so selections survive, and flips
	 * the button label.
	 */
	final void onDetails() {
		showDetails = !showDetails;
		initializeContactInfoDisplay();
		if (showDetails) {
			viewDetails();
		} else {
			hideDetails();
		}
	}

	/**
	 * Copies only the selected contacts into a typed list, because putParcelableArrayListExtra
	 * needs an ArrayList of Parcelables.
	 */
	final void onRemove() {
		Intent intent = new Intent(this, RemoveKeyActivity.class);
		ArrayList<ContactInfo> removeKeyList = new ArrayList<ContactInfo>();
		for (Object obj : contactInfoList) {
			ContactInfo info = (ContactInfo) obj;
			if (info.isSelected()) {
				removeKeyList.add(info);
			}
		}
		/* pass selected contacts to activity */
		intent.putParcelableArrayListExtra("RemoveKeyList", removeKeyList);
		startActivityForResult(intent, KEY_REMOVED);
	}

	/**
	 * Enables or disables the container and its direct children only; deeper descendants are not
	 * visited by the loop.
	 */
	private void setLayoutEnabled(boolean enable) {
		LinearLayout containerLayout = (LinearLayout) findViewById(ViewIds.contentLayout);
		for (int i = 0; i < containerLayout.getChildCount(); i++) {
			View child = containerLayout.getChildAt(i);
			child.setEnabled(enable);
		}
		containerLayout.setEnabled(enable);
	}

	private void viewDetails() {
		Button details = (Button) findViewById(ViewIds.detailsButton);
		details.setText(StringIds.hideDetails);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);

		// The list is reloaded only when the result is RESULT_OK and the returned extra
		// key_removed is true. Any other outcome leaves the current list unchanged.
		switch (request) {
		case KEY_REMOVED:
			/* Handled in separate activity.
			 * Reload contact list if any key has been removed */
			if (result == Activity.RESULT_OK) {
				if (data.getBooleanExtra("key_removed", false)) {
					/* reload contact list */
					startThreadTask(OperationType.LOAD_CONTACTS);
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		this.setContentView(LayoutIds.keysIHave);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(LayoutIds.customActionBar);
		View actionBarView = actionBar.getCustomView();
		TextView title = (TextView) actionBarView.findViewById(ViewIds.actionBarTitle);
		title.setText(getString(StringIds.keysIHaveTitle));

		// Restoring the flag before the check below means a task still running from the previous
		// instance is reattached rather than started a second time.
		if (savedInstanceState != null) {
			onRestoreThreadState(savedInstanceState);
		}

		Button remove  = (Button) findViewById(ViewIds.removeButton);
		Button details = (Button) findViewById(ViewIds.detailsButton);

		// Every new instance starts in summary mode, because showDetails is not saved in the
		// Bundle.
		details.setText(StringIds.showDetails);

		// show remove button; it is only enabled while contacts are selected
		showDetails = false;
		remove.setVisibility(View.VISIBLE);
		checkEnableButtons();

		if (!threadTaskRunning) {
			startThreadTask(OperationType.LOAD_CONTACTS);
		}

		remove.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRemove();
			}
		});

		details.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDetails();
			}
		});

		ImageView icon = (ImageView) actionBarView.findViewById(ViewIds.actionBarIcon);
		icon.setImageResource(DrawableIds.titleIcon);

		LinearLayout right = (LinearLayout) actionBarView.findViewById(ViewIds.actionBarRightLayout);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Runs only on a real finish, not on a configuration change. It empties the list and binds
		// an empty adapter, and any exception, for example a view that is already gone, is
		// swallowed.
		if (isFinishing()) {
			// Release resources and clear memory
			try {
				ListView listView = (ListView) findViewById(ViewIds.contactListView);
				contactInfoList.clear();
				adapter = new ContactListAdapter(this, contactInfoList);
				listView.setAdapter(adapter);
			} catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * Camera and call keys are consumed and do nothing. Back finishes the activity. Any other key
	 * returns false so the system handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;

		switch(keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_CALL:
			break;

		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			retValue = false;
		}

		return retValue;
	}

	/**
	 * No menu items are matched, so every selection returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		default:
			retValue = false;
		}
		return retValue;
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Reattaches the running task to this new instance so that its callbacks reach the current
	 * activity.
	 */
	public void onRestoreThreadState(Bundle savedInstanceState) {
		threadTaskRunning        = savedInstanceState.getBoolean("threadTaskRunning");
		if (threadTaskRunning) {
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
	 * Only the running flag is saved; the progress display is dismissed as the state is saved.
	 */
	public void onSaveThreadState(Bundle saveInstanceState) {
		saveInstanceState.putBoolean("threadTaskRunning",  threadTaskRunning);
		MmsApp.getInstance().dismissProgress();
	}

	/**
	 * Redraws rows that may have changed while the activity was stopped; adapter is still null on
	 * the first start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Returning false leaves every touch event unconsumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * The flag is cleared before the result is handled, so a new task can start from here. Only
	 * resultContactsLoaded enables the layout again and binds the loaded list.
	 */
	@Override
	public void onThreadPostExecute(TaskResult result) {
		synchronized (lockTaskThread) {
			threadTaskRunning = false;
		}
		MmsApp.getInstance().reset();

		switch(result.getResultCode()) {
		case resultContactsLoaded:
			setLayoutEnabled(true);
			initializeContactInfoDisplay();
			break;

		default:
			break;
		}
	}

	/**
	 * Dispatches on currentAction, which startThreadTask set under lockTaskThread. Actions other
	 * than LOAD_CONTACTS just return resultOk.
	 */
	@Override
	public TaskResult onThreadProcess() {
		TaskResult taskResult = null;
		switch (currentAction) {

		case LOAD_CONTACTS:
			taskResult = loadContacts();
			break;

		default:
	    	taskResult = new TaskResult(ResultCode.resultOk);
	    	break;
		}
		return taskResult;
	}

	@Override
	public void onThreadProgressUpdate(String any) {

	}

	/**
	 * Only one background task may run at a time. The check and the setting of the flag share a
	 * lock so two callers cannot both pass. currentAction is set before the flag because
	 * onThreadProcess switches on it. Only LOAD_CONTACTS clears the list, disables the layout and
	 * hands this callback to runThreadTask.
	 */
	public void startThreadTask(OperationType operation) {
		synchronized (lockTaskThread) {
			// An attempt made while a task is running is dropped, not queued.
			if (threadTaskRunning) {
				return;
			}
			currentAction = operation;
			threadTaskRunning = true;
		}
		MmsApp app = MmsApp.getInstance();
		switch (operation) {

		case LOAD_CONTACTS:
			clearList();
			setLayoutEnabled(false);
			app.runThreadTask(this, this, null, null);

			break;

		default:
			break;
		}
	}
}
