// Stand-in for Jira's FieldScreenRenderTab.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreenRenderTab {
	List<FieldScreenRenderLayoutItem> getFieldScreenRenderLayoutItemsForProcessing();
}
