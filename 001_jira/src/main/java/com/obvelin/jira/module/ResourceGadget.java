/*
 * Resource gadget module whose id starts as "g-rs" and can be changed by setGadgetKey, while
 * getGadgetKey keeps returning "g-rs"; its keys ignore the user id.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.views.GadgetView;

public class ResourceGadget extends ResourceTrackingModule implements
		GadgetView {

	private String moduleId = "g-rs";

	public void setGadgetKey(String moduleId) {
		this.moduleId = moduleId;
	}

	@Override
	public String getId() {
		return moduleId;
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.gadget.resource.label");
	}

	public String getGadgetKey() {
		return "g-rs";
	}

	@Override
	public String buildKey(String fullId, String shortId) {
		return getId() + ";" + shortId;
	}

	@Override
	public String buildShortKey(String fullId) {
		return getId();
	}

	@Override
	public Object loadValue(GanttSettings settings) {
		// The module's value is the AssigneeId setting, with the current user name as the
		// fallback.
		return settings.getSettingValue(GanttSetting.AssigneeId,
				JiraHelper2.getCurrentUserName());
	}

	@Override
	public void storeValue(GanttSettings settings, Object value) {
		// value must not be null; its string form is stored as the assignee.
		settings.putSetting(GanttSetting.AssigneeId, value.toString());
	}
}
