/*
 * Contract for accepting a project or a numeric context id.
 */
package com.obvelin.jira.plugins;

public interface AccessChecker {

	boolean acceptsProject(com.obvelin.jira.data.Project2 type);

	boolean acceptsId(long contextId);

}
