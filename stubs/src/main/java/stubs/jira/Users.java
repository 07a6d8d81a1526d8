// The stand-in's users, groups, preferences, logged-in user and permissions, over the store.
package stubs.jira;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.I18nBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Permissions: the global administration permissions (0 and 44) belong to the members of
 * Store.ADMIN_GROUP; every other permission, global or in any project, belongs to every logged-in
 * user, and none to the anonymous user.
 */
public class Users implements UserUtil, GroupManager, UserPreferencesManager, JiraAuthenticationContext, LocaleManager,
		PermissionManager, PermissionSchemeManager {
	private static final int ADMINISTER = 0;
	private static final int SYSTEM_ADMIN = 44;

	private final Store store;

	Users(Store store) {
		this.store = store;
	}

	public User getLoggedInUser() {
		return store.loggedInUser.get();
	}

	public void setLoggedInUser(User user) {
		store.loggedInUser.set(user);
	}

	public I18nHelper getI18nHelper() {
		return new I18nBean(getLoggedInUser());
	}

	public boolean userExists(String userName) {
		return store.user(userName) != null;
	}

	public SortedSet<String> getGroupNamesForUser(String userName) {
		SortedSet<String> names = new TreeSet<String>();
		for (Map.Entry<String, java.util.Set<String>> group : store.groups.entrySet()) {
			if (group.getValue().contains(userName)) {
				names.add(group.getKey());
			}
		}
		return names;
	}

	public User getUser(String userName) {
		return store.user(userName);
	}

	public ApplicationUser getUserByKey(String userKey) {
		for (UserImpl user : store.users.values()) {
			if (user.getKey().equals(userKey)) {
				return user;
			}
		}
		return null;
	}

	public ApplicationUser getUserByName(String userName) {
		return store.user(userName);
	}

	public Collection<Group> getAllGroups() {
		List<Group> all = new ArrayList<Group>();
		for (final String name : store.groups.keySet()) {
			all.add(new Group() {
				public String getName() {
					return name;
				}
			});
		}
		return all;
	}

	public Preferences getPreferences(User user) {
		final Map<String, String> prefs = user == null ? null : store.preferences.get(user.getName());
		return new Preferences() {
			public String getString(String key) {
				return prefs == null ? null : prefs.get(key);
			}
		};
	}

	public Locale getLocale(String locale) {
		return toLocale(locale);
	}

	static Locale toLocale(String locale) {
		String[] parts = locale.split("_", 3);
		return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1])
				: new Locale(parts[0], parts[1], parts[2]);
	}

	public boolean hasPermission(int permissionType, User user) {
		if (permissionType == ADMINISTER || permissionType == SYSTEM_ADMIN) {
			return store.isAdmin(user);
		}
		return user != null;
	}

	/**
	 * Ignores the permission type, so even the administration permissions 0 and 44 are granted in
	 * any non-null project to any logged-in user. Jira instead looks the permission up in the
	 * project's permission scheme.
	 */
	public boolean hasPermission(int permissionType, Project project, User user) {
		return project != null && user != null;
	}

	public Collection<Project> getProjectObjects(int permissionType, User user) {
		if (user == null) {
			return Collections.emptyList();
		}
		return new ArrayList<Project>(store.projects.values());
	}

	/**
	 * Ignores both arguments and returns every stored user, whether or not it holds the
	 * permission. Jira gives only the users that the project's permission scheme grants the
	 * permission to.
	 */
	public Collection<User> getUsers(Long permissionId, Project project) {
		return new ArrayList<User>(store.users.values());
	}

	/** A user of the stand-in: directory user and application user in one; its key is its lower-cased name. */
	public static class UserImpl implements User, ApplicationUser {
		private final String name;
		private final String displayName;
		private final String email;

		UserImpl(String name, String displayName, String email) {
			this.name = name;
			this.displayName = displayName;
			this.email = email;
		}

		public String getName() {
			return name;
		}

		public String getKey() {
			return name.toLowerCase(Locale.ENGLISH);
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getEmailAddress() {
			return email;
		}

		public User getDirectoryUser() {
			return this;
		}

		public String toString() {
			return name;
		}
	}
}
