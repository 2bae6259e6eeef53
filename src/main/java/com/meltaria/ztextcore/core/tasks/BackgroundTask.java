/*
 * Runs a TaskRunner's callback work on an AsyncTask worker thread and reports back on the main
 * thread. It keeps the runner's running flag in step, setting it before the work and clearing it
 * when the work finishes or is cancelled.
 */
package com.meltaria.ztextcore.core.tasks;

import android.os.AsyncTask;

public final class BackgroundTask
		extends AsyncTask
{

	final TaskRunner runner;

	public BackgroundTask(final TaskRunner runner)
	{
		this.runner = runner;
	}

	/**
	 * An exception from onThreadProcess becomes a resultError result that carries the exception.
	 * onPostExecute therefore gets a TaskResult object unless the callback itself returns null.
	 */
	private TaskResult processInBackground()
	{
		TaskResult result = new TaskResult(ResultCode.resultOk);
		try
		{
            result = this.runner.callback.onThreadProcess();
		} catch (final Exception ex)
		{
            result = new TaskResult(ResultCode.resultError, ex);
		}
		return result;
	}

	@Override
	protected final Object doInBackground(final Object... params)
	{
		return processInBackground();
	}

	/**
	 * On cancellation only the flag is cleared, and onThreadPostExecute is not called.
	 */
	@Override
	protected final void onCancelled()
	{
		this.runner.running = false;
	}

	@Override
	protected final void onPostExecute(final Object res)
	{
		final TaskResult result = (TaskResult) res;
		this.runner.running = false;
		this.runner.callback.onThreadPostExecute(result);
	}

	@Override
	protected final void onPreExecute()
	{
		this.runner.running = true;
	}

	/**
	 * Only the first progress value is forwarded, as a String.
	 */
	@Override
	protected final void onProgressUpdate(final Object... values)
	{
		final String[] progressValues = (String[]) values;
        this.runner.callback.onThreadProgressUpdate(progressValues[0]);
	}
}
