/*
 * Connects a Lucene search to an IssueFieldListener. For each matching document it reads the issue
 * id and key, reports each value of every field the listener asks for, and then signals the end of
 * that issue. The field selector passed in decides which stored fields are loaded, so it should
 * load the listener's fields as well as key and issue_id.
 */
package com.obvelin.jira.issueupdate;

import com.atlassian.jira.issue.statistics.util.FieldableDocumentHitCollector;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.search.IndexSearcher;

public class IssueFieldHitCollector extends FieldableDocumentHitCollector {
    private final FieldSelector fieldSelector;
    private final IssueFieldListener listener;

    public IssueFieldHitCollector(IndexSearcher indexSearcher, FieldSelector fieldSelector, IssueFieldListener listener) {
        super(indexSearcher);
        this.fieldSelector = fieldSelector;
        this.listener = listener;
    }

    protected FieldSelector getFieldSelector() {
        return fieldSelector;
    }

    public void collect(Document d) {
        Long issueId = parseIssueId(d.get("issue_id"));
        String key = d.get("key");

        for (String fieldId : listener.getFieldNames()) {
            String[] values = d.getValues(fieldId);
            // A field with no values in the document is still reported once, with a null value, so
            // the listener hears about every requested field for every issue.
            if (values.length > 0)
                for (String value : values)
                    listener.addFieldValue(issueId, key, fieldId, value);
            else
                listener.addFieldValue(issueId, key, fieldId, null);
        }

        listener.endIssue(issueId, key);
    }

    /**
     * Returns null for a missing id or a non-numeric one such as "12a", because the
     * NumberFormatException is swallowed.
     */
    public static Long parseIssueId(String value) {
        if(value == null)
            return null;
        try{
            return Long.valueOf(value);
        }catch (NumberFormatException e) {
            // not a number: treated as no id
        }
        return null;
    }
}
