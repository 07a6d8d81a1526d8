/*
 * Resource tracking module. configure layers defaults over ResourceScheduleModule's, and unlike
 * the resource plan it does not set AssigneeId and uses the plain feature settings. It also sets
 * default standard issue type "1" and the all-groups-off empty group setting.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.GanttSetting;

public class ResourceTrackingModule extends ResourceScheduleModule {
	@Override
	public String getId() {
		return ModuleRegistry.RESOURCE_TRACKING;
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.resourceTracking.label");
	}

	@Override
	public void configure(GanttSettings properties) {
		super.configure(properties);
		properties.putSetting(GanttSetting.ProjectsId, ";-2;");
		// Compared with the resource plan list, Predecessors, PercentDone and Status are hidden
		// here, while Units is not in the list.
		properties.putSetting(GanttSetting.HiddenColumnId, ";Rank;" + "Sprint;Epic Link;" + "Priority;" + "ParentKey;"
				+ "Predecessors;Successors;" + "PercentDone;Status;" + "Responsible;" + "Resolution;"
				+ "Reporter;" + "Versions;Components;Labels;" + "Created;");
		properties.putSetting(GanttSetting.ConsistenceChecking, GanttStateManager.defaultFeatureSettings());
		properties.putSetting(GanttSetting.DefaultStandardIssueType, "1");
		properties.putSetting(GanttSetting.ShowEmptyGroupBy, GanttStateManager.allGroupsOffSettings());
	}

	@Override
	public String getPropertyValue(GanttSetting id, String defVal) {
		if (id == GanttSetting.HiddenColumnId) {
			// As in the other modules, this fallback omits Sprint, Epic Link, Reporter, Versions,
			// Components, Labels and Created from the configured list.
			return ";Rank;" + "Priority;" + "ParentKey;" + "Predecessors;Successors;" + "PercentDone;Status;"
					+ "Responsible;" + "Resolution;";
		} else if (id == GanttSetting.ConsistenceChecking) {
			return GanttStateManager.defaultFeatureSettings();
		}
		return super.getPropertyValue(id, defVal);
	}
}
