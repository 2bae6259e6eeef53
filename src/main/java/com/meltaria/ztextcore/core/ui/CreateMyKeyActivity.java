/*
 * Screen where the user enters a name, phone number and email and creates their own key through
 * the app's certificate resolver. onCreate builds the view, then starts a LOAD_USER_INFO task
 * whose profile result fills the fields. The Create button validates the fields, then starts a
 * CREATE_ENCRYPTION_KEY task. Each task result comes back to onThreadPostExecute, which shows an
 * alert; the success alerts close the screen when Ok is pressed. Only one task runs at a time,
 * tracked by threadTaskRunning and currentAction under lockTaskThread, and contactInfo carries the
 * loaded profile from loadUserInfo to setUserInfo.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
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

import com.meltaria.ztextcore.core.DrawableIds;
import com.meltaria.ztextcore.core.LayoutIds;
import com.meltaria.ztextcore.core.MmsApp;
import com.meltaria.ztextcore.core.StringIds;
import com.meltaria.ztextcore.core.ViewIds;
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.entities.ContactInfo;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.meltaria.ztextcore.core.crypto.CertificateResolver;
import com.meltaria.ztextcore.core.tasks.OperationType;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;

import crypto.pki.x509.extensions.CertificateExtension;

import java.util.ArrayList;
import java.util.List;

public class CreateMyKeyActivity extends Activity implements TaskCallback {
	private static final String TAG = CreateMyKeyActivity.class.getName();

	/**
	 * Used only for the success alerts (key created or certificate stored), so pressing Ok on
	 * those alerts finishes the activity; the error alerts pass a null listener and leave the
	 * screen open.
	 */
	private DialogInterface.OnClickListener alertDialogKeyCreatedListener = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch (which) {
			// BUTTON_POSITIVE is the only button showAlert adds, so pressing Ok on a key-created
			// alert finishes the activity.
			case DialogInterface.BUTTON_POSITIVE:
				onCloseKeyCreated();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Guards threadTaskRunning and currentAction, which startThreadTask sets and
	 * onThreadPostExecute clears.
	 */
	private final Object lockTaskThread = new Object();

	/**
	 * True from startThreadTask until onThreadPostExecute, and saved in the instance state so a
	 * restarted activity can reattach to a task that is still running.
	 */
	private boolean threadTaskRunning = false;

	/**
	 * Chooses the branch taken in onThreadProcess; only startThreadTask sets it.
	 */
	private OperationType currentAction = null;

	// Synchronizes alert dialog creation
	private final Object lock = new Object();

	/**
	 * Filled by loadUserInfo, then read and set back to null by setUserInfo.
	 */
	private ContactInfo contactInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No screenshot
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		
		// Get action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(LayoutIds.actionBarCustom);
		View customView = actionBar.getCustomView();
		// Set title
		TextView textViewTitle = (TextView) customView
				.findViewById(ViewIds.actionBarTitle);
		textViewTitle.setText(this.getTitle());
		
		// The content view must be set before any findViewById call below, or those lookups find
		// nothing.
		setContentView(LayoutIds.activityCreateMyKey);
		Button createKeyButton = (Button) findViewById(ViewIds.createKeyButton);
		
		// Restoring first matters: if a task was still running, threadTaskRunning is now true, so
		// the startThreadTask call below returns early and no second load starts.
		if (savedInstanceState != null) {
			onRestoreThreadState(savedInstanceState);
		}

		setEditTextFocusListeners();
		// At this point contactInfo is still null, so this blanks the fields and wires the key
		// listeners; the load task fills the fields later.
		setUserInfo();
		startThreadTask(OperationType.LOAD_USER_INFO);
	
			// back button
			((ImageView) customView.findViewById(ViewIds.actionBarBackImage))
					.setImageResource(DrawableIds.backArrow);
			
			LinearLayout actionBarBackView = (LinearLayout)customView.findViewById(ViewIds.actionBarBack);
			actionBarBackView.setVisibility(View.VISIBLE);
			// Set back button listener
			actionBarBackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClose();
				}});

		createKeyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCreateKey();
			}
		});
		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Camera and call keys are swallowed, back closes the screen, and every other key returns
		// false so default handling still runs.
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_CALL:
			result = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			onClose();
			result = true;
			break;
		default:
			break;
		}
		return result;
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
	 * Only the running flag is restored; when it is true, this activity is handed back to the app
	 * singleton as the task's callback.
	 */
	public void onRestoreThreadState(Bundle savedInstanceState) {
		threadTaskRunning = savedInstanceState.getBoolean("threadTaskRunning");
		if (threadTaskRunning) {
			MmsApp.getInstance().attachThreadTask(this,
					this);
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

	public void onSaveThreadState(Bundle outState) {
		// The key must match the one read in onRestoreThreadState.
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
		// The flag is cleared under the same lock startThreadTask uses, so a new task may start
		// once this result is handled.
		synchronized (lockTaskThread) {
			threadTaskRunning = false;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		MmsApp.getInstance().reset();
		// Thread completion result management
		switch (result.getResultCode()) {
		case resultUserInfoLoaded:
			setLayoutEnabled(true);
			setUserInfo();
			break;
		case resultUserKeyCreated:
			KeyStoreManager.clearCertificate();
			showAlert(getString(StringIds.keyCreatedTitle),
					getString(StringIds.keyCreatedMessage), alertDialogKeyCreatedListener);
			break;
		case resultEncryptionKeyStored:
		case resultSigningKeyStored:
			KeyStoreManager.clearCertificate();
			showAlert(getString(StringIds.keyCreatedTitle),
					getString(StringIds.keyCreatedMessage), alertDialogKeyCreatedListener);
			break;
		case resultIncorrectPassword:
			showAlert(getString(StringIds.incorrectPasswordTitle),
					getString(StringIds.incorrectPasswordMessage), null);
			break;
		case resultUnenteredPassword:
			showAlert(getString(StringIds.passwordRequiredTitle),
					getString(StringIds.passwordRequiredMessage), null);
			break;
		case resultStoreSecureCert:
			showAlert(getString(StringIds.keyCreatedTitle),
					getString(StringIds.keyCreatedMessage), alertDialogKeyCreatedListener);
			break;
		case resultStoreSecureCertError:
			// For these error codes the alert message is the toString of the exception carried by
			// the result.
			showAlert(getString(StringIds.storeCertificateErrorTitle),
					result.getException().toString(), null);

			break;
		case resultExportKeyError:
			showAlert(getString(StringIds.exportKeyErrorTitle),
					result.getException().toString(), null);
			break;
		case resultGenerateSecureCertError:
			showAlert(getString(StringIds.generateCertificateErrorTitle),
					result.getException().toString(), null);
			break;
		case resultError:

			showAlert(getString(StringIds.unexpectedErrorTitle),
					getString(StringIds.errorTitle), null);
			break;
		default:
			break;
		}
	}

	@Override
	public TaskResult onThreadProcess() {
		TaskResult result = null;
		switch (currentAction) {
		case LOAD_USER_INFO:
			result = loadUserInfo();
			break;
		case CREATE_ENCRYPTION_KEY:
			result = createEncryptionKey();
			break;
		default:
			result = new TaskResult(ResultCode.resultOk);
			break;
		}
		return result;
	}

	@Override
	public void onThreadProgressUpdate(String phase) {

	}
	
	
	
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		// Any touch that reaches the activity hides the keyboard, and returning false leaves the
		// event unconsumed.
		hideSoftKeyboard();
		return false;
	}
	
	/**
	 * Reads the field values straight from the views rather than from contactInfo.
	 */
	private TaskResult createEncryptionKey() {
		EditText name = (EditText) findViewById(ViewIds.nameText);
		EditText email = (EditText) findViewById(ViewIds.emailText);
		EditText phone = (EditText) findViewById(ViewIds.phoneText);
		
		// The name becomes a common-name subject, for example typing Test gives "CN=Test".
		String principal = "CN=" + name.getText().toString();
		
		//subject alternative name
		String phoneText = phone.getText().toString();
		String emailText = email.getText().toString();
		List<CertificateExtension> subjAltName = new ArrayList<CertificateExtension>();
		if (phoneText != null && phoneText.length()>0)
			subjAltName.add(new CertificateExtension("2.5.29.17", phoneText.getBytes(),
					(byte) 0));
		if (emailText != null && emailText.length()>0)
			subjAltName.add(new CertificateExtension("2.5.29.17", emailText.getBytes(),
					(byte) 0));
		CertificateResolver certResolver = MmsApp.getInstance().getCertificateResolver();
		
		KeyStoreManager.getAlias();
		
		// The resolver's result becomes the task result that onThreadPostExecute later switches
		// on.
		return certResolver.resolveCertificate(principal, subjAltName, this);
		
	}

	public void startThreadTask(OperationType action) {
		synchronized (lockTaskThread) {
			// A request made while a task is running is silently dropped, so tapping Create twice
			// starts only one task.
			if (threadTaskRunning)
				return;
			currentAction = action;
			threadTaskRunning = true;
			// The screen is kept on for the whole task; onThreadPostExecute clears the flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		MmsApp app = MmsApp.getInstance();
		switch (action) {
		case LOAD_USER_INFO:
			// The form stays disabled until the resultUserInfoLoaded case re-enables it.
			setLayoutEnabled(false);
			// The load passes a null title and message, while key creation passes both strings.
			app.runThreadTask(this,
					this, null, null);
			break;
		case CREATE_ENCRYPTION_KEY:
			app.runThreadTask(this,
					this,
					"Create Encryption Key",
					"Creating encryption key...");
			break;
		default:
			break;
		}
	}

	final void hideSoftKeyboard() {
		// Any failure, such as a missing view or input service, is ignored, and the keyboard stays
		// as it was.
		try {
			EditText name = (EditText) findViewById(ViewIds.nameText);
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(
					name.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
		}
	}

	private TaskResult loadUserInfo() {
		try {
			// If loading throws, contactInfo stays null but the result still reports the profile
			// as loaded, so setUserInfo blanks the fields.
			contactInfo = ContactStore.loadProfile(this);
		} catch (Exception ex) {
			// Do nothing
		}
		return new TaskResult(ResultCode.resultUserInfoLoaded);
	}

	private void onCloseKeyCreated() {
		finish();
	}

	/**
	 * Checks run in order: name, phone and email must be non-empty, and only the first empty one
	 * gets an alert. Then the phone length must be 10 to 12 characters, then MmsApp.isValidEmail
	 * must pass. Only then does the key task start.
	 */
	final void onCreateKey() {
		boolean isErrors = false;
		EditText name = (EditText) findViewById(ViewIds.nameText);
		EditText phoneNumber = (EditText) findViewById(ViewIds.phoneText);
		EditText emailAddress = (EditText) findViewById(ViewIds.emailText);
		String email = emailAddress.getText().toString();
		if (name.getText().toString().length() == 0) {
			isErrors = true;
			showAlert(getString(StringIds.errorTitle),
					getString(StringIds.nameRequired), null);
		} else if (phoneNumber.getText().toString().length() == 0) {
			isErrors = true;
			showAlert(getString(StringIds.errorTitle),
					getString(StringIds.phoneRequired), null);
		} else if (emailAddress.getText().toString().length() == 0) {
			isErrors = true;
			showAlert(getString(StringIds.errorTitle),
					getString(StringIds.emailRequired), null);
		}

		if (!isErrors) {
			// Length counts every character typed, including any '+' or spaces: 11 characters
			// pass, and 9 or 13 fail.
			if (phoneNumber.getText().toString().length() < 10
					|| phoneNumber.getText().toString().length() > 12) {
				showAlert(getString(StringIds.errorTitle),
						getString(StringIds.invalidPhoneNumber), null);
				return;
			}

			if (!MmsApp.isValidEmail(email)) {
				showAlert(getString(StringIds.errorTitle),
						getString(StringIds.invalidEmail), null);
				return;
			}

			startThreadTask(OperationType.CREATE_ENCRYPTION_KEY);
		}
	}

	private void onClose() {
		finish();
	}

	private void setEditTextFocusListeners() {
		EditText name = (EditText) findViewById(ViewIds.nameText);
		EditText phone = (EditText) findViewById(ViewIds.phoneText);
		EditText email = (EditText) findViewById(ViewIds.emailText);
		View nameLayout = findViewById(ViewIds.nameLayout);
		View phoneLayout = findViewById(ViewIds.phoneLayout);
		View emailLayout = findViewById(ViewIds.emailLayout);

		MmsApp mmsApp = MmsApp.getInstance();
		mmsApp.linkFocusColor(name, nameLayout);
		mmsApp.linkFocusColor(phone, phoneLayout);
		mmsApp.linkFocusColor(email, emailLayout);

	}

	/**
	 * Enter and D-pad center are consumed on both press and release, but focus moves, and the
	 * keyboard hides if requested, only on ACTION_UP, so each press acts once.
	 */
	private void setKeyListener(final EditText editField,
			final View controlToFocus, final boolean hideKeyboard) {
		editField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean retValue = false;
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
					retValue = true;
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (hideKeyboard)
							hideSoftKeyboard();
						if (controlToFocus != null)
							controlToFocus.requestFocus();
					}
				}

				return retValue;
			}
		});
	}

	private void setLayoutEnabled(boolean enabled) {
		LinearLayout frame = (LinearLayout) findViewById(ViewIds.createKeyFrame);
		// Only direct children of the frame are enabled or disabled here; deeper descendants are
		// not touched by this loop.
		for (int i = 0; i < frame.getChildCount(); i++) {
			View child = frame.getChildAt(i);
			child.setEnabled(enabled);
		}
		frame.setEnabled(enabled);
	}

	private void setUserInfo() {
		EditText name = (EditText) findViewById(ViewIds.nameText);
		EditText phone = (EditText) findViewById(ViewIds.phoneText);
		EditText email = (EditText) findViewById(ViewIds.emailText);
		Button createButton = (Button) findViewById(ViewIds.createKeyButton);
		if (contactInfo != null) {
			name.setText(contactInfo.getName());
			// The stored number is passed through MmsApp.normalizePhoneNumber before display.
			phone.setText(MmsApp.normalizePhoneNumber(contactInfo
					.getNumber()));
			email.setText(contactInfo.getEmail());
		} else {
			name.setText("");
			phone.setText("");
			email.setText("");
		}
		// Cleared after use, so the profile is applied once; a later call without a new load
		// blanks the fields.
		contactInfo = null;

		// Enter moves focus from name to phone to email to the Create button, and only the last
		// step hides the keyboard.
		setKeyListener(name, phone, false);
		setKeyListener(phone, email, false);
		setKeyListener(email, createButton, true);
		name.requestFocus();
	}

	private void showAlert(final String title, final String message,
			final DialogInterface.OnClickListener okListener) {
		// Serializes building and showing the dialog.
		synchronized (lock) {
			AlertDialog alertDialog = new AlertDialog.Builder(
					CreateMyKeyActivity.this).create();
			// With cancel turned off and back, camera and call keys swallowed by the key listener
			// below, Ok is the only way to close the alert.
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
					okListener);
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog,
						int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_CAMERA
							|| keyCode == KeyEvent.KEYCODE_CALL
							|| keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
			alertDialog.show();
		}
	}
}
