/*
 * Loads the users for a team schedule Gantt view from the module's ";"-separated user setting and
 * returns them in a GanttData that has only its users set, turning any exception into a
 * RuntimeException with its message.
 */
package com.obvelin.jira.teamschedule;

import com.obvelin.jira.domain.User;
import com.obvelin.jira.modules.GanttModule;
import com.obvelin.jira.plugins.GanttData;
import com.obvelin.jira.plugins.ModuleSettings;
import com.obvelin.jira.plugins.TaskLoader;
import com.obvelin.jira.util.JiraUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class TeamTaskLoader extends TaskLoader {
	private GanttModule module;
	
	public TeamTaskLoader(GanttModule module) {
		this.module = module;
	}
	
	public static TeamTaskLoader forModule(GanttModule module) {
		return new TeamTaskLoader(module);
	}
	
	public GanttData loadResult(Date start, Date end, Collection<Object> dataItems) {
		try {
			GanttData result = new GanttData();
			result.setUsers(loadTasks());
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}
	
	protected Collection<User> loadTasks() {
		ModuleSettings moduleSettings = module.getSettings();
		
		String projects = moduleSettings.getUsers();
		
		// An empty setting gives an empty list.
		if (projects.length() == 0)
			return Collections.EMPTY_LIST;
		
		// A leading ";" is dropped so that split does not yield an empty first entry, e.g. ";a;b"
		// becomes "a;b".
		if (projects.charAt(0) == ';') {
			projects = projects.substring(1);
		}
		
		// "-2" at the start returns all users without the inactive check.
		if (projects.startsWith("-2")) {
			return JiraUtils.getAllUsers();
		}
		
		Collection<User> result = new ArrayList<User>();
		
		String[] items = projects.split(";");
		
		// Names with no matching user and inactive users are skipped, and the setting's order is
		// kept.
		for (String item : items) {
			User p = JiraUtils.getUser(item);
			if (p == null)
				continue;
			if (!p.isInactive()) {
				result.add(p);
			}
		}
		
		return result;
	}
	

}
