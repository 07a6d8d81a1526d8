/*
 * Base listener whose end-of-issue callback does nothing, so subclasses may leave it out.
 */
package com.obvelin.jira.issueupdate;

public abstract class AbstractIssueFieldListener implements IssueFieldListener{
    public void endIssue(Long issueId, String issueKey) {

    }
}
