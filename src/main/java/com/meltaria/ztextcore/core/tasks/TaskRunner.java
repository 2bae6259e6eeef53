/*
 * Starts one new BackgroundTask on each start call. callback and running are package-visible so
 * that the task can read the callback and update the flag.
 */
package com.meltaria.ztextcore.core.tasks;

import android.os.AsyncTask;

public class TaskRunner
{
    private static final String TAG = TaskRunner.class.getName();

    private AsyncTask task;   
    TaskCallback 	callback;    
    boolean				running=false;
    
    /*Public Methods*/
    public final void start(final TaskCallback callback)
    {
        // The callback is stored before execute so the task finds it when it runs. The task reads
        // the callback from the runner at each step, so a later setCallback call redirects the
        // remaining steps of a run already started.
        this.callback=callback;
        this.task = new BackgroundTask(this);
        this.task.execute();
    }
    
    public final void setCallback(TaskCallback callback)
    {
        this.callback=callback;
    }
}
