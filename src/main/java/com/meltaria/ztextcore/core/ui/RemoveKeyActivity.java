/*
 * Shows the contacts passed in the starting intent as a tappable list, and removes stored keys for
 * the ones the user ticks once a confirmation dialog is accepted. Ticking toggles each
 * ContactInfo's selected flag, and the remove button is enabled only while some contact is
 * selected. Confirming calls startThreadTask, which records currentAction and hands this activity
 * to MmsApp.runThreadTask as the TaskCallback. onThreadProcess then dispatches on currentAction to
 * removeKey, and onThreadPostExecute clears the running flag and shows a result dialog. Accepting
 * that dialog finishes with RESULT_OK and a "key_removed" extra.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.db.DatabaseManager;
import com.meltaria.ztextcore.core.entities.ContactInfo;
import com.meltaria.ztextcore.core.keystore.KeyStoreManager;
import com.meltaria.ztextcore.core.tasks.OperationType;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements TaskCallback so that this activity can be passed to MmsApp.runThreadTask and receive
 * the process and post-execute callbacks.
 */
public class RemoveKeyActivity extends Activity implements TaskCallback
{
    private final static String TAG = RemoveKeyActivity.class.getName();

    /**
     * Listener for the two-button confirmation dialog; both buttons share it, so "which" tells
     * them apart and only BUTTON1 (the "yes" button set with setButton) starts removal.
     */
    private DialogInterface.OnClickListener alertDialogRemoveKeyListener = new DialogInterface.OnClickListener()
    {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
        	// Dismissed before the switch, so the dialog closes for either button.
        	dialog.dismiss();

            switch(which)
            {
                case DialogInterface.BUTTON1:
                    startThreadTask(OperationType.REMOVE_KEY);
                    break;

                default:
                    break;
            }
        }
    };
    
    /**
     * The tapped position indexes contactInfoList directly, which works because the adapter is
     * built on that same list object; invalidating the adapter redraws the toggled row.
     */
    private AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	  ContactInfo info = (ContactInfo) contactInfoList.get(position);
	    	  info.setSelected(!info.isSelected());
	    	  adapter.notifyDataSetInvalidated();
	    	  checkEnableButtons();
	      }
    };
    
    /**
     * The loop stops at the first selected contact: with three contacts and only the second
     * selected, it ends after i = 1 with the button enabled. A null or empty list leaves it
     * disabled.
     */
    final void checkEnableButtons ()
    {
    	Button removeButton = (Button) findViewById(ViewIds.removeButton);
    	boolean enableButton = false;
    	if (contactInfoList!=null)
    	{
    		for (int i=0; i< contactInfoList.size() && !enableButton; i++)
    		{
        		ContactInfo ci = (ContactInfo) contactInfoList.get(i);
        		if (ci.isSelected())
        			enableButton = true;
        	}			
    	}
    	removeButton.setEnabled(enableButton);    	
    }
    
    /**
     * The single-button result dialog sets only BUTTON1 ("Ok"), so pressing it always leads to
     * onCloseKeyRemoved.
     */
    private DialogInterface.OnClickListener alertDialogKeyRemovedListener = new DialogInterface.OnClickListener()
    {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
        	dialog.dismiss();

            switch(which)
            {
                case DialogInterface.BUTTON1:
                    onCloseKeyRemoved();
                    break;

                default:
                    break;
            }
        }
    };
    
    /**
     * Guards threadTaskRunning and currentAction so that the check-and-set in startThreadTask and
     * the reset in onThreadPostExecute do not interleave.
     */
    private final Object lockTaskThread = new Object();

    /**
     * Written to the saved instance state, so a recreated activity knows whether to reattach to a
     * running task.
     */
    private boolean threadTaskRunning = false;

    private OperationType currentAction = null;
    /**
     * Serializes list setup and dialog creation within this activity.
     */
    private final Object lock = new Object();
    
    /**
     * Holds ContactInfo items; onCreate replaces it with the list from the starting intent.
     */
    ArrayList contactInfoList = new ArrayList();

    RemoveKeyAdapter adapter = null;

    private void initializeContactInfoDisplay()
    {
        synchronized (lock)
        {
            ListView list = (ListView)findViewById(ViewIds.contactList);
            // Built on the same list object, so selection changes made in onListClick show after
            // invalidation.
            adapter = new RemoveKeyAdapter(this,contactInfoList, (byte) 0);
            list.setAdapter(adapter);
            list.setOnItemClickListener(onListClick);            
            checkEnableButtons();
        }
    }
    
    private void onClose ()
    {
    	finish();
    }
    
    /**
     * Only this path sets a result; the back key and the action bar back area call finish without
     * one.
     */
    final void onCloseKeyRemoved ()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("key_removed",true);
        setResult(Activity.RESULT_OK,returnIntent);
    	finish();
    }
    
    final void onRemove ()
    {
    	showAlert (getString(StringIds.removeKeyTitle),getString(StringIds.removeKeyMessage),
                getString(StringIds.yes),
                getString(StringIds.no),
                alertDialogRemoveKeyListener);
    }
    
	/**
	 * Runs on the task through onThreadProcess. For each selected contact it clears the received
	 * keys in the database, then deletes the keystore alias for that number twice, once with each
	 * flag value. It returns resultKeyRemoved however many contacts were processed.
	 */
	private TaskResult removeKey() 
	{		
		Iterator it = contactInfoList.iterator();
		while (it.hasNext())
		{
			ContactInfo info = (ContactInfo) it.next();
			if (info.isSelected())
			{
				String number = info.getNumber();

		        // DatabaseManager.lock is held across open, clear and close, so other code using
		        // the same lock cannot use the database in between; a fresh manager is opened for
		        // each selected number.
		        synchronized (DatabaseManager.lock)
		        {
		            DatabaseManager dbManager = new DatabaseManager();
		            dbManager.open(this);
		            ContactStore.clearReceivedKeys(dbManager, number);
		            dbManager.close();
		        }
		        
		        KeyStoreManager.deleteAlias(number, getApplicationContext(), true);
				KeyStoreManager.deleteAlias(number, getApplicationContext(), false);								
		    }				
		}		
		return new TaskResult(ResultCode.resultKeyRemoved);
	}

    
    /**
     * Single-button variant: it cannot be cancelled, and its key listener swallows back, call and
     * camera, so only "Ok" closes it.
     */
    private void showAlert(String title, String body, DialogInterface.OnClickListener listener)
    {
        synchronized (lock)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setTitle(title);
            alertDialog.setMessage(body);
            alertDialog.setButton("Ok",listener);
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_CAMERA:
                        case KeyEvent.KEYCODE_CALL:
                        case KeyEvent.KEYCODE_BACK:
                            return true;
                    }

                    return false;
                }
            });
            alertDialog.show();
        }
    }    
    
    /**
     * Two-button variant: both buttons get the same listener, which branches on the button id.
     */
    private void showAlert(String title, String body, String yesButton, String noButton, DialogInterface.OnClickListener listener)
    {
        synchronized (lock)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setButton(yesButton,listener);
            alertDialog.setButton2(noButton,listener);
            alertDialog.setTitle(title);
            alertDialog.setMessage(body);
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_CAMERA:
                        case KeyEvent.KEYCODE_CALL:
                        case KeyEvent.KEYCODE_BACK:
                            return true;
                    }

                    return false;
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keep the screen content out of screenshots and the recent apps list
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(LayoutIds.removeKeyActivity);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(LayoutIds.actionBarCustomView);
        View view = actionBar.getCustomView();
        TextView tv = (TextView) view.findViewById(ViewIds.actionBarTitle);
        tv.setText(getTitle());

        // Restores threadTaskRunning before the rest of the UI is built; if a task was still
        // running, it reattaches to it.
        if (savedInstanceState != null)
            onRestoreThreadState(savedInstanceState);       
        
        Button removeButton = (Button) findViewById(ViewIds.removeButton);  

 		Intent startingIntent = getIntent();
 		// A missing "RemoveKeyList" extra yields null, which is replaced with an empty list so the
 		// later size and iteration calls still work.
 		contactInfoList = startingIntent.getParcelableArrayListExtra("RemoveKeyList");
 		if (contactInfoList == null)
 			contactInfoList = new ArrayList();
 		// Runs again inside initializeContactInfoDisplay once the adapter is set.
 		checkEnableButtons();
 		
 		initializeContactInfoDisplay();

        removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {         	
            	onRemove();
            }
        });
        
        ImageView icon = (ImageView)view.findViewById(ViewIds.actionBarIcon);
        {
        	icon.setImageResource(DrawableIds.actionBarIcon);
        }

        // Shows the action bar back area, which finishes without a result, the same as the back
        // key.
        LinearLayout linearLayout = (LinearLayout)view.findViewById(ViewIds.actionBarBack);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View arg0)
            {
           		finish();
            }
        });

    }
	
    /**
     * Camera and call are consumed without action, and back finishes; any other key returns false,
     * and super is not called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_CALL:
                return true;

            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }

        return false;
    }

    /**
     * Returning false leaves touches that no view handles unconsumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Reattaching lets MmsApp route the running task's callbacks to this new instance.
     */
    public void onRestoreThreadState(Bundle savedInstanceState)
    {
        threadTaskRunning = savedInstanceState.getBoolean("threadTaskRunning");

        if (threadTaskRunning)
            MmsApp.getInstance().attachThreadTask(this,this);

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

    /**
     * Besides saving the flag, it dismisses the MmsApp progress dialog while the activity is
     * saving its state.
     */
    public void onSaveThreadState(Bundle outState)
    {
        outState.putBoolean("threadTaskRunning",threadTaskRunning);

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

    /**
     * The flag is cleared under the lock before MmsApp is reset, so a new task can start
     * afterwards. Only resultKeyRemoved shows the result dialog; other codes do nothing.
     */
    @Override
    public void onThreadPostExecute(TaskResult result)
    {
        synchronized (lockTaskThread)
        {
            threadTaskRunning = false;
        }

        MmsApp.getInstance().reset();

        switch(result.getResultCode())
        {
        	case resultKeyRemoved:
        		showAlert(getString(StringIds.keyRemovedTitle),getString(StringIds.keyRemovedMessage),alertDialogKeyRemovedListener);
        		break;
        	        	
            default:
                break;
        }
    }

    /**
     * currentAction was set in startThreadTask before the task started; actions other than
     * REMOVE_KEY return resultOk.
     */
    @Override
    public TaskResult onThreadProcess()
    {
        switch(currentAction)
        {
            case REMOVE_KEY:
                return removeKey();

            default:
                break;
        }

        return new TaskResult(ResultCode.resultOk);
    }

    @Override
    public void onThreadProgressUpdate(String value)
    {
    }

    /**
     * The check-and-set under lockTaskThread makes a second call while a task is running return at
     * once, for example a quick second confirmation. Only REMOVE_KEY starts a task; any other
     * action leaves threadTaskRunning true with nothing running.
     */
    public void startThreadTask(OperationType action)
    {
        synchronized (lockTaskThread)
        {
            if (threadTaskRunning)
                return;

            currentAction = action;
            threadTaskRunning = true;
        }

        MmsApp app = MmsApp.getInstance();

        switch (currentAction)
        {
            case REMOVE_KEY:
                app.runThreadTask(this, this, "Remove key", "Removing key from contact...");
                break;

            default:
                break;
        }
    }
}
