package com.obvelin.jira.plugins;

import com.obvelin.jira.data.Project2;

/**
 * Defines a class which can check on a per-project level
 * whether it can be accessed.
 */
public interface ProjectAccessChecker {

	/**
	 * The same check in two forms: by numeric project ID or by project.
	 */
	boolean hasAccessToId(long projectid);
	boolean hasAccessTo(Project2 type);
}
