/*
 * Answers a filtered, paged search over users or groups with a JSON string holding a match count
 * and the selected entries. search chooses the user or group path by type and returns an empty
 * string for any other type. Both paths count every name that contains the filter text,
 * case-sensitively, but keep only matches whose running index falls in the requested window.
 */
package com.obvelin.jira.plugins.service.handler;

import com.obvelin.jira.model.GroupRef;
import com.obvelin.jira.model.ProjectRef;
import com.obvelin.jira.util.AppUtil;
import com.obvelin.jira.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class UserGroupSearch {

	private static final String USER_TYPE = "USER";
	private static final String GROUP_TYPE = "GROUP";
	
	public static String search(String searchType, String filter, int start,
			int limit, boolean includeLiscensed) {
		String result = "";
		if (USER_TYPE.equals(searchType)) {
			result = searchUsers(filter, start, limit, includeLiscensed);
		} else if (GROUP_TYPE.equals(searchType)) {
			result = searchGroups(filter, start, limit, includeLiscensed);
		}
		return result;
	}

	private static String searchUsers(String filterStr, int start, int limit,
			boolean includeLiscensed) {
		// includeLiscensed chooses between the two user collections; the group search ignores this
		// flag.
		Collection<ProjectRef> allUsers = includeLiscensed ? AppUtil
				.getAllUsers() : AppUtil.getUsers();

		Map<String, String> groupMap = new HashMap<String, String>();
		int index = 0;
		// A null or empty filter skips the loop, giving no entries and a totalCount of "0".
		if (filterStr != null && !"".equals(filterStr)) {
			for (ProjectRef user : allUsers) {
				if (user.getName().indexOf(filterStr) > -1) {
					// limit is compared with the running index directly. For example, start 5 and
					// limit 10 keep the sixth to tenth matches, and with 25 matches totalCount is
					// still "25".
					if (index >= start && index < limit) {
						// Users are keyed by their key and shown by name, while groups use their
						// name for both.
						groupMap.put(user.getKey(), user.getName());
					}
					index++;
				}
			}
		}
		String jsonDatas = StringUtil.toJson(groupMap, false);
		JSONObject returnJSONObject = new JSONObject();
		returnJSONObject.put("totalCount", index + "");
		returnJSONObject.put("jsonDatas", jsonDatas);
		return returnJSONObject.toString();
		
	}

	private static String searchGroups(String filterStr, int start, int limit,
			boolean includeLiscensed) {
		Collection<GroupRef> allGroups = AppUtil.getGroups();
		Map<String, String> groupMap = new HashMap<String, String>();
		int index = 0;
		if (filterStr != null && !"".equals(filterStr)) {
			for (GroupRef group : allGroups) {

				String groupName = group.getName();
				if (groupName.indexOf(filterStr) > -1) {

					if (index >= start && index < limit) {
						groupMap.put(groupName, groupName);
					}
					index++;
				}
			}
		}
		String jsonDatas = StringUtil.toJson(groupMap, false);
		JSONObject returnJSONObject = new JSONObject();
		returnJSONObject.put("totalCount", index + "");
		returnJSONObject.put("jsonDatas", jsonDatas);
		return returnJSONObject.toString();
	
	}

}
