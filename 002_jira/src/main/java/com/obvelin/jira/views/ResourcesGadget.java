/*
 * Resource tracking shown as a gadget: ViewRegistry clones it and sets the full id through
 * setGadgetKey, which getKey and both composeKey forms use in place of any base key. Its extra
 * value is the assignee list rather than a project list.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;

public class ResourcesGadget extends ResourceTracking implements GadgetView {
	private String gadgetKey = ViewRegistry.RESOURCES_GADGET_KEY;

	@Override
	public String getKey() {
		return this.gadgetKey;
	}

	public void setGadgetKey(String gadgetKey) {
		this.gadgetKey = gadgetKey;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.RESOURCES_GADGET_TITLE;
	}

	public String getGadgetKey() {
		// Returns the fixed constant, never the key passed to setGadgetKey.
		return ViewRegistry.RESOURCES_GADGET_KEY;
	}

	@Override
	public String composeKey(String baseKey, String settingsTag) {
		return getKey() + ";" + settingsTag;
	}

	@Override
	public String composeKey(String baseKey) {
		return getKey();
	}

	@Override
	public Object getExtraValue(GanttTaskBase settings) {
		// Falls back to JiraHelper2's default assignees when no assignee value is stored.
		return settings.getValue(GanttSetting.AssigneeId, JiraHelper2.getDefaultAssignees());
	}

	@Override
	public void setExtraValue(GanttTaskBase settings, Object assignees) {
		settings.setValue(GanttSetting.AssigneeId, assignees.toString());
	}

}
