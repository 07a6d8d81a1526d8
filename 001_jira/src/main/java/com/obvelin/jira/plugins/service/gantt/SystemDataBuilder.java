/*
 * Assembles the Velocity parameters for a Gantt page: license and configuration flags, translated
 * texts, and a systemData JSON string describing the user, module and project. The key-or-id
 * overload resolves the project and delegates to the id overload, which holds all the logic.
 */
package com.obvelin.jira.plugins.service.gantt;

import com.obvelin.jira.core.AcceptAllFilter;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.SystemConfigBuilder;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.util.Map;

import net.sf.json.JSONObject;

public class SystemDataBuilder {

	public static Map<String, Object> buildSystemData (ModuleBase modelService, String projectIdOrKey, String location) {
		Long projectId = null;
		// An unknown key or id leaves projectId null, which is still passed on and ends up as
		// moduleContextData.
		Project2 project = JiraHelper2.getProjectByKeyOrId(projectIdOrKey);
		if (project != null) {
			projectId = project.getId();
		}

		return buildSystemData (modelService, projectId, location);
	}
	
	public static Map<String, Object> buildSystemData (ModuleBase modelService, Long projectId, String location) {
		ServiceRegistry registry = ServiceRegistry.getInstance();
		
		// Registry data is loaded before any settings are read below.
		registry.loadIfNeeded ();

		// The parameters start from Jira's Velocity params, and the entries below are added to
		// that same map.
		Map<String, Object> contextParams = JiraHelper2.getVelocityParams();

		SystemConfigBuilder configBuilder = new SystemConfigBuilder(modelService);
		TimeTrackingSettings setting = registry.getConfig();
		
		// The module's enabled state is passed into the work-hours check.
		contextParams.put("dailyScheduleEmpty", setting.isNoWorkHours(modelService.isEnabled()));
		contextParams.put("allowed", AcceptAllFilter.accepts(modelService));
		contextParams.put("valid", configBuilder.isValid());
		contextParams.put("activated", configBuilder.getActivated());
		contextParams.put("maintainExpired", configBuilder.getMaintainExpire());
		contextParams.put("remainDays", configBuilder.getRemainDays());
		contextParams.put("freeUser", configBuilder.getFree());
		// Only the translation bundle and the license-none text are escaped for JavaScript. The
		// other labels are stored as plain text.
		contextParams.put("i18nBundle", GanttJson.escapeJs(JiraHelper2.getGanttTranslations()));
		contextParams.put("i18nWarning", JiraHelper2.getText2("gantt.warning"));
		contextParams.put("i18nLicenseNone", GanttJson.escapeJs(JiraHelper2.getText2("gantt.license.none")));
		contextParams.put("i18nLicenseMissing", JiraHelper2.getText2("gantt.licenseMissing"));
		contextParams.put("i18nDefContextLabel", JiraHelper2.getText2("gantt.def.context.label"));
		contextParams.put("i18nInitFilterLabel", JiraHelper2.getText2("gantt.init.filter.label"));
		contextParams.put("i18nCalendarDailyScheduleEmptyError", JiraHelper2.getText2("gantt.calendar.dailySchedule.emptyError"));
		contextParams.put("i18nOnbeforeunloadMessage", JiraHelper2.getText2("gantt.onbeforeunload.message"));
		contextParams.put("pluginId", PluginConstants.projectPluginKey);
		contextParams.put("pageTitle", location);

		JSONObject systemData = new JSONObject();
		systemData.put("cts", setting.getConfigTimestamp());
		systemData.put("currentUser", configBuilder.getCurrent().getKey());
		systemData.put("cacheEnabled", registry.getDefaultProject().isCacheEnabled());
		systemData.put("moduleId", modelService.getId());
		systemData.put("moduleContextData", projectId);
		
		JSONObject shareContext = new JSONObject();
		// Share contexts are the module's filter states for the current user, nested under a
		// context object.
		shareContext.put("shareContexts", GanttJson.filterStatesJson(modelService, configBuilder.getCurrent()));
		systemData.put("context", shareContext);
		
		// systemData is stored as a JSON string, not an object, under a single key of the map.
		contextParams.put("systemData", systemData.toString());
		
		return contextParams;
	}
}
