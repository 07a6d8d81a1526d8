/*
 * Holds a Gantt view's settings as a map from each GanttSetting to a string, and turns the filter
 * settings into a JQL clause. The constructor first fills in defaults through initialize. It then
 * overlays JSON taken from the backup argument or, failing that, from the GanttStateManager under
 * the context's key; toJson writes the map back in the same keyed form. List settings are kept as
 * semicolon-delimited ids maintained by setValueSelected, where "-2" means no restriction and, in
 * several filters, "-1" also admits issues whose field is unset. The inner JqlBuilder classes read
 * those lists through the outer getters, and buildQuery picks the one with or without the reporter
 * clause according to whether the context is project scoped.
 */
package com.obvelin.jira.plugins;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.StringUtil;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.gantt.GanttStateManager;
import com.obvelin.jira.module.ModuleBase;

public class ViewSettings implements GanttSettings {

	/**
	 * Handler for a dynamic proxy over a GanttSettings: each call is forwarded to the wrapped
	 * target after resetting the configuration status of the first ModuleBase found among the
	 * arguments.
	 */
	public static class ContextInvocationHandler implements InvocationHandler {
		private GanttSettings target;

		public ContextInvocationHandler(GanttSettings target) {
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// Notify the configuration of the first module argument.
			for (Object a : args != null ? args : new Object[0]) {
				if (a instanceof ModuleBase) {
					((ModuleBase) a).getConfiguration().resetStatus(
							(ModuleBase) a);
					break;
				}
			}
			// An exception thrown by the target reaches the caller wrapped in an
			// InvocationTargetException, since this handler does not unwrap it.
			return method.invoke(target, args);
		}
	}

	/**
	 * Builder without the reporter clause, used when the context is not project scoped.
	 */
	private BasicJqlBuilder basicBuilder = new BasicJqlBuilder();

	/**
	 * Builder that keeps the reporter clause, used for project-scoped contexts.
	 */
	private ExtendedJqlBuilder extendedBuilder = new ExtendedJqlBuilder();

	/**
	 * Current value of every setting as a string; lists use the ';id;id;' form. The constructor
	 * replaces this map before initialize fills it.
	 */
	private HashMap<GanttSetting, String> values = new HashMap<GanttSetting, String>();

	private ModuleBase context;

	private GanttStateManager storage;

	/**
	 * Issue id to timestamp pairs read from the backup's cache array.
	 */
	private Map<Long, Timestamp> cacheTimestamps = new HashMap<Long, Timestamp>();

	/**
	 * Order matters: defaults are set first, and stored JSON then overwrites only the keys it
	 * contains, so settings missing from the data keep their defaults. backup may be a wrapper
	 * holding data, isShareContext and cache, or the settings JSON itself.
	 */
	public ViewSettings(ModuleBase context, String backup,
			GanttStateManager storage) {
		this.context = context;
		this.storage = storage;
		this.values = new HashMap<GanttSetting, String>();
		initialize();
		String json = "";
		// Storage key for this context; it is replaced by the shared-state key when the backup
		// marks the context as shared.
		String key = storage.getCurrentContextValue(context);
		if (backup != null && !backup.equals("")) {
			try {
				JSONObject extra = (JSONObject) JSONSerializer.toJSON(backup);
				// Wrapper form: the settings are in data. Any other object is taken as the
				// settings themselves, so json becomes the whole backup text.
				if (extra.has("data") && extra.has("isShareContext")) {
					String shareRef = extra.optString("isShareContext");
					json = extra.optString("data");
					if ("true".equalsIgnoreCase(shareRef)) {
						key = storage.getShareStateForCurrent(context);
					}
				} else {
					json = backup;
				}
				// Each cache entry holds numeric Id and TS fields; TS is taken as milliseconds for
				// the java.sql.Timestamp.
				if (extra.has("cache")) {
					JSONArray cache = extra.getJSONArray("cache");
					int count = cache.size();
					for (int i = 0; i < count; i++) {
						JSONObject item = cache.getJSONObject(i);
						long id = item.getLong("Id");
						long time = item.getLong("TS");
						cacheTimestamps.put(id, new Timestamp(time));
					}
				}
			} catch (RuntimeException e) {
				// A backup that is not a JSON object (the cast fails) or is malformed ends here.
				// json stays empty if the failure came before it was set, so storage is used
				// below; a failure inside the cache array keeps the json already taken.
				GanttLog.debug(backup);
				e.printStackTrace();
			}
		}
		// Storage is consulted only when the backup supplied no settings.
		if (json == null || json.equals("")) {
			String d = storage.loadRawValue(key);
			if (d != null && !d.equals("")) {
				json = d;
			}
		}
		if (json != null && json.length() > 0) {
			try {
				JSONObject setting = (JSONObject) JSONSerializer.toJSON(json);
				// Each value is read with getString whatever its JSON type, so booleans and nested
				// objects come back as text.
				for (GanttSetting key2 : GanttSetting.values()) {
					String jsonKey = key2.getKey();
					if (setting.containsKey(jsonKey)) {
						values.put(key2, setting.getString(jsonKey));
					}
				}
				// Stored data lacking a DoneScope entry is read as GLOBAL rather than as the
				// default value.
				if (!setting.containsKey(GanttSetting.DoneScope
						.getKey())) {
					values.put(GanttSetting.DoneScope, "GLOBAL");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets every setting to its default, then re-applies the list defaults through the select
	 * path so they are stored in delimited form (a default of -2 becomes ';-2;'). It also switches
	 * off released-version display and auto-refresh, and calls context.configure last, once the
	 * default map is complete.
	 */
	public void initialize() {
		for (GanttSetting key : GanttSetting.values()) {
			values.put(key, key.getDefaultValue());
		}
		setProjectSelected(GanttSetting.ProjectsId.getDefaultValue(), true);
		setIssueTypeSelected(GanttSetting.IssueTypeId.getDefaultValue(),
				true);
		setComponentSelected(GanttSetting.ComponentId.getDefaultValue(),
				true);
		setVersionSelected(GanttSetting.VersionId.getDefaultValue(), true);
		setResolutionSelected(GanttSetting.ResolutionId.getDefaultValue(),
				true);
		setShowReleasedVersions(false);
		setLabelSelected(GanttSetting.LabelId.getDefaultValue(), true);
		setIndicationSelected(GanttSetting.IndicationId.getDefaultValue(),
				true);
		setAutoRefresh(false);
		context.configure(this);
	}

	/**
	 * initialize wipes the map, so the value the context gives from loadValue is taken before the
	 * reset and handed back through storeValue afterwards.
	 */
	public void reload() {
		Object index = context.loadValue(this);
		initialize();
		context.storeValue(this, index);
	}

	/**
	 * Non-static inner class: the getters it calls read the enclosing settings, so a clause
	 * reflects the map at the moment buildClauses runs.
	 */
	class JqlBuilder {

		/** Creates a string with comma separated, quoted values. */
		public String joinQuoted(String[] tokens) {
			// Single-quotes each non-blank token and drops the trailing comma, e.g. {"a", " ",
			// "b"} gives 'a','b'; null or empty input gives an empty string. Tokens are neither
			// trimmed nor escaped.
			String result = "";
			if (tokens != null && tokens.length > 0) {
				for (String token : tokens) {
					if (token.trim().length() > 0) {
						result += "'" + token + "'" + ","; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				if (result.length() > 0) {
					result = result.substring(0, result.length() - 1);
				}
			}
			return result;
		}

		/** Wraps a value in double quotes, escaping JQL string characters. */
		private String quote(String value) {
			// Backslashes are doubled before quotes are escaped; the other order would also double
			// the backslash just added for a quote. Input a"b becomes "a\"b".
			return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
					+ "\"";
		}

		/** Creates a string with comma separated, double quoted values. */
		private String joinEscaped(String[] tokens) {
			StringBuilder result = new StringBuilder();
			for (String token : tokens) {
				// The comma is added only once something is present, so {x, y} gives "x","y" and
				// an empty array gives an empty string.
				appendSeparator(result, ",");
				result.append(quote(token));
			}
			return result.toString();
		}

		/** Constructs JQL Query part base on Settings field. */
		public String buildClauses(String[] selections, Date from, Date toDate) {
			StringBuilder suffix = new StringBuilder();
			try {
				if (selections != null && selections.length > 0) {
					// Issues from selected projects.
					for (String selection : selections) {
						Project2 pro = JiraHelper2
								.getProjectByKeyOrId(selection);
						// A selection that does not resolve to a project adds nothing.
						if (pro != null) {
							StringBuilder clause = new StringBuilder();
							// Project.
							clause.append("(project = " + quote(selection) + ")");
							// Reporter.
							appendReporter(clause);
							// Assignee(s).
							appendAssignee(clause);
							// Issue Type(s).
							appendIssueType(clause);
							// Component(s).
							appendComponent(pro, clause);
							// Status.
							appendStatus(clause);
							// Resolution(s).
							appendResolution(clause);
							// Due date.
							if (from != null && toDate != null) {
								// The due-date restriction is added only when both bounds are
								// given.
								appendDueDate(pro, clause, from, toDate);
							}
							// Version.
							appendFixVersion(pro, clause);
							if (clause.length() > 0) {
								appendSeparator(suffix, " OR ");
								suffix.append("(" + clause + ")");
							}
						}
					}
				} else {
					// Reporter.
					appendReporter(suffix);
					// Assignee(s).
					appendAssignee(suffix);
					// Issue Type(s).
					appendIssueType(suffix);
					// Component(s).
					appendComponent(null, suffix);
					// Status.
					appendStatus(suffix);
					// Resolution(s).
					appendResolution(suffix);
					// Due date.
					if (from != null && toDate != null) {
						appendDueDate(null, suffix, from, toDate);
					}
					appendFixVersion(null, suffix);
				}
			} catch (FilterException ex) {
				// A filter that leaves nothing selectable throws FilterException, and the whole
				// query becomes empty rather than partial.
				return ""; //$NON-NLS-1$
			} catch (Exception ex) {
				// Other failures are printed, and whatever was built so far is returned.
				ex.printStackTrace();
			}
			return suffix.toString();
		}

		/** Appends separator to the builder if the latter is not empty. */
		protected void appendSeparator(StringBuilder suffix, String separator) {
			if (suffix.length() > 0) {
				suffix.append(separator);
			}
		}

		/**
		 * Restricts to issues reported by the current holder's key, unless that holder reports
		 * isSubtask; BasicJqlBuilder replaces this with a no-op.
		 */
		protected void appendReporter(StringBuilder suffix) {
			Issue2 user = JiraHelper2.getCurrentUserHolder();
			if (user.isSubtask()) {
				return;
			}
			appendSeparator(suffix, " AND "); //$NON-NLS-1$
			String currentUserName = user.getKey();
			suffix.append("(reporter = \"" + currentUserName + "\") ");//$NON-NLS-1$//$NON-NLS-2//$NON-NLS-3
		}

		/**
		 * Adds to the JQL filter query part related to assignees chosen for the
		 * view. <br>
		 * Issues that are assigned to one of users from the list of assignees
		 * are included in the query.
		 */
		protected void appendAssignee(StringBuilder filter) {
			// An empty assignee setting adds no restriction, unlike issue type, component, status
			// and resolution, which abandon the query when empty.
			String assignees = getAssignee();
			if (assignees.length() == 0) {
				return;
			}
			// Stripping the leading delimiter keeps split from yielding an empty first element;
			// split also drops trailing empty strings, so ';-1;bob;' gives {-1, bob}.
			if (assignees.charAt(0) == ';') {
				assignees = assignees.substring(1);
			}
			boolean isUnsetSelected = false;
			String[] allLoginParts = assignees.split(";"); //$NON-NLS-1$
			for (String s : allLoginParts) {
				// -2 anywhere means all assignees, so no clause is added at all.
				if (s.equals("-2")) { //$NON-NLS-1$
					return;
				}
				if (s.equals("-1")) { //$NON-NLS-1$
					isUnsetSelected = true;
				}
			}
			// Construct query part for list of assignee.
			String[] theNames = JiraHelper2.resolveUserNames(allLoginParts);

			String theClause = null;
			if (theNames.length < 1) {
			} else if (theNames.length == 1) {
				theClause = "(assignee = " + quote(theNames[0]) + ")";
			} else {
				String list = joinEscaped(theNames);
				if (list.length() > 0) {
					theClause = "(assignee in (" + list + "))";
				}
			}
			if (isUnsetSelected) {
				if (theClause == null) {
					theClause = "(assignee = null)";
				} else {
					theClause = "(" + theClause + " OR " + "(assignee = null)"
							+ ")";
				}
			}
			// With neither names nor the unset marker nothing can match, so FilterException
			// abandons the whole query.
			if (theClause == null) {
				throw new FilterException("Assignees");
			}
			appendSeparator(filter, " AND ");
			filter.append(theClause);
		}

		protected void appendIssueType(StringBuilder filter) {
			String typeIds = getIssueType();
			// An empty list abandons the query; -2 means all types.
			if (typeIds.length() == 0) {
				throw new FilterException("Issue Type");
			}
			if (typeIds.charAt(0) == ';') {
				typeIds = typeIds.substring(1);
			}
			// Construct query part for list of issue types.
			String[] selection = typeIds.split(";");
			for (String s : selection) {
				if (s.equals("-2")) { //$NON-NLS-1$
					return;
				}
			}
			// Ids the helper filters out are dropped, and if none remain the query is abandoned.
			selection = JiraHelper2.filterIssueTypeIds(selection);
			if (selection.length == 0) {
				throw new FilterException("Issue Type");
			}

			appendSeparator(filter, " AND ");
			// Type ids are inserted without quotes, unlike assignee and component values.
			if (selection.length == 1) {
				String theId = selection[0];
				if (theId.equals("-2")) { //$NON-NLS-1$
					return;
				}
				// An empty id is replaced by -1 so the comparison still has a value.
				if (theId.length() == 0) {
					theId = "-1"; //$NON-NLS-1$
				}
				filter.append(" (issueType = " + theId + ")");
			} else {
				filter.append(" (issueType in ("
						+ StringUtil.joinStrings(selection, ",") + "))");
			}
		}

		// Adds to the JQL filter query part related to components.
		protected void appendComponent(Project2 pro, StringBuilder filter) {
			String componentId = getComponents();
			// An empty list abandons the query, -2 means all components, and -1 adds (component =
			// null).
			if (componentId.length() == 0) {
				throw new FilterException("Issue Type");
			}
			if (componentId.charAt(0) == ';') {
				componentId = componentId.substring(1);
			}
			boolean isUnsetSelected = false;
			String[] allValues = componentId.split(";"); //$NON-NLS-1$
			for (String s : allValues) {
				if (s.equals("-2")) { //$NON-NLS-1$
					return;
				}
				if (s.equals("-1")) { //$NON-NLS-1$
					isUnsetSelected = true;
				}
			}
			// Construct query part for list of selected components.
			String[] selected = allValues;
			// Ids are passed through filterComponentIds only when there is a project; without one,
			// the split values go into the clause as they are.
			if (pro != null) {
				selected = JiraHelper2.filterComponentIds(pro, allValues);
			}
			String theClause = null;
			if (selected.length < 1) {
			} else if (selected.length == 1) {
				String theId = selected[0];
				// Component values are double-quoted and escaped, unlike the numeric ids used for
				// types, statuses and resolutions.
				theClause = "(component = " + quote(theId) + ")";
			} else {
				String list = joinEscaped(selected);
				theClause = "(component in (" + list + "))";
			}
			if (isUnsetSelected) {
				if (theClause == null) {
					theClause = "(component = null)";
				} else {
					theClause = "(" + theClause + " OR "
							+ "(component = null)" + ")";
				}
			}
			if (theClause == null) {
				throw new FilterException("Components");
			}
			appendSeparator(filter, " AND ");
			filter.append(theClause);
		}

		protected void appendResolution(StringBuilder filter) {
			String resolutionId = getResolutions();
			if (resolutionId.length() == 0) {
				throw new FilterException("Resolutions");
			}
			if (resolutionId.charAt(0) == ';') {
				resolutionId = resolutionId.substring(1);
			}
			boolean isUnsetSelected = false;
			String[] allValues = resolutionId.split(";"); //$NON-NLS-1$
			for (String s : allValues) {
				if (s.equals("-2")) { //$NON-NLS-1$
					return;
				}
				if (s.equals("-1")) { //$NON-NLS-1$
					isUnsetSelected = true;
				}
			}
			// Construct query part for list of selected resolutions.
			String[] selected = JiraHelper2.filterResolutionIds(allValues);
			// An empty filtered list is accepted only when the unset marker is present, and then
			// only unresolved issues match.
			if (!isUnsetSelected && selected.length == 0) {
				// Nothing selected to display for resolution
				throw new FilterException("Components");
			}
			if (selected.length == 0) {
				// Return only issue which has not resolution
				if (isUnsetSelected) {
					appendSeparator(filter, " AND ");
					filter.append("(resolution is empty)");
				}
			} else if (selected.length == 1) {
				String theId = selected[0];
				if (theId.length() > 0) {
					appendSeparator(filter, " AND ");
					// The parenthesis opened here is closed after the optional OR, e.g. {5} with
					// -1 gives (resolution = 5 OR (resolution is empty)). The filter already has
					// text at this point, so appendSeparator always adds the OR.
					filter.append(" (resolution = " + theId + "");
					if (isUnsetSelected) {
						appendSeparator(filter, " OR ");
						filter.append("(resolution is empty)");
					}
					filter.append(")");
				}
			} else {
				String list = StringUtil.joinStrings(selected, ",");
				if (list != null && list.length() > 0) {
					appendSeparator(filter, " AND ");
					filter.append("(resolution in (" + list + ")");
					if (isUnsetSelected) {
						appendSeparator(filter, " OR ");
						filter.append("(resolution is empty)");
					}
					filter.append(")");
				}
			}
		}

		/**
		 * Uses the same selection rules as issue types: an empty or fully filtered-out list
		 * abandons the query, and -2 means all statuses; there is no unset case.
		 */
		protected void appendStatus(StringBuilder filter) {
			String statusIds = getStatus();
			if (statusIds.length() == 0) {
				throw new FilterException("Status");
			}
			if (statusIds.charAt(0) == ';') {
				statusIds = statusIds.substring(1);
			}
			// Construct query part for list of status.
			String[] selection = statusIds.split(";");
			for (String s : selection) {
				if (s.equals("-2")) { //$NON-NLS-1$
					return;
				}
			}
			selection = JiraHelper2.filterStatusIds(selection);
			if (selection.length == 0) {
				throw new FilterException("Status");
			}
			if (selection.length == 1) {
				String theId = selection[0];
				if (theId.length() > 0) {
					appendSeparator(filter, " AND ");
					filter.append("(status = " + theId + ")");
				}
			} else {
				String list = StringUtil.joinStrings(selection, ",");
				if (list != null && list.length() > 0) {
					appendSeparator(filter, " AND ");
					filter.append("(status in (" + list + "))");
				}
			}
		}

		/**
		 * Builds a due-date clause. When a project is given, issues without a due date also pass
		 * if they have no fix version or one of the selected versions.
		 */
		protected void appendDueDate(Project2 pro, StringBuilder filter,
				Date fromDate, Date toDate) {
			TimeTrackingSettings tracking = ServiceRegistry.getInstance()
					.getConfig();
			// The configured start text goes into maxDate and the end text into minDate; each is
			// embedded as a single-quoted term only when non-blank.
			String maxDate = tracking.getFormattedCustomStart();
			String minDate = tracking.getFormattedCustomEnd();

			// Base condition: due date on or after fromDate, formatted yyyy-MM-dd.
			String dateClause = "(duedate >= '"
					+ DateUtils.formatDate(fromDate, "yyyy-MM-dd") + "')";

			if (minDate != null && minDate.trim().length() > 0) {
				dateClause = "("
						+ dateClause
						+ " OR ('"
						+ minDate
						+ "' is null) OR ('"
						+ minDate
						+ "' >= '"
						+ DateUtils.formatDate(fromDate, "yyyy-MM-dd")
						+ "'))";
			}
			if (maxDate != null && maxDate.trim().length() > 0) {
				dateClause = "(" + dateClause + " AND " + "(('" + maxDate
						+ "' is null) OR ('" + maxDate + "' <= '"
						+ DateUtils.formatDate(toDate, "yyyy-MM-dd") + "')))";
			}
			String noDueDateCause = "(duedate is null)";
			int count = 0;
			// Milestone versions are considered only when released versions are shown.
			boolean restricted = getShowReleasedVersions().equalsIgnoreCase(
					"true");
			String fixVersionClause = "";
			String fixVersionId = "";
			String selected = getVersions();
			// The -2 marker must sit past index 0, as it does in the stored ';-2;' form, for every
			// version to count.
			boolean versionUnsetSelected = selected.indexOf("-2") > 0 ? true
					: false;
			if (pro != null) {
				for (Task2 v : pro.getTasks()) {
					if (v.isSummary()) {
						continue;
					}
					if (!restricted && v.isMilestone()) {
						continue;
					}
					String id = v.getId() + "";
					if (versionUnsetSelected
							|| (";" + selected).indexOf(";" + id + ";") >= 0) {
						if (count == 0) {
							fixVersionId += id;
						} else {
							fixVersionId += ("," + id);
						}
						count++;
					}
				}
				if (count > 0) {
					if (count == 1) {
						fixVersionClause = "fixVersion = " + fixVersionId;
					} else {
						fixVersionClause = "fixVersion in (" + fixVersionId
								+ ")";
					}
				}
				// With no matching version, undated issues pass only without a fix version.
				// Otherwise they may also carry a matching version, e.g. (dateClause OR ((duedate
				// is null) AND ((fixVersion is null) OR (fixVersion in (10,11))))).
				if (count == 0) {
					fixVersionClause = "(" + noDueDateCause
							+ " AND (fixVersion is null))";
				} else {
					fixVersionClause = "(" + noDueDateCause
							+ " AND ((fixVersion is null) OR ("
							+ fixVersionClause + ")))";
				}
				appendSeparator(filter, " AND ");
				filter.append("(" + dateClause + " OR " + fixVersionClause
						+ ") ");
			} else {
				// Without a project, every issue lacking a due date passes.
				appendSeparator(filter, " AND ");
				filter.append("(" + dateClause + " OR " + noDueDateCause
						+ ") ");
			}
		}

		/**
		 * Adds a fixVersion restriction only when a project supplies matching versions; without a
		 * project inClause stays empty and nothing is appended.
		 */
		protected void appendFixVersion(Project2 pro, StringBuilder filter) {
			String inClause = "";
			String selected = getVersions();
			boolean versionUnsetSelected = selected.indexOf("-2") > 0 ? true
					: false;
			// All issues without a fix version are admitted when -2 is present or the list
			// contains '-1;'. Otherwise, if the project has sub-task types, only those types may
			// lack a version.
			boolean unassignVersionUnsetSelected = versionUnsetSelected
					|| selected.indexOf("-1;") >= 0 ? true : false;
			boolean restricted = getShowReleasedVersions().equalsIgnoreCase(
					"true");
			Collection<String> types = new HashSet<String>();
			if (pro != null) {
				// Sub-task type ids, used to let version-less sub-tasks through.
				types.addAll(pro.getSubTaskIssueTypeIds());
				for (Task2 v : pro.getTasks()) {
					if (v.isSummary()) {
						continue;
					}
					if (!restricted && v.isMilestone()) {
						continue;
					}
					String id = v.getId() + "";
					if (versionUnsetSelected
							|| (";" + selected).indexOf(";" + id + ";") >= 0) {
						if (inClause.length() == 0) {
							inClause += id;
						} else {
							inClause += ("," + id);
						}
					}
				}
			}
			if (inClause.length() > 0) {
				String clause = "";
				if (unassignVersionUnsetSelected) {
					clause = " (fixVersion is null) or ";
				} else if (!types.isEmpty()) {
					clause = " ((fixVersion is null) AND (type in ("
							+ StringUtil.joinStrings(types.toArray(new String[types
									.size()]), ",")
							+ "))) OR ";
				}
				// e.g. ids 10 and 11 with '-1;' selected give ((fixVersion is null) or (fixVersion
				// in (10,11))).
				clause += " (fixVersion in (" + inClause + "))";
				appendSeparator(filter, " AND ");
				filter.append("(" + clause + ")");
			}
		}
	}

	class BasicJqlBuilder extends JqlBuilder {

		@Override
		protected void appendReporter(StringBuilder filter) {
			// Empty
		}
	}

	class ExtendedJqlBuilder extends JqlBuilder {

	}

	/**
	 * from and to feed only the due-date clause; an empty result can mean a filter left nothing
	 * selectable.
	 */
	public String buildQuery(String[] selections, Date from, Date to) {
		if (context.isProjectScoped()) {
			return extendedBuilder.buildClauses(selections, from, to);
		} else {
			return basicBuilder.buildClauses(selections, from, to);
		}
	}

	public void saveSettings(String data) {
		storage.setContextValue(context, data);
	}

	public String loadSettings() {
		return storage.currentContext(context);
	}

	/**
	 * Returns the live map, so changes made by the caller show up here.
	 */
	public Map<Long, Timestamp> getCacheTimestamps() {
		return cacheTimestamps;
	}

	public void saveSharedSettings(String ref) {
		storage.addContextGroup(context, ref);
	}

	protected String resolveContextValue(String ref) {
		return context.buildShortKey(ref);
	}

	public String getStatus() {
		return getSettingValue(GanttSetting.StatusId,
				GanttSetting.StatusId.getDefaultValue());
	}

	public String getIssueType() {
		return getSettingValue(GanttSetting.IssueTypeId,
				GanttSetting.IssueTypeId.getDefaultValue());
	}

	public String getSessionKey() {
		return context.getCustomFieldsValue();
	}

	public String getMove() {
		return getSettingValue(GanttSetting.MoveId,
				GanttSetting.MoveId.getDefaultValue());
	}

	/**
	 * The fallback applies only when the key has no entry or a null one; an empty string is
	 * returned as is.
	 */
	public String getSettingValue(GanttSetting key,
			String defaultValue) {
		String value = values.get(key);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	public String getHiddenColumns() {
		return getSettingValue(GanttSetting.HiddenColumnId,
				GanttSetting.HiddenColumnId.getDefaultValue());
	}

	public String getShowFixedTasks() {
		return getSettingValue(GanttSetting.ShowFixedTaskId,
				GanttSetting.ShowFixedTaskId.getDefaultValue());
	}

	public String getShowReleasedVersions() {
		return getSettingValue(GanttSetting.ShowReleasedVersionId,
				GanttSetting.ShowReleasedVersionId.getDefaultValue());
	}

	public String getPresetView() {
		return getSettingValue(GanttSetting.PresetViewId,
				GanttSetting.PresetViewId.getDefaultValue());
	}

	public String getAssignee() {
		return getSettingValue(GanttSetting.AssigneeId,
				GanttSetting.AssigneeId.getDefaultValue());
	}

	public String getProjects() {
		return getSettingValue(GanttSetting.ProjectsId,
				GanttSetting.ProjectsId.getDefaultValue());
	}

	public String getComponents() {
		return getSettingValue(GanttSetting.ComponentId,
				GanttSetting.ComponentId.getDefaultValue());
	}

	/**
	 * When no value is stored, this getter writes the default selection into the map before
	 * reading, so it can change state.
	 */
	public String getVersions() {
		String v = getSettingValue(GanttSetting.VersionId, null);
		if (v == null) {
			setVersionSelected(GanttSetting.VersionId.getDefaultValue(), true);
			v = getSettingValue(GanttSetting.VersionId,
					GanttSetting.VersionId.getDefaultValue());
		}
		return v;
	}

	/**
	 * With no stored value, the result follows ShowFixedTasks: Fixed when that is true, otherwise
	 * -1, which appendResolution reads as the unset marker.
	 */
	public String getResolutions() {
		String r = getSettingValue(GanttSetting.ResolutionId, null);
		if (r == null) {
			if ("true".equalsIgnoreCase(getShowFixedTasks())) {
				r = "Fixed";
			} else {
				r = "-1";
			}
		}
		return r;
	}

	/**
	 * The stored creation filter is JSON text; refs selects the value returned through GanttJson.
	 */
	public String getCreation(String refs) {
		String filter = getSettingValue(GanttSetting.CreationId,
				GanttSetting.CreationId.getDefaultValue());
		if (filter != null) {
			filter = GanttJson.getJsonValue(filter, refs);
		}
		return filter;
	}

	public void setLocked(boolean flag) {
		putSetting(GanttSetting.LockedId, flag + "");
	}

	public boolean isLocked() {
		String lock = getSettingValue(GanttSetting.LockedId,
				GanttSetting.LockedId.getDefaultValue());
		return "true".equalsIgnoreCase(lock);
	}

	public String getDoneScope() {
		return getSettingValue(GanttSetting.DoneScope,
				GanttSetting.DoneScope.getDefaultValue());
	}

	public void setBaseline(boolean flag) {
		putSetting(GanttSetting.BaselineId, flag + "");
	}

	public boolean isBaseline() {
		String lock = getSettingValue(GanttSetting.BaselineId,
				GanttSetting.BaselineId.getDefaultValue());
		return "true".equalsIgnoreCase(lock);
	}

	public void setSortingType(String restValue) {
		putSetting(GanttSetting.SortingType, restValue);
	}

	public String getSortingType() {
		String value = getSettingValue(GanttSetting.SortingType,
				GanttSetting.SortingType.getDefaultValue());
		return translateSetting(GanttSetting.SortingType, value);
	}

	/**
	 * Only SortingType is rewritten: true becomes enableSort; false, null or blank become
	 * disableSort; any other text passes through. toJson uses this as well, so exported JSON
	 * carries these words instead of booleans.
	 */
	protected String translateSetting(GanttSetting key,
			String value) {
		if (key == GanttSetting.SortingType) {
			if ("true".equalsIgnoreCase(value)) {
				value = "enableSort";
			} else if ("false".equalsIgnoreCase(value) || value == null
					|| value.trim().length() == 0) {
				value = "disableSort";
			}
		}
		return value;
	}

	public void setAutoScrolling(boolean flag) {
		putSetting(GanttSetting.AutoScrollingId, flag + "");
	}

	public boolean isAutoScrolling() {
		String lock = getSettingValue(GanttSetting.AutoScrollingId,
				GanttSetting.AutoScrollingId.getDefaultValue());
		return "true".equalsIgnoreCase(lock);
	}

	public void updateMoveSettings(String key, String value,
			boolean forceCreate) {
		// forceCreate ignores the stored order and restarts from the built-in column-to-position
		// map before the key is set.
		String json = forceCreate ? null : getSettingValue(
				GanttSetting.MoveId, null);
		if (json == null || json.trim().equals("")) {
			json = "{'RowIndex':'0','Tools':'1','Name':'2','Priority':'3','ParentKey':'4','IssueKey':'5','Duration':'6','Rank':'7','StartDate':'8','EndDate':'9','Predecessors':'10','Successors':'11','Units':'12','PercentDone':'13','Responsible':'14','Status':'15','Resolution':'16'}";
		}
		json = GanttJson.setOrderedEntry(json, key, value);
		putSetting(GanttSetting.MoveId, json);
	}

	public void setProjects(String projects) {
		putSetting(GanttSetting.ProjectsId, projects);
	}

	public void setProjectSelected(String project, boolean selected) {
		setValueSelected(GanttSetting.ProjectsId, project, selected);
	}

	public void setSpreadSheetWidth(String width) {
		putSetting(GanttSetting.SpreadSheetViewWidth, width);
	}

	public void setShowReleasedVersions(boolean flag) {
		putSetting(GanttSetting.ShowReleasedVersionId, flag ? "true"
				: "false");
	}

	public boolean isAutoSpreadSheetWidth() {
		String auto = getSettingValue(GanttSetting.AutoSpreadSheetWidth,
				GanttSetting.AutoSpreadSheetWidth.getDefaultValue());
		return "true".equalsIgnoreCase(auto);
	}

	public String getSpreadSheetWidth() {
		return getSettingValue(GanttSetting.SpreadSheetViewWidth,
				GanttSetting.SpreadSheetViewWidth.getDefaultValue());
	}

	public boolean isSpreadSheetWidthUnset() {
		String w = getSpreadSheetWidth();
		// The width counts as unset only when null or empty, not when it is merely blank.
		return w == null || "".equals(w);
	}

	public void putCustomField(String fieldId, String fieldName) {
		// Custom fields are kept as JSON text keyed by field id; an absent value starts from an
		// empty string.
		String fields = getSettingValue(GanttSetting.CustomFields, "");
		String json = GanttJson.replaceJsonValue(fields, fieldId, fieldName);
		putSetting(GanttSetting.CustomFields, json);
	}

	protected void clearSetting(GanttSetting key) {
		putSetting(key, "");
	}

	public void setAssignee(String value) {
		putSetting(GanttSetting.AssigneeId, value);
	}

	public void setAssigneeSelected(String user, boolean selected) {
		setValueSelected(GanttSetting.AssigneeId, user, selected);
	}

	public void setComponents(String value) {
		putSetting(GanttSetting.ComponentId, value);
	}

	public void setComponentSelected(String componentId, boolean selected) {
		setValueSelected(GanttSetting.ComponentId, componentId, selected);
	}

	public void setVersionSelected(String versionId, boolean selected) {
		setValueSelected(GanttSetting.VersionId, versionId, selected);
	}

	public void setResolutionSelected(String resolutionId, boolean selected) {
		setValueSelected(GanttSetting.ResolutionId, resolutionId,
				selected);
	}

	public void setResolutions(String value) {
		putSetting(GanttSetting.ResolutionId, value);
	}

	public void setVersions(String value) {
		putSetting(GanttSetting.VersionId, value);
	}

	public void setShowFixedTasks(boolean show) {
		putSetting(GanttSetting.ShowFixedTaskId, show ? "true"
				: "false");
	}

	public void setHiddenColumnSelected(String columnId, boolean hidden) {
		setValueSelected(GanttSetting.HiddenColumnId, columnId, hidden);
	}

	public void setKeepConnection(String value) {
		putSetting(GanttSetting.KeepConnection, value);
	}

	public String getKeepConnection() {
		return getSettingValue(GanttSetting.KeepConnection,
				GanttSetting.KeepConnection.getDefaultValue());
	}

	/**
	 * Maintains a ';'-delimited id list. Starting from empty: selecting 7 gives ';7;', selecting 9
	 * gives ';7;9;', selecting 7 again changes nothing, deselecting 7 gives ';9;', and deselecting
	 * 9 leaves ';', which is stored as empty.
	 */
	void setValueSelected(GanttSetting key, String value,
			boolean selected) {
		String val = values.get(key);
		String all = ";";
		if (val == null || val.length() == 0) {
			val = all;
		}
		String newVal = val;
		if (selected) {
			// Selecting -2 (all) discards every other id.
			if (value.equals("-2")) { //$NON-NLS-1$
				newVal = all + value + all;
			} else {
				// A bare -2 without delimiters is treated as an empty list before appending.
				if (val.equals("-2")) { //$NON-NLS-1$
					val = all;
				}
				if (val.indexOf(all + value + all) < 0) {
					newVal = val + value + all;
				}
				// Selecting a real id ends the all state, e.g. ';-2;' plus 5 becomes ';-2;5;' and
				// then ';5;'.
				newVal = newVal.replace(all + "-2" + all, all);
			}
		} else {
			// Deselecting needs the exact ';id;' form, so an id that is not listed leaves the
			// value unchanged.
			newVal = val.replace(all + value + all, all);
		}
		if (newVal.equals(all)) {
			newVal = "";
		}
		putSetting(key, newVal);
	}

	public void setStatusSelected(String statusId, boolean selected) {
		setValueSelected(GanttSetting.StatusId, statusId, selected);
	}

	public void setStatus(String value) {
		putSetting(GanttSetting.StatusId, value);
	}

	public void setHighlight(String value) {
		putSetting(GanttSetting.HighlightId, value);
	}

	public void setExpandLevel(String value) {
		putSetting(GanttSetting.ExpandLevel, value);
	}

	public void setIssueTypes(String value) {
		putSetting(GanttSetting.IssueTypeId, value);
	}

	public void setIssueTypeSelected(String typeId, boolean selected) {
		setValueSelected(GanttSetting.IssueTypeId, typeId, selected);
	}

	public void putSetting(GanttSetting key, String value) {
		values.put(key, value);
	}

	public void setIndicationSelected(String value, boolean selected) {
		setValueSelected(GanttSetting.IndicationId, value, selected);
	}

	public String getIndication() {
		return getSettingValue(GanttSetting.IndicationId,
				GanttSetting.IndicationId.getDefaultValue());
	}

	public void setLabelSelected(String value, boolean selected) {
		setValueSelected(GanttSetting.LabelId, value, selected);
	}

	public void setLabels(String value) {
		putSetting(GanttSetting.LabelId, value);
	}

	public String getLabels() {
		return getSettingValue(GanttSetting.LabelId,
				GanttSetting.LabelId.getDefaultValue());
	}

	/**
	 * The stored value may be 'id:rest'; only the part before ':' is parsed, and a non-numeric
	 * part falls back to the default parsed as a long.
	 */
	public long getNamedFilterId() {
		String id = getSettingValue(GanttSetting.NamedFilter,
				GanttSetting.NamedFilter.getDefaultValue());
		if (id != null && id.length() > 0) {
			try {
				int index = id.indexOf(':');
				if (index >= 0) {
					id = id.substring(0, index);
				}
				return Long.valueOf(id);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		return Long.valueOf(GanttSetting.NamedFilter.getDefaultValue());
	}

	/**
	 * The part after ':' names the holder to look up; if there is no ':' or no match, the current
	 * user's holder is returned.
	 */
	public Issue2 getNamedFilter() {
		String filter = getSettingValue(GanttSetting.NamedFilter,
				GanttSetting.NamedFilter.getDefaultValue());
		if (filter != null && filter.length() > 0) {
			int index = filter.indexOf(':');
			if (index >= 0) {
				Issue2 item = JiraHelper2.getUserHolder(filter
						.substring(index + 1));
				if (item != null) {
					return item;
				}
			}
		}
		return JiraHelper2.getCurrentUserHolder();
	}

	public void setNamedFilter(String filterId) {
		putSetting(GanttSetting.NamedFilter, "" + filterId);
	}

	public void setAutoRefresh(boolean autoRefresh) {
		putSetting(GanttSetting.AutoRefresh, autoRefresh + "");
	}

	public boolean isAutoRefresh() {
		String refresh = getSettingValue(GanttSetting.AutoRefresh,
				GanttSetting.AutoRefresh.getDefaultValue());
		return "true".equalsIgnoreCase(refresh);
	}

	public void setShowProjects(String value) {
		putSetting(GanttSetting.ShowProjects, value);
	}

	public boolean isShowProjects() {
		String refresh = getSettingValue(GanttSetting.ShowProjects,
				GanttSetting.ShowProjects.getDefaultValue());
		return "true".equalsIgnoreCase(refresh);
	}

	public void setShowEmptyGroupBy(String groupBy, boolean showEmpty) {
		// Reads the raw map entry rather than the default, so a missing entry reaches
		// replaceJsonValue as null.
		String showEmptyGroupBy = values.get(GanttSetting.ShowEmptyGroupBy);
		showEmptyGroupBy = GanttJson.replaceJsonValue(showEmptyGroupBy, groupBy, showEmpty + "");
		values.put(GanttSetting.ShowEmptyGroupBy, showEmptyGroupBy);
	}

	public String getShowEmptyGroupBy() {
		return getSettingValue(GanttSetting.ShowEmptyGroupBy,
				GanttSetting.ShowEmptyGroupBy.getDefaultValue());
	}

	public String getSelectGroupBy() {
		return getSettingValue(GanttSetting.SelectGroupBy,
				GanttSetting.SelectGroupBy.getDefaultValue());
	}

	public void setSettingMode(String flag) {
		putSetting(GanttSetting.SettingMode, flag);
	}

	public boolean isSettingMode() {
		String refresh = getSettingValue(GanttSetting.SettingMode,
				GanttSetting.SettingMode.getDefaultValue());
		return "true".equalsIgnoreCase(refresh);
	}

	/**
	 * A missing offset means four weeks back, and an offset that makes addInterval throw a
	 * RuntimeException also falls back to -4w. Hour and minute are zeroed; seconds and
	 * milliseconds keep the values of the current time.
	 */
	public Calendar getLoadStartDate() {
		String offset = getLoadStartInterval();
		if (offset == null || offset.length() == 0) {
			offset = "-4w";
		}
		Calendar d;
		try {
			d = DateUtils.addInterval(
					GregorianCalendar.getInstance(), offset);
		} catch (RuntimeException e) {
			d = DateUtils.addInterval(GregorianCalendar.getInstance(), "-4w");
		}
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		return d;
	}

	public Calendar getLoadEndDate() {
		String offset = getLoadEndInterval();
		if (offset == null || offset.length() == 0) {
			offset = "4w";
		}
		Calendar d;
		try {
			d = DateUtils.addInterval(
					GregorianCalendar.getInstance(), offset);
		} catch (RuntimeException e) {
			d = DateUtils.addInterval(GregorianCalendar.getInstance(), "4w");
		}
		// One day is added before truncation, so the end is the start of the day after the offset
		// date, e.g. today plus 4w plus one day, at 00:00.
		d.add(Calendar.DAY_OF_MONTH, 1);
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		return d;
	}

	public void setLoadStartInterval(String offset) {
		putSetting(GanttSetting.LoadStartInterval, offset);
	}

	public String getLoadStartInterval() {
		return getSettingValue(GanttSetting.LoadStartInterval,
				GanttSetting.LoadStartInterval.getDefaultValue());
	}

	public void setLoadEndInterval(String offset) {
		putSetting(GanttSetting.LoadEndInterval, offset);
	}

	public String getLoadEndInterval() {
		return getSettingValue(GanttSetting.LoadEndInterval,
				GanttSetting.LoadEndInterval.getDefaultValue());
	}

	public String getRefreshInterval() {
		return getSettingValue(GanttSetting.RefreshInterval,
				GanttSetting.RefreshInterval.getDefaultValue());
	}

	/**
	 * -1 signals that auto-refresh is off; otherwise the result is whatever parseIntervalSeconds
	 * gives for the stored interval.
	 */
	public int getRefreshIntervalMinutes() {
		if (!isAutoRefresh()) {
			return -1;
		}
		return DateUtils.parseIntervalSeconds(getRefreshInterval());
	}

	public void setRefreshInterval(String offset) {
		putSetting(GanttSetting.RefreshInterval, offset);
	}

	public void setOverloadTimeout(String offset) {
		putSetting(GanttSetting.OverloadTimeout, offset);
	}

	public String getOverloadTimeout() {
		return getSettingValue(GanttSetting.OverloadTimeout,
				GanttSetting.OverloadTimeout.getDefaultValue());
	}

	public int getOverloadTimeoutSeconds() {
		String timeout = getOverloadTimeout();
		try {
			// Any failure in parsing, errors included, gives 120.
			return DateUtils.parseIntervalSeconds(timeout);
		} catch (Throwable ex) {
			return 120;
		}
	}

	public void setStartUpScrollToToday(String offset) {
		putSetting(GanttSetting.StartUpScrollToToday, offset);
	}

	public boolean isStartUpScrollToToday() {
		String refresh = getSettingValue(
				GanttSetting.StartUpScrollToToday,
				GanttSetting.StartUpScrollToToday.getDefaultValue());
		return "true".equalsIgnoreCase(refresh);
	}

	public void setRefreshScrollToToday(String offset) {
		putSetting(GanttSetting.RefreshScrollToToday, offset);
	}

	public void setMaxNumberOfIssues(String value) {
		putSetting(GanttSetting.MaxNumberOfIssues, value);
	}

	public String getMaxNumberOfIssues() {
		return getSettingValue(GanttSetting.MaxNumberOfIssues,
				GanttSetting.MaxNumberOfIssues.getDefaultValue());
	}

	public boolean isRefreshScrollToToday() {
		String refresh = getSettingValue(
				GanttSetting.RefreshScrollToToday,
				GanttSetting.RefreshScrollToToday.getDefaultValue());
		return "true".equalsIgnoreCase(refresh);
	}

	public String getGroupId() {
		return getSettingValue(GanttSetting.GroupId,
				GanttSetting.GroupId.getDefaultValue());
	}

	public void setGroupId(String id) {
		putSetting(GanttSetting.GroupId, id);
	}

	public void setPresetView(String id) {
		putSetting(GanttSetting.PresetViewId, id);
	}

	public void setDefinedSortingOrder(String order) {
		putSetting(GanttSetting.DefinedSortingOrder, order);
	}

	public String getDefinedSortingOrder(String defaultValue) {
		return getSettingValue(GanttSetting.DefinedSortingOrder,
				defaultValue);
	}

	public void clearCreation() {
		values.put(GanttSetting.CreationId, "");
	}

	public void putCreationFilter(String key, String value, boolean isFirst) {
		// isFirst starts a new JSON object and drops all earlier entries; otherwise the key is
		// replaced within the current object.
		String creation = isFirst ? null : values
				.get(GanttSetting.CreationId);
		String creation2 = GanttJson.replaceJsonValue(creation, key, value);
		values.put(GanttSetting.CreationId, creation2);
	}

	public void addCreationFilter(String projectKey) {
		String creation = values.get(GanttSetting.CreationId);
		// Removes projectKey's entry from the creation JSON.
		String creation2 = GanttJson.removeJsonEntry(creation, projectKey);
		values.put(GanttSetting.CreationId, creation2);
	}

	public void setDefaultStandardIssueType(String value) {
		putSetting(GanttSetting.DefaultStandardIssueType, value);
	}

	public String getDefaultStandardIssueType() {
		String value = getSettingValue(
				GanttSetting.DefaultStandardIssueType,
				GanttSetting.DefaultStandardIssueType.getDefaultValue());
		// A blank setting falls back to the helper's default type, with no specific project.
		if (value == null || value.trim().length() == 0) {
			value = JiraHelper2.getDefaultIssueTypeId((Project2) null);
		}
		return value;
	}

	public void setDefaultSubIssueType(String value) {
		putSetting(GanttSetting.DefaultSubIssueType, value);
	}

	public String getDefaultSubIssueType() {
		String value = getSettingValue(
				GanttSetting.DefaultSubIssueType,
				GanttSetting.DefaultSubIssueType.getDefaultValue());
		// A blank setting falls back to the helper's default sub-task type, with no specific
		// project.
		if (value == null || value.trim().length() == 0) {
			value = JiraHelper2.getDefaultSubTaskTypeId((Project2) null);
		}
		return value;
	}

	public String toJson() {
		JSONObject settings = new JSONObject();
		// Clears the creation filter in this object before writing, so it is exported empty and
		// stays empty afterwards.
		clearCreation();
		for (GanttSetting key : GanttSetting.values()) {
			String jsonKey = key.getKey();
			// Settings without a JSON key are not exported.
			if (jsonKey != null) {
				String value = getSettingValue(key, key.getDefaultValue());
				value = translateSetting(key, value);
				int type = key.getValueType();
				// 1: boolean value, 3: JSON value.
				if (type == 1) {
					settings.put(jsonKey, "true".equalsIgnoreCase(value));
				} else if (type == 3 && value.length() > 0) {
					settings.put(jsonKey, GanttJson.parseJson(value));
				} else {
					settings.put(jsonKey, value);
				}
			}
		}
		return settings.toString();
	}

	protected String resolveValue(String key, String value) {
		return context.buildKey(key, value);
	}

	protected String resolveForUser(String key) {
		Issue2 user = JiraHelper2.getCurrentUserHolder();
		// The user's field "-1" becomes the key passed to context.buildKey, together with the
		// given value.
		return resolveValue(user.getField("-1"), key);
	}

	protected String resolveStoredSettings() {
		// Combines the current context's stored text with the current user through resolveForUser.
		return resolveForUser(loadSettings());
	}
}
