/*
 * Runs startup steps in order: managers, then dependency types, then the subclass hook. Any
 * exception is printed and not rethrown, and it skips the later steps.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.core.DependencySchedule;
import com.obvelin.jira.core.JiraHelper2;

public class StartupTask {
	public void run() {
		try {
			JiraHelper2.initManagers();
			DependencySchedule.initDependencyTypes();
			onRun();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// hook for subclasses
	protected void onRun() {

	}
}
