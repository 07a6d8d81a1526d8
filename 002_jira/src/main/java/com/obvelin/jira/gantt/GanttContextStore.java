/*
 * Persists per-user Gantt view state as strings in plugin config stores, each looked up with the
 * same owner id. The outer class is a facade over two inner stores that share a base. The base
 * keeps each group's JSON data in a local store, keyed by the view's composed key and the group.
 * The multi store records, per user and view, the currently selected group and a ';'-separated
 * list of groups. The share store keeps a ';'-separated list keyed by the view title. Because the
 * inner classes are non-static, they call the facade's methods, so a save in one store updates
 * another, and a missing current group reads as "Default".
 */
package com.obvelin.jira.gantt;

import com.obvelin.jira.store.ConfigStore;
import com.obvelin.jira.store.UserContext;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.StringLists;
import com.obvelin.jira.plugins.GanttTask;
import com.obvelin.jira.plugins.GanttTaskBase;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginLogger;
import com.obvelin.jira.plugins.PluginSettings;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.views.ViewDefinition;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

public class GanttContextStore {
	/**
	 * Both stores are created in the constructor and hold a reference to this instance, which they
	 * use to reach the facade's state methods.
	 */
	private ShareContextStore shareStore;
	private MultiContextStore multiStore;

	/**
	 * The key resolves to contextKey(viewDef, current group), so the task gets the current group's
	 * data, which is null when nothing was stored yet.
	 */
	public GanttTaskBase applyDefaults(ViewDefinition viewDef) {
		String group = multiStore.currentKey(viewDef);
		ConfigStore store = multiStore.localContext();
		String data = store.get(group);
		return createTask(viewDef, data);
	}

	/**
	 * Here id is the group name, so the key matches the one setValue writes for that group.
	 */
	public GanttTaskBase getTaskByKey(ViewDefinition viewDef, String id) {
		String ctxKey = multiStore.contextKey(viewDef, id);
		ConfigStore store = multiStore.localContext();
		String data = store.get(ctxKey);
		return createTask(viewDef, data);
	}

	public GanttTaskBase createTask(ViewDefinition viewDef, String data) {
		return new GanttTask(viewDef, data, this);
	}

	/**
	 * Owner id passed with every store lookup, so all four stores (local, share, current-group,
	 * group-list) belong to the same owner.
	 */
	private static final Long ownerId = 2L;

	public void initDefaults(ViewDefinition viewDef) {
		multiStore.initDefault(viewDef);
	}

	/**
	 * Builds the bundle by chaining putValue onto the growing string, starting from empty; every
	 * grouping flag is on except labels.
	 */
	public static String defaultGroupSettingsValue() {
		String ans = "";
		ans = BundleWrapper.putValue(ans, "gantt-group-assignees", "true");
		ans = BundleWrapper.putValue(ans, "gantt-group-components", "true");
		ans = BundleWrapper.putValue(ans, "gantt-group-versions", "true");
		ans = BundleWrapper.putValue(ans, "gantt-group-issuetypes", "true");
		ans = BundleWrapper.putValue(ans, "gantt-group-labels", "false");
		ans = BundleWrapper.putValue(ans, "gantt-group-statuses", "true");

		return ans;
	}

	public static String defaultGroupNoneSettings() {
		String ans = "";
		ans = BundleWrapper.putValue(ans, "gantt-group-none", "true");
		ans = BundleWrapper.putValue(ans, "gantt-group-scheduleCalendar", "true");
		ans = BundleWrapper.putValue(ans, "gantt-group-jiraGroup", "true");
		return ans;
	}

	/**
	 * Same keys as defaultGroupSettingsValue, but every flag is off.
	 */
	public static String noGroupSettings() {
		String ans = "";
		ans = BundleWrapper.putValue(ans, "gantt-group-assignees", "false");
		ans = BundleWrapper.putValue(ans, "gantt-group-components", "false");
		ans = BundleWrapper.putValue(ans, "gantt-group-versions", "false");
		ans = BundleWrapper.putValue(ans, "gantt-group-issuetypes", "false");
		ans = BundleWrapper.putValue(ans, "gantt-group-labels", "false");
		ans = BundleWrapper.putValue(ans, "gantt-group-statuses", "false");
		return ans;
	}

	public static String defaultScheduleFlags() {
		String ans = "";
		ans = BundleWrapper.putValue(ans, "TaskScheduling", "true");
		ans = BundleWrapper.putValue(ans, "TaskConstraint", "true");
		ans = BundleWrapper.putValue(ans, "CriticalTask", "true");
		ans = BundleWrapper.putValue(ans, "ResourceAllocation", "true");
		ans = BundleWrapper.putValue(ans, "DependencyScheduling", "true");
		ans = BundleWrapper.putValue(ans, "DependencyContainerScheduling", "true");
		ans = BundleWrapper.putValue(ans, "UnderEstimate", "true");
		ans = BundleWrapper.putValue(ans, "TodayOverdue", "true");
		ans = BundleWrapper.putValue(ans, "LogOverdue", "true");
		ans = BundleWrapper.putValue(ans, "SpentOverdue", "true");
		ans = BundleWrapper.putValue(ans, "WorkloadOver", "true");
		ans = BundleWrapper.putValue(ans, "RemainingOverdue", "true");
		ans = BundleWrapper.putValue(ans, "ParentOverdue", "true");
		return ans;
	}

	/**
	 * Computed once at class initialisation from the builder methods, after ownerId is set.
	 */
	public static final String defaultGroupSettings = GanttContextStore.defaultGroupSettingsValue();
	public static final String defaultScheduleSettings = GanttContextStore.defaultScheduleFlags();

	/**
	 * Same thirteen keys as defaultScheduleFlags, but every value is blank rather than "true".
	 */
	public static String emptyScheduleFlags() {
		String ans = "";
		ans = BundleWrapper.putValue(ans, "TaskScheduling", "");
		ans = BundleWrapper.putValue(ans, "TaskConstraint", "");
		ans = BundleWrapper.putValue(ans, "CriticalTask", "");
		ans = BundleWrapper.putValue(ans, "ResourceAllocation", "");
		ans = BundleWrapper.putValue(ans, "DependencyScheduling", "");
		ans = BundleWrapper.putValue(ans, "DependencyContainerScheduling", "");
		ans = BundleWrapper.putValue(ans, "UnderEstimate", "");
		ans = BundleWrapper.putValue(ans, "TodayOverdue", "");
		ans = BundleWrapper.putValue(ans, "LogOverdue", "");
		ans = BundleWrapper.putValue(ans, "SpentOverdue", "");
		ans = BundleWrapper.putValue(ans, "WorkloadOver", "");
		ans = BundleWrapper.putValue(ans, "RemainingOverdue", "");
		ans = BundleWrapper.putValue(ans, "ParentOverdue", "");
		return ans;
	}

	public static final String emptyScheduleSettings = GanttContextStore
			.emptyScheduleFlags();

	public String getProjectId() {
		return JiraHelper2.getProjectId();
	}

	/**
	 * Wraps the user key in separators; a key "ABC" gives ";ABC;".
	 */
	public String getProjectFilter() {
		String ans = ";";
		UserContext ctx = JiraHelper2.getUserContext();
		String base = ctx.getKey("-1");
		ans += base;
		ans += ";";
		return ans;
	}

	public String getStateToken() {
		PluginContext ctx = PluginContext.getInstance();
		PluginSettings settings = ctx.getSettings();
		return settings.getStateToken();
	}

	/**
	 * Every scheduling rule and every overdue rule is set to "true".
	 */
	public static String allFieldSettings() {
		String ans = "";

		for (String rule : PluginConstants.SCHEDULING_RULES) {
			ans = BundleWrapper.putValue(ans, rule, "true");
		}
		for (String rule : PluginConstants.OVERDUE_RULES) {
			ans = BundleWrapper.putValue(ans, rule, "true");
		}
		return ans;
	}

	/**
	 * Like allFieldSettings, but the custom-field rules replace the overdue rules.
	 */
	public static String allFieldSettingsWithCustom() {
		String ans = "";

		for (String rule : PluginConstants.SCHEDULING_RULES) {
			ans = BundleWrapper.putValue(ans, rule, "true");
		}

		for (String rule : PluginConstants.CUSTOM_FIELD_RULES) {
			ans = BundleWrapper.putValue(ans, rule, "true");
		}
		return ans;
	}

	/**
	 * Removes the group from the user's group list, which is keyed by user name; it does not
	 * change the current group.
	 */
	public void setGroupState(ViewDefinition viewDef, String group) {
		multiStore.removeValue2(viewDef, group);
	}

	/**
	 * Removes the project from the group list keyed by ctx.getKey(""), not by the current user.
	 */
	public void removeProjectState(UserContext ctx, ViewDefinition viewDef,
			String project) {
		multiStore.removeProjectValue(ctx, viewDef, project);
	}

	/**
	 * Keys its list by the view title alone, so the list is shared by every user of that view;
	 * only currentKey is overridden, and contextKey keeps the base form.
	 */
	class ShareContextStore extends ContextStoreBase {

		private static final String SHARE_CONTEXT_KEY = "jgcp-user-share-context";

		protected ConfigStore shareContext() {
			return JiraHelper2.getStore(SHARE_CONTEXT_KEY, ownerId);
		}

		// Removes the group from the shared list of the view.
		public void addState(ViewDefinition viewDef, String group) {
			// A null group leaves the store untouched.
			if (group == null) {
				return;
			}
			String key = currentKey(viewDef);
			ConfigStore store = shareContext();
			if (store != null) {
				String value = store.get(key);
				if (!StringLists.contains(value, ";", group)) {
					return;
				}
				value = StringLists.remove(value, ";", group);
				store.put(key, value);
			}
		}

		/**
		 * Adds the group at the front of the view's list, unless it is already listed; for example
		 * "A;" becomes "B;A;", and an empty or missing list becomes "B;".
		 */
		public void prependState(ViewDefinition viewDef, String group) {
			if (group == null) {
				return;
			}
			ConfigStore store = shareContext();
			if (store != null) {
				String key = currentKey(viewDef);
				String value = store.get(key);
				if (value == null) {
					value = "";
				}
				if (!StringLists.contains(value, ";", group)) {
					value = group + ";" + value;
					store.put(key, value);
				}
			}
		}

		/**
		 * Returns false when the share store cannot be obtained.
		 */
		public boolean hasState(ViewDefinition viewDef, String group) {
			ConfigStore store = shareContext();
			if (store != null) {
				String value = store.get(currentKey(viewDef));
				return StringLists.contains(value, ";", group);
			}
			return false;
		}

		private static final String PREFIX = "g-pf-";

		/**
		 * Reads the share store at the view title, with any prefix segment cut out. It returns ""
		 * when there is no user context, no store or no entry.
		 */
		public String getStoredKey(ViewDefinition viewDef) {
			UserContext ctx = JiraHelper2.getUserContext();
			if (ctx != null) {
				String key = currentKey(viewDef);
				key = stripPrefixKey(key);
				ConfigStore store = shareContext();
				if (store != null) {
					String keyText = store.get(key);
					if (keyText != null) {
						return keyText;
					}
				}
			}
			return "";
		}

		@Override
		public String currentKey(ViewDefinition viewDef) {
			String key = viewDef.getTitle();
			return key;
		}

		// Cuts the part after the prefix up to the next ';', keeping the prefix without its dash.
		protected String stripPrefixKey(String key) {
			// For example, "x;g-pf-42;y" finds the prefix at 2 and the next ';' at 9, so it keeps
			// "x;g-pf" plus ";y" and yields "x;g-pf;y".
			int index = key.indexOf(PREFIX);
			if (index >= 0) {
				int last = key.indexOf(';', index + PREFIX.length());
				key = key.substring(0, index + PREFIX.length() - 1)
						+ key.substring(last);
			}
			return key;
		}

		/**
		 * Same key as the base version, but before writing it also updates the share list and the
		 * share settings, and it makes the group current.
		 */
		@Override
		public void setValue(ViewDefinition viewDef, String group, String data) {
			String id = contextKey(viewDef, group);
			ConfigStore store = localContext();
			// On the first save of a group not yet in the share list, the group is prepended to
			// that list and the current user is saved as its only share user, with checked=true.
			if (!hasState(viewDef, group)) {
				addMultiState(viewDef, group);

				PluginContext ctx = PluginContext.getInstance();
				PluginSettings settings = ctx.getSettings();
				JSONArray array = new JSONArray();
				JSONObject object = new JSONObject();
				object.put("name", JiraHelper2.getUserName());
				object.put("checked", Boolean.valueOf(true));
				array.add(object);

				settings.saveShareUsers(viewDef.getKey(), group, array.toString());
			} else {
				// When the group is already shared, the settings are refreshed only if the
				// "customFields" value of the new data equals the one stored. Any parse or lookup
				// failure is logged at debug, and the save goes on.
				try {
					JSONObject object = (JSONObject) JSONSerializer
							.toJSON(data);
					String customFieldString = object
							.getString("customFields");
					if (customFieldString == null) {
						customFieldString = "";
					}

					String olderData = store.get(id);
					JSONObject olderObject = (JSONObject) JSONSerializer
							.toJSON(olderData);
					String customFieldValue = olderObject
							.getString("customFields");
					if (customFieldValue == null) {
						customFieldValue = "";
					}
					if (customFieldValue.equals(customFieldString)) {
						PluginContext ctx = PluginContext.getInstance();
						PluginSettings settings = ctx.getSettings();
						settings.refresh();
					}
				} catch (Exception e) {
					PluginLogger
							.debug("ganttStateStore: setGanttState errey message = "
									+ e.getMessage());
				}
			}
			// Both branches make the group the user's current group, and then write the data.
			setLocalState(viewDef, group);
			store.put(id, data);
		}

		/**
		 * The local store is read at the view title key. The group is looked up only to name it in
		 * the not-found error, which is thrown as a RuntimeException.
		 */
		public String getGanttState(ViewDefinition viewDef) {
			String group = getGroupState(viewDef);
			String key = currentKey(viewDef);
			ConfigStore store = localContext();
			if (store.containsKey(key)) {
				return store.get(key);
			}
			throw new RuntimeException(JiraHelper2.getText("gantt.error.contextNotfound",
					group));
		}
	}

	public void addShareState(ViewDefinition viewDef, String state) {
		shareStore.addState(viewDef, state);
	}

	/**
	 * The user's group list split on ';', or just {"Default"} when there is no list.
	 */
	public String[] getGroupStates(ViewDefinition viewDef) {
		return multiStore.getValues(viewDef);
	}

	public String getShareState(ViewDefinition viewDef) {
		return shareStore.getStoredKey(viewDef);
	}

	/**
	 * Marks the group as the user's current group for this view; the inner stores call this after
	 * saving and after removal.
	 */
	public void setLocalState(ViewDefinition viewDef, String group) {
		multiStore.setCurrentValue(viewDef, group);
	}

	public String getShareStateValue(ViewDefinition viewDef) {
		return shareStore.getGanttState(viewDef);
	}

	public void addLocalState(ViewDefinition viewDef, String group) {
		multiStore.addValue(viewDef, group);
	}

	public String getCurrentState(ViewDefinition viewDef) {
		return multiStore.currentKey(viewDef);
	}

	public void addMultiState(ViewDefinition viewDef, String state) {
		shareStore.prependState(viewDef, state);
	}

	/**
	 * Composes the data key for the user's current group.
	 */
	public String getStateOrDefault(ViewDefinition viewDef) {
		return shareStore.contextKey(viewDef, getGroupState(viewDef));
	}

	/**
	 * Deletes the group's data; if that group was current, the current group reverts to "Default".
	 */
	public void setSharedState(ViewDefinition viewDef, String state) {
		multiStore.removeValue(viewDef, state);
	}

	public String getSettingValue(String project) {
		return multiStore.getLocalValue(project);
	}

	/**
	 * Same effect as setSharedState, since the share store inherits removeValue and contextKey
	 * unchanged.
	 */
	public void setShareStateValue(ViewDefinition viewDef, String project) {
		shareStore.removeValue(viewDef, project);
	}

	/**
	 * Writes the data, and then adds the group to the user's group list.
	 */
	public void storeStates(ViewDefinition viewDef, String group, String data) {
		multiStore.setValue(viewDef, group, data);
	}

	public void storeShareStates(ViewDefinition viewDef, String key, String data) {
		shareStore.setValue(viewDef, key, data);
	}

	/**
	 * Throws a RuntimeException when no data is stored for the key.
	 */
	public String getStateForKey(ViewDefinition viewDef, String key) {
		return multiStore.getValue(viewDef, key);
	}

	public String getGroupState(ViewDefinition viewDef) {
		return multiStore.getCurrentValue(viewDef);
	}

	/**
	 * Deletes data keyed by ctx.getKey("-1") and the project, then resets the current group to
	 * "Default" if it matched.
	 */
	public void setProjectState(UserContext ctx, ViewDefinition viewDef,
			String state) {
		multiStore.removeValueByProject(ctx, viewDef, state);
	}

	public String getProjectState(ViewDefinition viewDef, UserContext ctx) {
		return multiStore.getProjectValue(viewDef, ctx);
	}

	/**
	 * Copies the shared state's data over the new state's entry; nothing happens if the source has
	 * no entry.
	 */
	public void setStateValue(ViewDefinition viewDef, String sharedState,
			String newState) {
		multiStore.copyEntry(viewDef, sharedState, newState);
	}

	public GanttContextStore() {
		this.shareStore = new ShareContextStore();
		this.multiStore = new MultiContextStore();
	}

	/**
	 * Uses two stores: sharedContext maps the user and view to the current group, and multiContext
	 * maps the user and view to the ';'-separated group list.
	 */
	class MultiContextStore extends ContextStoreBase {
		private static final String MULTI_CONTEXT_KEY = "jgcp-user-multi-context";
		private static final String CONTEXT_KEY = "jgcp-user-context";

		protected ConfigStore sharedContext() {
			return JiraHelper2.getStore(CONTEXT_KEY, ownerId);
		}

		protected ConfigStore multiContext() {
			return JiraHelper2.getStore(MULTI_CONTEXT_KEY, ownerId);
		}

		/**
		 * getFieldValue falls back to the view's own setting when the current group has no usable
		 * stored entry. The entry is removed only when that lookup also yields null.
		 */
		public void initDefault(ViewDefinition viewDef) {
			String key = getCurrentValue(viewDef);
			String data = getFieldValue(viewDef, key, GanttSetting.StatusId,
					null);
			if (data == null) {
				removeEntry(viewDef, key);
			}
		}

		/**
		 * Yields "Default" when there is no user context, no store, or a null or blank value; for
		 * example, "  " becomes "Default".
		 */
		public String getCurrentValue(ViewDefinition viewDef) {
			String group = null;
			UserContext ctx = JiraHelper2.getUserContext();
			if (ctx != null) {
				String key = resolveUserKey(JiraHelper2.getUserName(), viewDef);
				ConfigStore context = sharedContext();
				if (context != null) {
					group = context.get(key);
				}
			}
			if (group == null || group.trim().length() == 0) {
				group = "Default";
			}
			return group;
		}

		/**
		 * Keyed by ctx.getKey("-1"). Unless group is "Default" or "Default;" is already listed,
		 * "Default;" is added in front of the group. An empty list plus "A" gives "Default;A;",
		 * and then adding "B" gives "B;Default;A;". A group already listed changes nothing.
		 */
		public void addValue(ViewDefinition viewDef, String group) {
			if (group == null) {
				return;
			}
			ConfigStore context = multiContext();
			if (context != null) {
				String key = resolveUserKey(
						JiraHelper2.getUserContext().getKey("-1"),
						viewDef);
				String value = context.get(key);
				if (value == null) {
					value = "";
				}
				if (StringLists.contains(value, ";", group)) {
					return;
				}
				if (value.indexOf("Default;") < 0 && !"Default".equals(group)) {
					group = "Default;" + group;
				}
				value = group + ";" + value;
				context.put(key, value);
			}
		}

		public void setCurrentValue(ViewDefinition viewDef, String group) {
			ConfigStore context = sharedContext();
			if (context != null) {
				String key = resolveUserKey(JiraHelper2.getUserName(), viewDef);
				context.put(key, group);
			}
		}

		/**
		 * True when the local store has data under composeKey(project, group).
		 */
		protected boolean hasValue(ViewDefinition viewDef, String project,
				String group) {
			String key = resolveKey(project, viewDef, group);
			ConfigStore store = localContext();
			return store.containsKey(key);
		}

		/**
		 * Keyed by user name, unlike addValue and getValues, which key by ctx.getKey("-1").
		 */
		public void removeValue2(ViewDefinition viewDef, String group) {
			if (group == null) {
				return;
			}
			String key = resolveUserKey(JiraHelper2.getUserName(), viewDef);
			ConfigStore context = multiContext();
			if (context != null) {
				String value = context.get(key);
				if (!StringLists.contains(value, ";", group)) {
					return;
				}

				value = StringLists.remove(value, ";", group);
				context.put(key, value);
			}
		}

		public void removeProjectValue(UserContext ctx, ViewDefinition viewDef,
				String project) {
			if (project == null) {
				return;
			}

			String key = ctx.getKey("");
			key = resolveUserKey(key, viewDef);
			ConfigStore context = multiContext();
			if (context != null) {
				String value = context.get(key);
				if (!StringLists.contains(value, ";", project)) {
					return;
				}

				value = StringLists.remove(value, ";", project);
				context.put(key, value);
			}
		}

		/**
		 * Prefixes differ by caller: user name, ctx.getKey("-1"), or ctx.getKey("").
		 */
		protected String resolveUserKey(String key, ViewDefinition viewDef) {
			return viewDef.composeKey(key);
		}

		/**
		 * String.split drops trailing empty strings, so "B;Default;A;" gives {"B","Default","A"}.
		 */
		public String[] getValues(ViewDefinition viewDef) {
			String key;
			UserContext ctx = JiraHelper2.getUserContext();
			if (ctx != null) {
				key = resolveUserKey(ctx.getKey("-1"), viewDef);
				ConfigStore context = multiContext();
				if (context != null) {
					String value = context.get(key);
					if (value != null) {
						return value.split(";");
					}
				}
			}
			String[] values = new String[1];
			values[0] = "Default";
			return values;
		}

		/**
		 * When the project has no local "Default" entry, every "Default;" (or, failing that,
		 * "Default") is removed from the list, so "B;Default;A;" becomes "B;A;". When there is no
		 * list, the result is "Default" only if that entry exists, and "" otherwise.
		 */
		public String getProjectValue(ViewDefinition viewDef, UserContext ctx) {
			if (ctx == null) {
				return "";
			}
			String project = ctx.getKey("");
			String key;
			key = resolveUserKey(project, viewDef);
			ConfigStore context = multiContext();
			if (context != null) {
				boolean rc = hasValue(viewDef, project, "Default");
				String value = context.get(key);
				if (value != null) {
					if (!(rc)) {
						int index = value.indexOf("Default;");
						if (index > -1) {
							value = value.replace("Default;", "");
						} else {
							index = value.indexOf("Default");
							if (index > -1) {
								value = value.replace("Default", "");
							}
						}
					}

					return value;
				}
				if (rc) {
					return "Default";
				}
			}
			return "";
		}
	}

	/**
	 * Holds group data in one local store under composeKey("", group), shared by both subclasses.
	 */
	abstract class ContextStoreBase {
		private static final String LOCAL_CONTEXT_KEY = "jgcp-user-local-context";

		protected ConfigStore localContext() {
			return JiraHelper2.getStore(LOCAL_CONTEXT_KEY, ownerId);
		}

		/**
		 * Reads by the raw key, with no view or group composition.
		 */
		public String getLocalValue(String key) {
			return localContext().get(key);
		}

		protected String resolveKey(String key, ViewDefinition viewDef,
				String group) {
			return viewDef.composeKey(key, group);
		}

		/**
		 * Writes first and then registers the group through addLocalState, so the group enters the
		 * multi list only after its data exists.
		 */
		public void setValue(ViewDefinition viewDef, String group, String data) {
			String key = contextKey(viewDef, group);
			ConfigStore store = localContext();
			store.put(key, data);
			addLocalState(viewDef, group);
		}

		/**
		 * Throws a RuntimeException, with the group in the message, when the entry is absent.
		 */
		public String getValue(ViewDefinition viewDef, String group) {
			String key = contextKey(viewDef, group);
			ConfigStore store = localContext();
			if (store.containsKey(key)) {
				return store.get(key);
			}
			throw new RuntimeException(JiraHelper2.getText("gantt.error.contextNotfound",
					group));
		}

		/**
		 * Removes only when the key appears in keys().
		 */
		public void removeEntry(ViewDefinition viewDef, String group) {
			String key = contextKey(viewDef, group);
			ConfigStore store = localContext();
			if (store.keys().contains(key)) {
				store.remove(key);
			}
		}

		/**
		 * Removes the data unconditionally; if the removed group was current, the current group
		 * falls back to "Default".
		 */
		public void removeValue(ViewDefinition viewDef, String group) {
			String key = contextKey(viewDef, group);
			ConfigStore store = localContext();
			store.remove(key);
			String value = getGroupState(viewDef);
			if (value.equals(group)) {
				setLocalState(viewDef, "Default");
			}
		}

		/**
		 * The key is built from ctx.getKey("-1") and the project, not from contextKey's empty
		 * prefix.
		 */
		public void removeValueByProject(UserContext ctx, ViewDefinition viewDef,
				String project) {
			String key = ctx.getKey("-1");
			key = resolveKey(key, viewDef, project);
			ConfigStore store = localContext();
			store.remove(key);
			String value = getGroupState(viewDef);
			if (value.equals(project)) {
				setLocalState(viewDef, "Default");
			}
		}

		public String contextKey(ViewDefinition viewDef, String group) {
			String key = viewDef.composeKey("", group);
			return key;
		}

		public void copyEntry(ViewDefinition viewDef, String from, String to) {
			String fromc = contextKey(viewDef, from);
			ConfigStore store = localContext();
			String value = store.get(fromc);
			if (value != null) {
				String toc = contextKey(viewDef, to);
				store.put(toc, value);
			}
		}

		/**
		 * Uses the current group from the multi store; ShareContextStore overrides this to use the
		 * view title.
		 */
		public String currentKey(ViewDefinition viewDef) {
			String key = contextKey(viewDef, getGroupState(viewDef));
			return key;
		}

		/**
		 * Returns the setting's key from the stored JSON object. It falls back to
		 * viewDef.getSetting when there is no entry, the data is empty, the JSON is not an object,
		 * or parsing throws, which is logged.
		 */
		public String getFieldValue(ViewDefinition viewDef, String group,
				GanttSetting setting, String defaultData) {
			String key = contextKey(viewDef, group);
			ConfigStore store = localContext();
			if (store.containsKey(key)) {
				String data = store.get(key);
				if (data != null) {
					if (!data.equals("")) {
						try {
							JSON json = JSONSerializer.toJSON(data);
							if (json instanceof JSONObject) {
								JSONObject object = (JSONObject) json;
								String value = object.optString(setting
										.getKey());
								if (value != null) {
									return value;
								}
							}
						} catch (Throwable e) {
							PluginLogger.debug("Syntax error: " + data);
						}
					}
				}
			}
			return viewDef.getSetting(setting, defaultData);
		}
	}
}
