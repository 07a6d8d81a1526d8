/*
 * Tells Lucene which stored fields to load for each document: key and issue_id always, plus any
 * name in the caller-supplied set, and nothing else.
 */
package com.obvelin.jira.issueupdate;

import java.util.Set;

import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;

public class IssueFieldSelector implements FieldSelector {
    private static final long serialVersionUID = -1279623447149899950L;
    private final Set<String> extraFields;

    public IssueFieldSelector(Set<String> extraFields) {
        this.extraFields = extraFields;
    }

    /**
     * Names must match exactly, so a field called "Key" would not be loaded.
     */
    public FieldSelectorResult accept(String fieldName) {
        boolean accept = "key".equals(fieldName) ||
                "issue_id".equals(fieldName) ||
                extraFields.contains(fieldName);

        return accept ? FieldSelectorResult.LOAD : FieldSelectorResult.NO_LOAD;
    }
}
