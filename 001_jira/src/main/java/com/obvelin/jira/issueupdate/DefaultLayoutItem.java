package com.obvelin.jira.issueupdate;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;

/**
 * Layout item for a non-custom field that no tab of the edit screen holds: always shown, with no
 * field layout item of its own.
 */
public class DefaultLayoutItem implements FieldScreenRenderLayoutItem {

    public boolean isShow(Issue issue) {
        return true;
    }

    public FieldLayoutItem getFieldLayoutItem() {
        return null;
    }

    public OrderableField getOrderableField() {
        return null;
    }
}
