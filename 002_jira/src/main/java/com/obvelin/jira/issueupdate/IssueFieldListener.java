/*
 * Callbacks a hit collector drives for each issue: field values first, then one end call.
 */
package com.obvelin.jira.issueupdate;

import java.util.Set;

public interface IssueFieldListener {
    Set<String> getFieldNames();

    void addFieldValue(Long issueId, String issueKey, String fieldId,
            String value);

    void endIssue(Long issueId, String issueKey);
}
