/*
 * An unchecked exception whose four constructors pass the message and cause straight to
 * RuntimeException.
 */
package com.obvelin.jira.plugins;

public class PluginException2
	extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public PluginException2()
	{
		super();
	}

	public PluginException2(String message)
	{
		super(message);
	}

	public PluginException2(Throwable cause)
	{
		super(cause);
	}

	public PluginException2(String message, Throwable cause)
	{
		super(message, cause);
	}
}
