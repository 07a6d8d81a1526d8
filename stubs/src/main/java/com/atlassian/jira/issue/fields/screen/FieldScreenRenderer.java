// Stand-in for Jira's FieldScreenRenderer.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.fields.OrderableField;

import java.util.List;

public interface FieldScreenRenderer {
	List<FieldScreenRenderTab> getFieldScreenRenderTabs();

	FieldScreenRenderLayoutItem getFieldScreenRenderLayoutItem(OrderableField orderableField);
}
