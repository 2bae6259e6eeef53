/*
 * Pairs a ResultCode with an optional exception or message. The constructor chosen decides which
 * one is set, and the other stays null; the single-argument constructor leaves both null.
 */
package com.meltaria.ztextcore.core.tasks;

public final class TaskResult
{
	private final ResultCode	resultCode;
	private final Exception		exception;
	private String 				message;

	public TaskResult(final ResultCode code)
	{
		this.resultCode = code;
		this.exception = null;
	}

	public TaskResult(final ResultCode code, final Exception exception)
	{
		this.resultCode = code;
		this.exception = exception;
	}

	public TaskResult(final ResultCode code, String message)
	{
		this.resultCode = code;
		this.message = message;
		this.exception = null;
	}

	public final ResultCode getResultCode()
	{
		return this.resultCode;
	}

	public final Exception getException()
	{
		return this.exception;
	}

	public final String getMessage() {return message;}
}
