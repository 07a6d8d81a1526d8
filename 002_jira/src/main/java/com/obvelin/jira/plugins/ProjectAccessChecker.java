package com.obvelin.jira.plugins;

import com.obvelin.jira.domain.IssueKind;

/**
 * Defines a class which can check on a per-project level
 * whether it can be accessed.
 */
public interface ProjectAccessChecker {

	/**
	 * The same check in two forms: by numeric project ID or by issue kind.
	 */
	boolean hasAccessToId(long projectid);
	boolean hasAccessTo(IssueKind type);
}
