/*
 * Shows the contacts that have encryption-key records, lets the user toggle each row's selection,
 * and after a confirmation clears their key-sent flags and reloads the list. Loading and resetting
 * run as tasks handed to MmsApp.runThreadTask with this activity as the TaskCallback.
 * onThreadProcess picks the work from currentAction, and onThreadPostExecute handles the result. A
 * reset result starts a new load, and a load result binds the list. threadTaskRunning and
 * currentAction are guarded by lockTaskThread so only one task runs at a time. The task work
 * replaces contactInfoList, and the list view reads it once a load completes.
 */
package com.meltaria.ztextcore.core.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.meltaria.ztextcore.core.db.ContactStore;
import com.meltaria.ztextcore.core.db.DatabaseManager;
import com.meltaria.ztextcore.core.entities.ContactInfo;
import com.meltaria.ztextcore.core.tasks.OperationType;
import com.meltaria.ztextcore.core.tasks.ResultCode;
import com.meltaria.ztextcore.core.tasks.TaskCallback;
import com.meltaria.ztextcore.core.tasks.TaskResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TaskCallback so MmsApp can call onThreadProcess, onThreadProgressUpdate and
 * onThreadPostExecute on this instance.
 */
public class SharedMyKeyActivity extends Activity 
                  implements TaskCallback {

    final private static String TAG = SharedMyKeyActivity.class.getName();
    
    /**
     * Shared by both dialog buttons and told apart by which. Only the positive button starts a
     * reset, and every other value just dismisses the dialog.
     */
    private DialogInterface.OnClickListener alertDialogResetListListener = 
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        startThreadTask(OperationType.RESET_LIST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        break;
                    }
                }
            };
            
    private AdapterView.OnItemClickListener onListClick = 
                        new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, 
                                                        int position, long id) {
                    // position is the row position and indexes contactInfoList directly, so the
                    // adapter must wrap this same list.
                    ContactInfo contactInfo = 
                                (ContactInfo) contactInfoList.get(position);
                    // Flips the flag on the shared ContactInfo object itself, then invalidates the
                    // adapter so the row is redrawn with its new state.
                    contactInfo.setSelected(!contactInfo.isSelected());
                    adapter.notifyDataSetInvalidated();
                }
            };

    // limit thread access
    private final Object lockTaskThread = new Object();
    /**
     * True from the moment startThreadTask accepts an operation until onThreadPostExecute runs. It
     * is saved across recreation so a new instance does not start a duplicate load.
     */
    private boolean threadTaskRunning = false;
    /**
     * Read by onThreadProcess to choose the work. It is only written inside lockTaskThread,
     * together with threadTaskRunning.
     */
    private OperationType currentAction = null;

    /**
     * Load and reset assign a new list here instead of filling this one, so an existing adapter
     * keeps the old list until initializeContactInfoDisplay builds a new adapter.
     */
    List<ContactInfo> contactInfoList = new ArrayList<ContactInfo>();
    SharedMyKeyAdapter adapter = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // FLAG_SECURE stops the window contents appearing in screenshots or on non-secure
            // displays. It is applied only on API 11 and later.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        
        setContentView(LayoutIds.sharedMyKeyActivity);
        ActionBar actionBar = getActionBar();
        
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(LayoutIds.customActionBar);
        View view = actionBar.getCustomView();
        TextView textView = (TextView) view.findViewById(ViewIds.actionBarTitle);
        textView.setText(getString(StringIds.sharedMyKeyTitle));

        // Restoring happens before the check below, so a task still running from a previous
        // instance is reattached rather than started a second time.
        if (savedInstanceState != null) {
            onRestoreThreadState(savedInstanceState);
        }

        Button button = (Button) findViewById(ViewIds.resetListButton);
        
        button.setVisibility(View.VISIBLE);
        
        if (!threadTaskRunning) {
            startThreadTask(OperationType.LOAD_SHARED_KEY_CONTACTS);
        }
        
        // A fresh instance starts with an empty contactInfoList, so the reset button stays
        // disabled until a load completes.
        checkButtonEnabled();
        
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResetList();
                    }
                }
        );
        
        ImageView imageView = (ImageView) view.findViewById(ViewIds.actionBarIcon);
        imageView.setImageResource(DrawableIds.titleIcon);
        LinearLayout linearLayout = 
                (LinearLayout) view.findViewById(ViewIds.actionBarClose);
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Only on a real finish, not a configuration change, the list is emptied and rebound so
        // the ListView keeps no contacts. Any exception is ignored because the views may already
        // be gone.
        if (isFinishing()) {
            try{
                ListView listView = 
                        (ListView) findViewById(ViewIds.contactListView);

                contactInfoList.clear();

                adapter = new SharedMyKeyAdapter(this,contactInfoList, (byte) 0);
                listView.setAdapter(adapter);
            } catch (Exception e) {
                // just close silently
            }  
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventProcessed;
        // Camera and call keys are consumed and do nothing. Back closes the activity. Other keys
        // return false without calling super.
        switch (keyCode) {
            // swallow camera and call keys
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_CALL:
                eventProcessed = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                finish();
                eventProcessed = true;
                break;
            default:        
                eventProcessed = false;
                break;
        }
        return eventProcessed;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }


    public void onRestoreThreadState(Bundle savedInstanceState) {
        // Reads the flag saved by onSaveThreadState. If a task was running, this instance is
        // passed to MmsApp.attachThreadTask so the task's callbacks reach it.
        threadTaskRunning = savedInstanceState.getBoolean("threadTaskRunning");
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

    public void onSaveThreadState(Bundle outState) {
        // Stores the running flag and dismisses MmsApp's progress display before the instance can
        // be torn down.
        outState.putBoolean("threadTaskRunning", threadTaskRunning);
        MmsApp.getInstance().dismissProgress();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The adapter is null until the first load finishes. After that, the rows are redrawn on
        // each return to the foreground.
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Under DatabaseManager.lock, clears the key-sent flags and rereads the contacts into a new
     * list. The resultListReset code makes onThreadPostExecute start a fresh load.
     */
    private TaskResult resetList() {
        
        synchronized (DatabaseManager.lock) {
            
            DatabaseManager databaseManager = new DatabaseManager();        
            databaseManager.open(this);
            
            ContactStore.clearEncryptKeySent(databaseManager);
            contactInfoList = ContactStore.getEncryptKeyContacts(databaseManager);
            databaseManager.close();           
        }
        
        return new TaskResult(ResultCode.resultListReset);
    }  
    
    final void onResetList() {
        
        // Asks for confirmation first. The reset only runs if the user picks yes in
        // alertDialogResetListListener.
        showAlert(getString(StringIds.resetListTitle), getString(StringIds.resetListMessage), 
                getString(StringIds.yes),
                getString(StringIds.no), alertDialogResetListListener);
    }
    

    @Override
    public void onThreadPostExecute(TaskResult result) {
        
        synchronized (lockTaskThread) {
            // The flag must be cleared before the switch, otherwise the load started for
            // resultListReset would be rejected by startThreadTask.
            threadTaskRunning = false;
        }

        MmsApp.getInstance().reset();
                
        switch (result.getResultCode()) {
            // Re-enables the layout that LOAD_SHARED_KEY_CONTACTS disabled, binds the newly loaded
            // list and enables the reset button if the list is non-empty.
            case resultContactsLoaded:                
                setLayoutEnabled(true);                
                initializeContactInfoDisplay();
                checkButtonEnabled();

                break;

            case resultListReset:
                // A reset chains into a load, so the screen shows the reread contacts only after
                // that second task finishes.
                startThreadTask(OperationType.LOAD_SHARED_KEY_CONTACTS);
                break;

             default:
                 break;
        }
    }

    @Override
    public TaskResult onThreadProcess() {
        
        TaskResult result;
        switch (currentAction) {

            case LOAD_SHARED_KEY_CONTACTS:
                result = loadSharedKeyContacts();
                break;
                
            case RESET_LIST:
                result = resetList();
                break;

            default:
                // Any other action yields resultOk, which onThreadPostExecute ignores apart from
                // clearing the running flag.
                result = new TaskResult(ResultCode.resultOk);
                break;
        }
        
        return result;
    }

    @Override
    public void onThreadProgressUpdate(String statusText) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
    
    public void startThreadTask(OperationType operation) {

        // prevent multiple entries
        synchronized (lockTaskThread) {
            // Check-and-set under the lock: a call made while a task runs returns without doing
            // anything. For example, a reset confirmed during a load is dropped.
            if (!threadTaskRunning) {
                currentAction = operation;
                threadTaskRunning = true;
            } else {
                return;
            }
        }
        
        MmsApp mmsApp = MmsApp.getInstance();
        
        switch (operation){
            case LOAD_SHARED_KEY_CONTACTS:
                
                // The layout stays disabled until onThreadPostExecute handles
                // resultContactsLoaded. This load passes null title and message, while the reset
                // passes both strings.
                setLayoutEnabled(false);

                mmsApp.runThreadTask(this, this, null, null);                 
                break;
                
            case RESET_LIST:
                mmsApp.runThreadTask(this, this, "Reset List", "Resetting lsit...");
             break;

            default:
                break;
        }
    }
    
    /**
     * Under DatabaseManager.lock, replaces contactInfoList with a freshly read list. It returns
     * resultContactsLoaded so the list is bound on completion.
     */
    private TaskResult loadSharedKeyContacts() {
        
        synchronized (DatabaseManager.lock) {
            
            DatabaseManager databaseManager = new DatabaseManager();        
            databaseManager.open(this);
            
            contactInfoList = ContactStore.getEncryptKeyContacts(databaseManager);
            
            databaseManager.close();
        }
        
        return new TaskResult(ResultCode.resultContactsLoaded);        
    }
       
    private void setLayoutEnabled(boolean enabled) {
        LinearLayout linearLayout =
                (LinearLayout) findViewById(ViewIds.contentLayout);
        
        // Only direct children of the content layout and the layout itself are toggled. Deeper
        // descendants keep their own enabled state.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View child = linearLayout.getChildAt(i);
            child.setEnabled(enabled);
        }
        linearLayout.setEnabled(enabled);
    }

    private void checkButtonEnabled() {
        Button button = 
                (Button) findViewById(ViewIds.resetListButton);
        
        // Enabled only for a non-null, non-empty list, so there is nothing to reset on an empty
        // screen.
        if (contactInfoList != null && contactInfoList.size() > 0) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }   
     
    }
    
    /**
     * Serialises initializeContactInfoDisplay and showAlert against each other. It is separate
     * from lockTaskThread, which guards the task state.
     */
    private final Object lock = new Object();
    private void initializeContactInfoDisplay() {
        
        synchronized (lock) {
            ListView listView = 
                    (ListView) findViewById(ViewIds.contactListView);

            // A new adapter is needed each time because loading replaced the contactInfoList
            // reference that the old adapter wraps.
            adapter = new SharedMyKeyAdapter(this,contactInfoList, (byte) 0);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onListClick); 
        }
    }
    
    
    private void onClose () {
        // Same effect as the back key.
        finish();
    }

   
    private void showAlert(String title, String message, String yes, String no, 
                            DialogInterface.OnClickListener alertDialogListener ) {
        
        // The dialog cannot be cancelled by touch, and its key listener swallows camera, call and
        // back. Only the yes and no buttons close it, as BUTTON_POSITIVE and BUTTON_NEGATIVE in
        // the listener.
        synchronized (lock) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
      
            dialog.setButton(yes,alertDialogListener);
            dialog.setButton2(no,alertDialogListener);
            dialog.setTitle(title);
            dialog.setMessage(message);
                
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event) { 
                    if ((keyCode ==  KeyEvent.KEYCODE_CAMERA) || 
                            (keyCode == KeyEvent.KEYCODE_CALL) || 
                            (keyCode == KeyEvent.KEYCODE_BACK)) {
                        return true; //suppress
                    } else {
                        return false; //allow
                    }
                }
            });
            dialog.show();
        }
    }
}
