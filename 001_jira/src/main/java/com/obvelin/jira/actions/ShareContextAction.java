/*
 * Supplies JSON text for the context sharing page, each result JS-escaped as a whole.
 * getAllModules lists each plan-model module with its id, label and context sources.
 * getDefaultUser describes the current user, and getNameFilters pairs every user with the filters
 * that user owns.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.SearchFilters;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ShareContextAction extends BaseAction {
	
	
	public String getAllModules() {
		JSONArray array = new JSONArray();
		for (ModuleBase module : ServiceRegistry.getInstance().getPlanModel().getModules()) {
			JSONObject json = new JSONObject();
			json.put("moduleId", module.getId());
			json.put("moduleName", module.getLabel());
			json.put("contexts", GanttJson.contextSourcesJson(module));
			array.add(json);
		}
		return GanttJson.escapeJs(array.toString());
	}
	
	public String getDefaultUser() {
		Issue2 user = JiraHelper2.getCurrentUserHolder();
		JSONObject json = new JSONObject();
		// The user holder's key is written as the name and its summary as the display name.
		json.put("name", user.getKey());
		json.put("displayName", user.getSummary());
		return GanttJson.escapeJs(json.toString());
	}
	
	public String getNameFilters() {
		JSONArray array = new JSONArray();
		for (Issue2 user : JiraHelper2.getAllUsers()) {
			JSONObject object = new JSONObject();
			// The owned filters arrive as JSON text from SearchFilters and are stored under
			// "filters" next to the user key.
			String filters = SearchFilters.getOwnedFiltersJson(user);
			object.put("user", user.getKey());
			object.put("filters", filters);
			array.add(object);
		}
		return GanttJson.escapeJs(array.toString());
	}

	public String getPageTitle() {
		return JiraHelper2.getText2("gantt.menu.admin.sharedata");
	}
	
	private static final long serialVersionUID = 1L;
}
