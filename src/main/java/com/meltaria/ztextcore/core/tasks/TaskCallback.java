/*
 * Defines the three steps BackgroundTask calls: the work off the main thread, progress text, then
 * the final result.
 */
package com.meltaria.ztextcore.core.tasks;

public interface TaskCallback
{

	void onThreadPostExecute(TaskResult result);

	TaskResult onThreadProcess();

	void onThreadProgressUpdate(String progress);

}
