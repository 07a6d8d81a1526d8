// Stand-in for Jira's PagerFilter: how many results a search returns.
package com.atlassian.jira.web.bean;

public class PagerFilter<T> {
	private final int max;

	public PagerFilter(int max) {
		this.max = max;
	}

	public static PagerFilter getUnlimitedFilter() {
		return new PagerFilter(Integer.MAX_VALUE);
	}

	public int getMax() {
		return max;
	}
}
