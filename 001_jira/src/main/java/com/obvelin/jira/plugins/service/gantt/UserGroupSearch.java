/*
 * Searches users or groups whose name contains a text. It returns a JSON object with a totalCount
 * string and an option list of the matches in the requested window. Both searches walk the whole
 * collection, count every match and keep only those whose running index falls in the window.
 */
package com.obvelin.jira.plugins.service.gantt;

import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Adaptable;
import com.obvelin.jira.data.Issue2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONObject;

public class UserGroupSearch {
	private static final String USER_TYPE = "USER";
	
	private static final String GROUP_TYPE = "GROUP";
	
	/**
	 * An unknown type returns the empty string rather than JSON.
	 */
	public static String search (String type, String txt, int start, int limit, boolean searchOnlyProject) {
		String result = "";
		if (USER_TYPE.equals(type)) {
			result = searchUsers(txt, start, limit, searchOnlyProject);
		} else if (GROUP_TYPE.equals(type)) {
			result = searchGroups(txt, start, limit, searchOnlyProject);
		}
		return result;
	}
	
	private static String searchUsers (String txt, int start, int limit, boolean searchOnlyProject) {
		Collection<Issue2> users;
		if (searchOnlyProject) {
			// Users come as Issue2 objects whose key is used as the option value and whose summary
			// is used as the name.
			users = JiraHelper2.getAllUsersFromProjects();
		} else {
			users = JiraHelper2.getAllUsers();
		}
		Map<String, String> result = new HashMap<String, String>();
		int total = 0;
		
		// A null or empty text matches nothing, giving totalCount "0" and an empty option list.
		if (txt != null && ! "".equals(txt)) {
			Iterator<Issue2> iterator = users.iterator();
			while (iterator.hasNext()) {
				Issue2 user = iterator.next();
				
				String fullName = user.getSummary();
				
				// Matching is a case-sensitive substring test on the summary.
				if (fullName.indexOf(txt) > -1) {
					// An entry is kept when its match index is at least start and below limit.
					// With start 0 and limit 10, matches 0 to 9 are kept, while total keeps
					// counting every match.
					if (total >= start && total < limit) {
						// Results go into a HashMap, so the option order need not follow the match
						// order.
						result.put(user.getKey(), user.getSummary());
					}
					total ++;
				}
			}
		}
		String jsonDatas = GanttJson.mapToOptionsJson(result, false);
		JSONObject json = new JSONObject();
		json.put("totalCount", total + "");
		json.put("jsonDatas", jsonDatas);
		
		return json.toString();
	}
	
/**
 * Groups are matched on their key, which serves as both option value and label.
 */
private static String searchGroups (String txt, int start, int limit, boolean searchOnlyProject) {
		Collection<Adaptable> groups = JiraHelper2.getAllGroups();
		Map<String, String> result = new HashMap<String, String>();
		int total = 0;
		
		if (txt != null && !"".equals(txt)) {
			Iterator<Adaptable> iterator = groups.iterator();
			while (iterator.hasNext()) {
				Adaptable group = iterator.next();
				
				String name = group.getKey();
				
				// Uses the same case-sensitive substring test and window rule as the user search.
				if (name.indexOf(txt) > -1) {
					if (total >= start && total < limit) {
						result.put(name, name);
					}
					total ++;
				}
			}
		}
		String jsonDatas = GanttJson.mapToOptionsJson(result, false);
		JSONObject json = new JSONObject();
		json.put("totalCount", total + "");
		json.put("jsonDatas", jsonDatas);
		
		return json.toString();
	}
}
