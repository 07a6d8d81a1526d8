/*
 * Gathers the distinct values of the projid field across every issue it is fed into one set, with
 * no record of which issue each value came from.
 */
package com.obvelin.jira.issueupdate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FieldValueCollector extends AbstractIssueFieldListener {
    private static final Set<String> FIELD_NAMES = new HashSet<String>(Arrays.asList(new String[]{"projid"}));
    private Set<String> collectedValues = new HashSet<String>();

    public Set<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public void addFieldValue(Long issueId, String issueKey, String fieldId, String value) {
        // A null value, which arrives for an issue without the field, is kept once in the set like
        // any other value.
        collectedValues.add(value);
    }

    public Set<String> getCollectedValues() {
        return collectedValues;
    }
}
