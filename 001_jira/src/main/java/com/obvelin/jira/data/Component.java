package com.obvelin.jira.data;

/**
 * In ProjectComponentWrapper, getResolvedPercent returns a resolved percentage from 0 to 100.
 */
public abstract interface Component {

	public abstract String getName();

	public abstract Long getId();

	public abstract Object adapt(Class paramClass);

	public abstract int getResolvedPercent();
}
