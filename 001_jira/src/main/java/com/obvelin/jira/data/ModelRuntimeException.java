/*
 * Unchecked exception for model errors. Its four constructors pass the message and cause straight
 * to RuntimeException, so callers need not declare it.
 */
package com.obvelin.jira.data;

public class ModelRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -4878114332095766869L;

	public ModelRuntimeException() {
		super();
	}

	public ModelRuntimeException(String msg) {
		super(msg);
	}

	public ModelRuntimeException(String msg, Throwable th) {
		super(msg, th);
	}

	public ModelRuntimeException(Throwable th) {
		super(th);
	}
}
