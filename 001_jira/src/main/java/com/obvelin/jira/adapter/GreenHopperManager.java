/*
 * Adapts a separately installed sprint-and-rank plugin to the ScheduleService interface without
 * compiling against its classes: every call into it goes through reflection on objects loaded by
 * the plugin's own class loader. SprintReflection and SprintWrapper expose sprint objects as
 * Allocation values. RankSupport reorders issues and edits the sprint custom field. ProjectQueries
 * and IssuePermissionChecker turn sprints into project sets through index searches run by
 * IssueSearcher, and the outer class keeps version dates, version links and component associations
 * in per-project settings maps. The plugin component and rank service are cached in static fields
 * shared by every thread, while each thread gets its own manager whose sprint list must be filled
 * by relinkAllocations before findAllocation can find anything.
 */
package com.obvelin.jira.adapter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.jql.builder.ConditionBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.Function;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.lang.Pair;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.SortOrder;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.SearchFilters;
import com.obvelin.jira.core.VersionUtils;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.ModelRuntimeException;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.ScheduleService;
import com.obvelin.jira.data.Settings;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.issueupdate.IssueFieldSelector;
import com.obvelin.jira.issueupdate.IssueFieldHitCollector;
import com.obvelin.jira.issueupdate.IssueUpdater;
import com.obvelin.jira.issueupdate.IssueUpdaterImpl;
import com.obvelin.jira.issueupdate.FieldValueCollector;
import com.obvelin.jira.issueupdate.ProjectIssueCollector;
import com.obvelin.jira.issueupdate.IssueFieldListener;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.lucene.search.IndexSearcher;
import org.joda.time.DateTime;

/**
 * The only instance state is the sprint list; everything else is reached through static caches or
 * settings records, so separate instances behave alike apart from findAllocation.
 */
public class GreenHopperManager implements ScheduleService {
	private static final String GREENHOPPER_PLUGIN_KEY = "com.pyxis.greenhopper.jira";
	private static final String GREENHOPPER_CLASS_NAME = "com.pyxis.greenhopper.GreenHopper";

	/**
	 * These keys name entries inside the settings map stored under the CONFIGURATION or
	 * GH_CONFIGURATION property of the record named by GREENHOPPER_KEY; several methods below
	 * spell the same keys as literals.
	 */
	private static final String VERSION_MATCHUP_KEY = "VERSION_MATCHUP";
	private static final String COMPONENT_ASSOCIATIONS_KEY = "COMPONENT_ASSOCIATIONS";
	private static final String NWDAYS_KEY = "GH_NWDAYS";
	private static final String GREENHOPPER_KEY = "GreenHopper";
	private static final String CONFIGURATION_KEY = "CONFIGURATION";
	private static final String GH_CONFIGURATION_KEY = "GH_CONFIGURATION";

	/**
	 * Filled on the first successful getGreenHopperInstance call and shared by all threads; while
	 * the plugin is absent or its lookup fails it stays null and the lookup is retried on every
	 * call.
	 */
	private static Object greenHopperInstance = null;

	/**
	 * Replaced wholesale by relinkAllocations and read only by findSprintById, so until
	 * relinkAllocations runs on this thread's instance, findAllocation returns null for every id.
	 */
	private List<Allocation> sprints = new ArrayList<Allocation>();

	/**
	 * Exposes a sprint object, reached only by reflection, as an Allocation.
	 */
	static class SprintWrapper implements Allocation {
		/**
		 * The raw plugin object; every getter reflects on it, and RankSupport.addAllocation reads
		 * it directly to write the original object back into the sprint field.
		 */
		private Object sprint;

		public SprintWrapper(Object value) {
			this.sprint = value;
		}

		public Date getCompleteDate() {
			return SprintReflection.getCompleteDate(this.sprint);
		}

		public Date getEndDate() {
			return SprintReflection.getEndDate(this.sprint);
		}

		public Long getId() {
			return SprintReflection.getId(this.sprint);
		}

		public String getName() {
			return SprintReflection.getName(this.sprint);
		}

		public Date getStartDate() {
			return SprintReflection.getStartDate(this.sprint);
		}

		public String getState() {
			return SprintReflection.getState(this.sprint);
		}

		/**
		 * Because isClosed falls back to true when the plugin getter returns null, a sprint with
		 * no closed flag counts as inactive here.
		 */
		public boolean isActive() {
			return !SprintReflection.isClosed(this.sprint);
		}
	}

	/**
	 * Reads sprint properties by calling public no-argument getters by name, converting plugin
	 * types (Joda DateTime, enums) into plain Java values; any reflection failure leaves as a
	 * ModelRuntimeException.
	 */
	public static class SprintReflection {
		private static final String SPRINT_CLASS_NAME = "com.atlassian.greenhopper.service.sprint.Sprint";

		public static Allocation wrapSprint(Object sprint) {
			// The class name is compared as a string because the sprint class lives in the
			// plugin's class loader and cannot be referenced with instanceof; any other object
			// found in the sprint field makes this throw.
			if (SPRINT_CLASS_NAME.equals(sprint.getClass().getName())) {
				return new SprintWrapper(sprint);
			}
			throw new RuntimeException("It is not a sprint");
		}

		/**
		 * Scans the holder's cached list linearly and keeps the last match, so if two cached
		 * wrappers share an id the later one is returned; no match gives null.
		 */
		public static Allocation findSprintById(GreenHopperManager holder, long sprintId) {
			Allocation result = null;
			for (Allocation sprint : holder.sprints) {
				if (sprint.getId().longValue() == sprintId) {
					result = sprint;
				}
			}
			return result;
		}

		/**
		 * Looks up a public getter with no parameters, invokes it, returns defaultValue when it
		 * yields null and rejects any result not assignable to resultClass; every failure, the
		 * type check included, ends up thrown as a ModelRuntimeException wrapping the cause.
		 */
		public static Object invokeGetter(Object sprint, String getterName, Class<?> resultClass, Object defaultValue) {
			try {
				Method method = sprint.getClass().getMethod(getterName, new Class[0]);
				Object result = method.invoke(sprint, new Object[0]);
				if (result == null)
					return defaultValue;
				if (!resultClass.isInstance(result)) {
					throw new ModelRuntimeException("Return wrong type: " + result.getClass().getName()
							+ ", expected type is " + resultClass.getName());
				}
				return result;
			} catch (Exception e) {
				throw new ModelRuntimeException(e);
			}
		}

		public static Long getId(Object sprint) {
			return (Long) invokeGetter(sprint, "getId", Long.class, null);
		}

		public static String getName(Object sprint) {
			return (String) invokeGetter(sprint, "getName", String.class, null);
		}

		/**
		 * A null result is read as true, so a sprint whose closed state is unknown is treated as
		 * closed.
		 */
		public static boolean isClosed(Object sprint) {
			return ((Boolean) invokeGetter(sprint, "isClosed", Boolean.class, Boolean.valueOf(true)))
					.booleanValue();
		}

		/**
		 * The plugin returns Joda DateTime values; they are converted with toDate, and a missing
		 * date stays null rather than failing.
		 */
		public static Date getStartDate(Object sprint) {
			final DateTime result = (DateTime) invokeGetter(sprint, "getStartDate", DateTime.class, null);
			if (result != null) {
				return result.toDate();
			}
			return null;
		}

		public static Date getEndDate(Object sprint) {
			final DateTime result = (DateTime) invokeGetter(sprint, "getEndDate", DateTime.class, null);
			if (result != null) {
				return result.toDate();
			}
			return null;
		}

		public static Date getCompleteDate(Object sprint) {
			final DateTime result = (DateTime) invokeGetter(sprint, "getCompleteDate", DateTime.class, null);
			if (result != null) {
				return result.toDate();
			}
			return null;
		}

		/**
		 * Accepts any enum and returns its constant name; a null or non-enum result, or any
		 * reflection failure (printed, not thrown), yields an empty string, so callers always get
		 * a non-null state.
		 */
		public static String getState(Object sprint) {
			try {
				Object result = invokeGetter(sprint, "getState", Enum.class, null);
				if (!(result instanceof Enum))
					return "";
				return ((Enum<?>) result).name();
			} catch (ModelRuntimeException e) {
				e.printStackTrace();
			}
			return "";
		}
	}

	/**
	 * Calls the GreenHopper rank service through reflection.
	 */
	public static class RankServiceProxy {
		/**
		 * The rank service component obtained through OSGi by RankSupport.getRankService; its
		 * methods are located by exact signature on each call.
		 */
		private Object service;

		public RankServiceProxy(Object value) {
			this.service = value;
		}

		/**
		 * Calls isValid() on the service's outcome object; a non-Boolean answer or any reflection
		 * failure counts as invalid, which makes the rank methods throw.
		 */
		private static boolean isValid(Object result) {
			try {
				Method method = result.getClass().getMethod("isValid", new Class[0]);
				if (method == null) {
					return false;
				}
				result = method.invoke(result, new Object[0]);
				if (!(result instanceof Boolean))
					return false;
				return ((Boolean) result).booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Calls getValue() on an outcome object by reflection, returning null when the call cannot
		 * be made.
		 */
		private static Object getValue(Object result) {
			try {
				Method method = result.getClass().getMethod("getValue", new Class[0]);
				if (method == null) {
					return null;
				}
				return method.invoke(result, new Object[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * A ranking failure, an invalid result included, is thrown as a ModelRuntimeException.
		 */
		public void rankBefore(User user, Issue issue, Issue anchor) {
			// The method is looked up with the exact signature (User, long, Issue, Issue); the
			// long is the rank field id taken from the session helper. If the plugin's signature
			// differs, the resulting NoSuchMethodException is wrapped, while a
			// ModelRuntimeException raised for an invalid outcome is rethrown unchanged.
			try {
				Method method = this.service.getClass().getMethod("rankBefore", new Class[] { User.class,
						long.class, Issue.class, Issue.class });
				if (method == null) {
					return;
				}
				Object result = method.invoke(this.service, new Object[] { user,
						Long.valueOf(ServiceRegistry.getInstance().getSessionHelper().getRankId()), issue,
						anchor });
				if (isValid(result)) {
					return;
				}
				throw new ModelRuntimeException("Error in call rankBefore for " + issue.getKey()
						+ " before " + anchor.getKey());
			} catch (Exception e) {
				throw (e instanceof ModelRuntimeException) ? (ModelRuntimeException) e : new ModelRuntimeException(e);
			}
		}

		/**
		 * Same sequence as rankBefore, placing the issue after the anchor: exact-signature lookup,
		 * rank field id from the session helper, and a ModelRuntimeException when the outcome is
		 * not valid.
		 */
		public void rankAfter(User user, Issue issue, Issue anchor) {
			try {
				Method method = this.service.getClass().getMethod("rankAfter", new Class[] { User.class,
						long.class, Issue.class, Issue.class });
				if (method == null) {
					return;
				}
				Object result = method.invoke(this.service, new Object[] { user,
						Long.valueOf(ServiceRegistry.getInstance().getSessionHelper().getRankId()), issue,
						anchor });
				if (isValid(result)) {
					return;
				}
				throw new ModelRuntimeException("Error in call rankAfter for " + issue.getKey()
						+ " before " + anchor.getKey());
			} catch (Exception e) {
				throw (e instanceof ModelRuntimeException) ? (ModelRuntimeException) e : new ModelRuntimeException(e);
			}
		}

		/**
		 * Moves the issue to the top of the rank field using the three-argument signature (User,
		 * long, Issue); errors are reported the same way as in rankBefore.
		 */
		public void rankFirst(User user, Issue issue) {
			try {
				Method method = this.service.getClass().getMethod("rankFirst", new Class[] { User.class,
						long.class, Issue.class });
				if (method == null) {
					return;
				}
				Object result = method.invoke(this.service, new Object[] { user,
						Long.valueOf(ServiceRegistry.getInstance().getSessionHelper().getRankId()), issue });
				if (isValid(result)) {
					return;
				}
				throw new ModelRuntimeException("Error in call rankFirst for " + issue.getKey());
			} catch (Exception e) {
				throw (e instanceof ModelRuntimeException) ? (ModelRuntimeException) e : new ModelRuntimeException(e);
			}
		}

		/**
		 * Moves the issue to the bottom of the rank field; an invalid outcome or reflection
		 * failure becomes a ModelRuntimeException.
		 */
		public void rankLast(User user, Issue issue) {
			try {
				Method method = this.service.getClass().getMethod("rankLast", new Class[] { User.class,
						long.class, Issue.class });
				if (method == null) {
					return;
				}
				Object result = method.invoke(this.service, new Object[] { user,
						Long.valueOf(ServiceRegistry.getInstance().getSessionHelper().getRankId()), issue });
				if (isValid(result)) {
					return;
				}
				throw new ModelRuntimeException("Error in call rankLast for " + issue.getKey());
			} catch (Exception e) {
				throw (e instanceof ModelRuntimeException) ? (ModelRuntimeException) e : new ModelRuntimeException(e);
			}
		}
	}

	/**
	 * Static helpers that read and write the sprint custom field on issues and forward ranking
	 * requests to the cached rank service proxy.
	 */
	public static class RankSupport {
		private static final String RANK_SERVICE_CLASS_NAME = "com.atlassian.greenhopper.api.rank.RankService";

		/**
		 * Shared by all threads and set only after a non-null service is found; once set it is
		 * returned without checking the plugin again.
		 */
		private static RankServiceProxy rankService = null;

		/**
		 * Both conditions must hold: the plugin reports itself enabled and the rank service can be
		 * loaded from it.
		 */
		public static boolean isRankAvailable() {
			if (!ComponentAccessor.getPluginAccessor()
					.isPluginEnabled("com.pyxis.greenhopper.jira")) {
				return false;
			}
			return getRankService() != null;
		}

		/**
		 * Loads the service interface through the plugin's class loader and asks OSGi for an
		 * implementing component. A null component returns null without caching, so the lookup is
		 * retried next time; exceptions are printed and also give null.
		 */
		public static RankServiceProxy getRankService() {
			if (rankService == null) {
				try {
					Plugin plugin = ComponentAccessor.getPluginAccessor()
							.getPlugin("com.pyxis.greenhopper.jira");
					if (plugin != null) {
						Object result = ComponentAccessor
								.getOSGiComponentInstanceOfType(plugin
										.getClassLoader().loadClass(
												"com.atlassian.greenhopper.api.rank.RankService"));
						if (result == null)
							return null;
						rankService = new RankServiceProxy(result);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return rankService;
		}

		/**
		 * Builds a JQL clause "sprint field = value" ordered by issue key ascending, passing the
		 * field's toString as the clause name, then hands the query as text to SearchFilters with
		 * the given result limit.
		 */
		public static Collection<ScheduleItem> findIssuesByField(Issue2 holder, String sprint,
				int limit) throws ScheduleException {
			CustomField sprintField = ServiceRegistry.getInstance().getSessionHelper().getSprintField();
			Clause clause = JqlQueryBuilder.newClauseBuilder()
					.field(sprintField.toString()).eq(sprint).buildClause();
			JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
			builder.where().addClause(clause);
			builder.orderBy().issueKey(SortOrder.ASC);
			return SearchFilters.searchIssues(holder, builder.buildQuery().toString(), limit);
		}

		public static long countIssues(Issue2 holder, Object sprint) throws ScheduleException {
			return countIssuesById(holder, SprintReflection.getId(sprint).longValue());
		}

		/**
		 * Counts issues whose sprint field equals the id, searching as the holder's user, so the
		 * count covers only issues that user can see; any search failure becomes a
		 * ScheduleException. IssuePermissionChecker.isPermitted relies on this count being greater
		 * than zero.
		 */
		public static long countIssuesById(Issue2 holder, long id) throws ScheduleException {
			CustomField sprintField = ServiceRegistry.getInstance().getSessionHelper().getSprintField();
			Clause clause = JqlQueryBuilder.newClauseBuilder()
					.field(sprintField.toString()).eq(Long.valueOf(id)).buildClause();
			JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
			builder.where().addClause(clause);
			builder.orderBy().issueKey(SortOrder.ASC);
			try {
				long result = JiraHelper2.getSearchProvider().searchCount(builder.buildQuery(),
						(User) holder.adapt(User.class));
				return result;
			} catch (Exception e) {
				throw new ScheduleException(e);
			}
		}

		/**
		 * For each item, copies its current sprint list, appends the allocation's raw sprint
		 * object, converts the list to the field's string form and validates then writes all items
		 * through updateIssues. The allocation must be a SprintWrapper, and no duplicate check is
		 * made, so an item already in the sprint gets it appended again.
		 */
		public static void addAllocation(Issue2 holder, final Allocation allocation,
				Collection<ScheduleItem> items) {
			updateIssues(
					holder,
					items,
					new Function<Pair<ScheduleItem, CustomField>, IssueInputParametersImpl>() {
						public IssueInputParametersImpl get(Pair<ScheduleItem, CustomField> param) {
							List<Object> sprints = GreenHopperManager.RankSupport
									.getFieldValueList((ScheduleItem) param.first(),
											(CustomField) param.second());
							sprints.add(((SprintWrapper) allocation).sprint);
							String[] params = GreenHopperManager.RankSupport.toStringArray(
									(CustomField) param.second(), sprints);
							IssueInputParametersImpl inputParameters = new IssueInputParametersImpl();
							inputParameters.addCustomFieldValue(
									((CustomField) param.second()).getIdAsLong(),
									params);
							return inputParameters;
						}
					});
		}

		/**
		 * Removes the first entry equal to the given object, so the caller must pass the raw
		 * plugin sprint, not a SprintWrapper; items without that sprint are still written back
		 * with their unchanged list.
		 */
		public static void removeAllocation(Issue2 holder, final Object sprint,
				Set<ScheduleItem> items) {
			updateIssues(
					holder,
					items,
					new Function<Pair<ScheduleItem, CustomField>, IssueInputParametersImpl>() {
						public IssueInputParametersImpl get(Pair<ScheduleItem, CustomField> param) {
							List<Object> sprints = GreenHopperManager.RankSupport
									.getFieldValueList((ScheduleItem) param.first(),
											(CustomField) param.second());
							sprints.remove(sprint);
							String[] params = GreenHopperManager.RankSupport.toStringArray(
									(CustomField) param.second(), sprints);
							IssueInputParametersImpl inputParameters = new IssueInputParametersImpl();
							inputParameters.addCustomFieldValue(
									((CustomField) param.second()).getIdAsLong(),
									params);
							return inputParameters;
						}
					});
		}

		/**
		 * Wraps each sprint stored in the item's sprint field; a missing field definition or an
		 * unset value gives an empty list, and a value that is not a sprint object makes
		 * wrapSprint throw.
		 */
		public static Collection<Allocation> getIssues(ScheduleItem item) {
			CustomField customfield = ServiceRegistry.getInstance().getSessionHelper().getSprintField();
			if (customfield != null) {
				Collection<?> sprints = (Collection<?>) item.getCustomFieldValue(customfield);
				if (sprints != null) {
					ArrayList<Allocation> result = new ArrayList<Allocation>();
					for (Object sprint : sprints) {
						result.add(SprintReflection.wrapSprint(sprint));
					}
					return result;
				}
			}
			return Collections.emptyList();
		}

		/**
		 * Each item produces new wrappers and SprintWrapper keeps Object identity for equals, so
		 * the set holds one entry per item and sprint pair rather than one per distinct sprint id.
		 */
		public static Collection<Allocation> getAllocationsFor(Collection<ScheduleItem> items) {
			Collection<Allocation> sprints = new HashSet<Allocation>();
			for (ScheduleItem item : items) {
				for (Allocation sprint : getIssues(item)) {
					sprints.add(sprint);
				}
			}
			return sprints;
		}

		/**
		 * Keeps only sprints whose isActive is true, meaning the plugin reports them as not
		 * closed; sprints whose closed flag is unknown are dropped.
		 */
		public static Collection<Allocation> getUnclosedIssues(ScheduleItem item) {
			Collection<Allocation> sprints = getIssues(item);
			Collection<Allocation> result = new ArrayList<Allocation>();
			for (Allocation sprint : sprints) {
				if (sprint.isActive()) {
					result.add(sprint);
				}
			}
			return result;
		}

		// Validates all updates first and only performs them if none failed.
		private static void updateIssues(Issue2 holder, Collection<ScheduleItem> items,
				Function<Pair<ScheduleItem, CustomField>, IssueInputParametersImpl> func) {
			ErrorCollection errorCollection = new SimpleErrorCollection();
			IssueUpdater updater = new IssueUpdaterImpl();
			// The same field object is paired with every item, so func can read and build values
			// for that one field only.
			CustomField customField = ServiceRegistry.getInstance().getSessionHelper().getSprintField();
			List<IssueService.UpdateValidationResult> results = new ArrayList<IssueService.UpdateValidationResult>();
			for (ScheduleItem item : items) {
				IssueInputParametersImpl inputParameters = (IssueInputParametersImpl) func
						.get(Pair.of(item, customField));
				IssueService.UpdateValidationResult result = updater.validateUpdate(holder, item.getId(),
						inputParameters);
				results.add(result);
				if (!result.isValid()) {
					errorCollection.addErrorCollection(result.getErrorCollection());
				}
			}
			// Any validation error stops here before anything is written, so a batch never starts
			// updating when one of its items is rejected.
			if (errorCollection.hasAnyErrors()) {
				throw new ModelRuntimeException(errorCollection.toString());
			}
			// Updates run in item order; a failure here is collected while the remaining updates
			// still run, and issues already written stay written when the final exception is
			// thrown.
			for (IssueService.UpdateValidationResult result : results) {
				IssueService.IssueResult modification = updater.performUpdate(holder, result);
				if (!modification.isValid()) {
					errorCollection.addErrorCollection(modification.getErrorCollection());
				}
			}
			if (errorCollection.hasAnyErrors())
				throw new ModelRuntimeException(errorCollection.toString());
		}

		/**
		 * Works on a copy so edits by addAllocation and removeAllocation do not touch the item's
		 * cached value; an unset field gives an empty list.
		 */
		private static List<Object> getFieldValueList(ScheduleItem item, CustomField customField) {
			Collection<?> originSprints = (Collection<?>) item.getCustomFieldValue(customField);
			List<Object> sprints = new ArrayList<Object>();
			if (originSprints != null) {
				sprints.addAll(originSprints);
			}
			return sprints;
		}

		/**
		 * Uses Jira's CustomFieldParamsImpl to turn the sprint objects into the string form the
		 * field accepts, taking the values stored under the null key as the input parameter array.
		 */
		private static String[] toStringArray(CustomField customField, List<Object> sprints) {
			CustomFieldParamsImpl customFieldParams = new CustomFieldParamsImpl(customField, sprints);
			customFieldParams.transformObjectsToStrings();
			Collection<String> values = new ArrayList<String>(customFieldParams.getValuesForNullKey());
			return values.toArray(new String[0]);
		}

		/**
		 * Assumes the rank service can be loaded (see isRankAvailable); the holder supplies the
		 * acting user and the item the issue being moved.
		 */
		public static void rankLast(Issue2 holder, ScheduleItem item) {
			User user = (User) holder.adapt(User.class);
			Issue issue = (Issue) item.adapt(Issue.class);
			getRankService().rankLast(user, issue);
		}

		public static void rankBefore(Issue2 holder, ScheduleItem item, ScheduleItem anchor) {
			User user = (User) holder.adapt(User.class);
			Issue movedIssue = (Issue) item.adapt(Issue.class);
			Issue anchoredIssue = (Issue) anchor.adapt(Issue.class);
			getRankService().rankBefore(user, movedIssue, anchoredIssue);
		}

		public static void rankAfter(Issue2 holder, ScheduleItem item, ScheduleItem anchor) {
			User user = (User) holder.adapt(User.class);
			Issue movedIssue = (Issue) item.adapt(Issue.class);
			Issue anchoredIssue = (Issue) anchor.adapt(Issue.class);
			getRankService().rankAfter(user, movedIssue, anchoredIssue);
		}
	}

	/**
	 * Permission checks decide per sprint whether the holder may act on it; admins pass every
	 * check, others must hold the permission in every project the sprint's issues belong to.
	 */
	public static class IssuePermissionChecker {
		/**
		 * A non-admin is permitted only when at least one issue in the sprint is visible to them;
		 * a failed count prints the error and yields false.
		 */
		public boolean isPermitted(Issue2 holder, Object sprint) {
			// An admin holder skips every check and is always permitted.
			if (holder.isAdmin()) {
				return true;
			}
			try {
				return RankSupport.countIssues(holder, sprint) > 0L;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		public boolean arePermitted(Issue2 holder, Collection<Issue> issues) {
			// An empty list throws even for an admin holder, because this check comes first.
			if (issues.isEmpty()) {
				throw new ModelRuntimeException("No issues");
			}
			if (holder.isAdmin()) {
				return true;
			}
			// Collects the distinct projects of the given issues; the holder must be permitted in
			// every one of them.
			WrapperFactory factory = WrapperFactory.getInstance();
			Set<Project2> projects = new HashSet<Project2>();
			for (Issue issue : issues) {
				projects.add(factory.wrapProject(issue.getProjectObject()));
			}
			return GreenHopperManager.isPermittedForAll(holder, projects);
		}

		public boolean isPermittedForFilter(Issue2 holder, Object filter) {
			if (holder.isAdmin()) {
				return true;
			}
			// Searches with security overridden so that projects of issues the holder cannot see
			// are included too; the permission check then covers all of them.
			Set<Project2> projects = ProjectQueries.findProjectsOverridingSecurity(
					holder, filter);
			// Here the empty case is checked after the admin shortcut, so an admin holder
			// never throws.
			if (projects.isEmpty()) {
				throw new ModelRuntimeException("No issues");
			}
			return GreenHopperManager.isPermittedForAll(holder, projects);
		}

		/**
		 * Answers for many sprints with one search. For sprint ids 10 and 11 and a project map
		 * {"10": {A, B}}, sprint 10 is permitted only if the holder has the permission in both A
		 * and B, while sprint 11, absent from the map, maps to false.
		 */
		public Map<Object, Boolean> checkPermissions(Issue2 holder, List<Object> sprints) {
			Map<Object, Boolean> results = new HashMap<Object, Boolean>();
			if (holder.isAdmin()) {
				for (Object sprint : sprints) {
					results.put(sprint, Boolean.valueOf(true));
				}
				return results;
			}
			Map<String, Set<Project2>> projectMap = ProjectQueries.findProjectMapOverridingSecurity(
					holder, sprints);
			for (Object sprint : sprints) {
				Set<Project2> projects = projectMap.get(
						"" + SprintReflection.getId(sprint));
				if ((projects == null) || (projects.isEmpty())) {
					results.put(sprint, Boolean.valueOf(false));
				} else {
					results.put(sprint, Boolean.valueOf(GreenHopperManager.isPermittedForAll(
							holder, projects)));
				}
			}
			return results;
		}
	}

	/**
	 * Finds the projects holding a sprint's issues by searching the index on the sprint custom
	 * field and resolving the collected project ids.
	 */
	public static class ProjectQueries {
		public static Set<Project2> findProjects(Issue2 holder, Object sprint) {
			return queryProjects(holder, sprint, false);
		}

		public static Set<Project2> findProjectsOverridingSecurity(Issue2 holder, Object sprint) {
			return queryProjects(holder, sprint, true);
		}

		/**
		 * Runs "sprint field = sprint id" with no ordering and collects the requested field
		 * values, each parsed as a project id. Unlike resolveProjects, a value that does not parse
		 * or a project that cannot be found throws a ModelRuntimeException instead of being
		 * skipped.
		 */
		private static Set<Project2> queryProjects(Issue2 holder, Object sprint, boolean overriding) {
			Query query = JqlQueryBuilder.newBuilder().where().defaultAnd()
					.addClause(clauseFor(sprint)).endWhere().orderBy().clear()
					.endOrderBy().buildQuery();
			FieldValueCollector collector = new FieldValueCollector();
			ErrorCollection errorCollection = overriding
					? IssueSearcher.searchOverrideSecurity(holder, query, collector)
					: IssueSearcher.searchAll(holder, query, collector);
			if (errorCollection.hasAnyErrors()) {
				throw new ModelRuntimeException(errorCollection.toString());
			}
			Set<Project2> projects = new HashSet<Project2>();
			for (String id : collector.getCollectedValues()) {
				Long longId = null;
				try {
					longId = Long.valueOf(Long.parseLong(id));
				} catch (NumberFormatException e) {
					throw new ModelRuntimeException("Unable to parse project id: " + id);
				}
				Project2 result = JiraHelper2.getProjectById(longId);
				if (result == null) {
					throw new ModelRuntimeException("Could not locate project with id: " + longId);
				}
				projects.add(result);
			}
			return projects;
		}

		public static Map<String, Set<Project2>> findProjectMap(Issue2 holder,
				List<Object> sprints) {
			return queryProjectMap(holder, sprints, false);
		}

		public static Map<String, Set<Project2>> findProjectMapOverridingSecurity(Issue2 holder,
				List<Object> sprints) {
			return queryProjectMap(holder, sprints, true);
		}

		/**
		 * One IN query covers all sprints; the collector, keyed by the sprint field id, groups
		 * collected project ids by the sprint value of each issue, and resolveProjects turns those
		 * ids into projects.
		 */
		private static Map<String, Set<Project2>> queryProjectMap(Issue2 holder,
				List<Object> sprints, boolean overriding) {
			Query query = JqlQueryBuilder.newBuilder().where().addClause(clauseForAll(sprints))
					.endWhere().orderBy().clear().buildQuery();
			ProjectIssueCollector collector = new ProjectIssueCollector(ServiceRegistry
					.getInstance().getSessionHelper().getSprintField().getId());
			ErrorCollection errorCollection = overriding
					? IssueSearcher.searchOverrideSecurity(holder, query, collector)
					: IssueSearcher.searchAll(holder, query, collector);
			if (errorCollection.hasAnyErrors()) {
				throw new ModelRuntimeException(errorCollection.toString());
			}
			return resolveProjects(collector.getIssuesByValue());
		}

		/**
		 * Builds "cf[field id] = sprint id" using the field's numeric id instead of its name.
		 */
		public static Clause clauseFor(Object sprint) {
			return condition().eq(SprintReflection.getId(sprint)).buildClause();
		}

		/**
		 * Duplicate ids are collapsed first, so sprints sharing id 5 produce a single 5 in the IN
		 * list.
		 */
		public static Clause clauseForAll(Collection<Object> sprints) {
			Set<Long> ids = new HashSet<Long>();
			for (Object sprint : sprints) {
				ids.add(SprintReflection.getId(sprint));
			}
			return condition().in(ids.toArray(new Long[ids.size()]))
					.buildClause();
		}

		private static ConditionBuilder condition() {
			CustomField customField = ServiceRegistry.getInstance().getSessionHelper().getSprintField();
			return JqlQueryBuilder.newClauseBuilder().defaultAnd()
					.customField(customField.getIdAsLong());
		}

		/**
		 * Resolves project ids per map key, caching lookups within this call. For {"10": {"1",
		 * "2"}, "11": {"2", "x"}}, project 2 is fetched once, "x" is skipped as unparsable, and an
		 * id with no matching project is left out of its set.
		 */
		private static Map<String, Set<Project2>> resolveProjects(Map<String, Set<String>> idMap) {
			Map<String, Project2> cache = new HashMap<String, Project2>();

			Map<String, Set<Project2>> projectMap = new HashMap<String, Set<Project2>>();

			for (Map.Entry<String, Set<String>> entry : idMap.entrySet()) {
				String key = entry.getKey();

				Set<String> ids = entry.getValue();
				Set<Project2> projects = new HashSet<Project2>();

				for (String id : ids) {
					Project2 targetProject = cache.get(id);

					if (targetProject == null) {
						Long targetId = null;
						try {
							targetId = Long.valueOf(Long.parseLong(id));
						} catch (NumberFormatException e) {
							continue;
						}
						targetProject = JiraHelper2.getProjectById(targetId);
						cache.put(id, targetProject);
					}

					if (targetProject != null) {
						projects.add(targetProject);
					}
				}

				projectMap.put(key, projects);
			}
			return projectMap;
		}
	}

	/**
	 * Each public method fixes a combination of flags for executeSearch; search and searchAll pass
	 * the same flags.
	 */
	public static class IssueSearcher {
		public static <T extends IssueFieldListener> ErrorCollection search(Issue2 holder, Query query,
				T issueCollector) {
			return executeSearch(holder, query, issueCollector, null, false, false, null);
		}

		public static <T extends IssueFieldListener> ErrorCollection searchAll(Issue2 holder, Query query,
				T issueCollector) {
			return executeSearch(holder, query, issueCollector, null, false, false, null);
		}

		public static <T extends IssueFieldListener> ErrorCollection searchWithQuery(Issue2 holder,
				Query query, T issueCollector, org.apache.lucene.search.Query andQuery) {
			return executeSearch(holder, query, issueCollector, null, false, false, andQuery);
		}

		public static <T extends IssueFieldListener> ErrorCollection searchWithPager(Issue2 holder,
				Query query, T issueCollector, PagerFilter<?> pager) {
			return executeSearch(holder, query, issueCollector, pager, false, true, null);
		}

		public static <T extends IssueFieldListener> ErrorCollection searchOverrideSecurity(Issue2 holder,
				Query query, T issueCollector) {
			return executeSearch(holder, query, issueCollector, null, true, false, null);
		}

		public static <T extends IssueFieldListener> ErrorCollection searchSorted(Issue2 holder, Query query,
				T issueCollector) {
			return executeSearch(holder, query, issueCollector, null, false, true, null);
		}

		/**
		 * Rules checked first: a pager requires sorting, and an extra Lucene query is allowed only
		 * for the plain search. The branches are tried in order security override, pager,
		 * unlimited sort, plain search, and hits reach issueCollector through an
		 * IssueFieldHitCollector that loads only the fields it names; search failures are thrown
		 * as ModelRuntimeException and the returned collection gets no entries here.
		 */
		private static <T extends IssueFieldListener> ErrorCollection executeSearch(Issue2 holder, Query query,
				T issueCollector, PagerFilter<?> pager, boolean overrideSecurity, boolean sort,
				org.apache.lucene.search.Query andQuery) {
			if ((!sort) && (pager != null)) {
				throw new IllegalStateException("Why would you use a pager without sorting?");
			}
			if ((andQuery != null) && ((overrideSecurity) || (pager != null) || (sort))) {
				throw new IllegalStateException("andQuery not supported with pager, sorting or overrideSecurity.");
			}
			ErrorCollection result = new SimpleErrorCollection();

			IndexSearcher searcher = ComponentAccessor.getIssueIndexManager()
					.getIssueSearcher();
			IssueFieldSelector filter = new IssueFieldSelector(issueCollector.getFieldNames());
			IssueFieldHitCollector collector = new IssueFieldHitCollector(searcher, filter,
					issueCollector);
			SearchProvider provider = JiraHelper2.getSearchProvider();
			try {
				User user = (User) holder.adapt(User.class);
				long start = System.currentTimeMillis();
				if (overrideSecurity)
					provider.searchOverrideSecurity(query, user, collector);
				else if (pager != null) {
					provider.searchAndSort(query, user, collector, pager);
				} else if (sort)
					provider.searchAndSort(query, user, collector,
							PagerFilter.getUnlimitedFilter());
				else {
					provider.search(query, user, collector, andQuery);
				}
			} catch (Exception e) {
				throw new ModelRuntimeException(e);
			}
			return result;
		}
	}

	/**
	 * True only when the plugin is installed and its state equals ENABLED; a missing plugin gives
	 * false.
	 */
	public boolean isEnabled() {
		PluginAccessor plugins = (PluginAccessor) ComponentAccessor
				.getComponentOfType(PluginAccessor.class);
		Plugin greenHopper = plugins.getPlugin("com.pyxis.greenhopper.jira");
		if (greenHopper != null) {
			return greenHopper.getPluginState().equals(PluginState.ENABLED);
		}
		return false;
	}

	/**
	 * Calls getVersionStartDate(Version) on the project's plugin configuration. getDeclaredMethod
	 * sees only methods declared on the configuration's own class. A non-Date result or a time at
	 * or before the epoch (getTime of 0, for example) is treated as unset and gives null, as does
	 * any printed failure.
	 */
	public Date calculateStartDate(Project2 holder, Task2 task) {
		try {
			Object conf = getProjectConfiguration(holder);
			if (conf == null) {
				return null;
			}
			Method getStartDate = conf.getClass().getDeclaredMethod("getVersionStartDate",
					new Class[] { Version.class });
			Version version = (Version) task.adapt(Version.class);

			Object result = getStartDate.invoke(conf, new Object[] { version });
			if (!(result instanceof Date))
				return null;
			Date date = (Date) result;
			if (date.getTime() <= 0L) {
				return null;
			}
			return date;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the date through setVersionStartDate on the configuration of the task's parent
	 * project; a missing configuration or any reflection failure leaves the date unchanged without
	 * telling the caller.
	 */
	public void setStartDate(Task2 holder, Date date) {
		try {
			Object conf = getProjectConfiguration(holder.getParent());
			if (conf == null) {
				return;
			}
			Method setStartDate = conf.getClass().getDeclaredMethod("setVersionStartDate",
					new Class[] { Version.class, Date.class });
			Version version = (Version) holder.adapt(Version.class);
			setStartDate.invoke(conf, new Object[] { version, date });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors calculateStartDate with getVersionEndDate: null for a missing configuration, a
	 * non-Date result, a time at or before the epoch, or any failure.
	 */
	public Date calculateEndDate(Project2 holder, Task2 task) {
		try {
			Object conf = getProjectConfiguration(holder);
			if (conf == null) {
				return null;
			}
			Method getEndDate = conf.getClass().getDeclaredMethod("getVersionEndDate",
					new Class[] { Version.class });
			Version version = (Version) task.adapt(Version.class);

			Object result = getEndDate.invoke(conf, new Object[] { version });
			if (!(result instanceof Date))
				return null;
			Date date = (Date) result;
			if (date.getTime() <= 0L) {
				return null;
			}
			return date;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mirrors setStartDate with setVersionEndDate, silently doing nothing when the configuration
	 * or method cannot be reached.
	 */
	public void setEndDate(Task2 holder, Date date) {
		try {
			Object conf = getProjectConfiguration(holder.getParent());
			if (conf == null) {
				return;
			}
			Method setEndDate = conf.getClass().getDeclaredMethod("setVersionEndDate",
					new Class[] { Version.class, Date.class });
			Version version = (Version) holder.adapt(Version.class);
			setEndDate.invoke(conf, new Object[] { version, date });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty map unless tracking is enabled for the project; otherwise the stored map,
	 * keyed by task id with the linked version id as value, as written by linkTasks.
	 */
	private Map<Long, Long> getVersionMatchup(Project2 holder) {
		Map<Long, Long> matchup = new HashMap<Long, Long>();
		if (!isTrackingEnabledFor(holder)) {
			return matchup;
		}
		Object obj = getSettingsFor(holder).get("VERSION_MATCHUP");
		if (obj != null) {
			matchup = (Map<Long, Long>) obj;
		}
		return matchup;
	}

	/**
	 * Loads each project's matchup at most once. For version ids 1 and 2 in project P and 3 in
	 * project Q, P and Q are each read once; ids with no version are skipped, and a key present in
	 * two projects keeps the later project's value.
	 */
	public Map<Long, Long> mapIdPairs(Collection<Long> versionIds) {
		Map<Long, Long> matchup = new HashMap<Long, Long>();
		Set<Long> projectIds = new HashSet<Long>();

		for (Iterator<Long> iterator = versionIds.iterator(); iterator.hasNext();) {
			Long versionId = iterator.next();
			Task2 version = VersionUtils.getVersionById(versionId);
			if (version != null) {
				Project2 project = version.getParent();
				Long projectId = project.getId();
				if (!projectIds.contains(projectId)) {
					matchup.putAll(getVersionMatchup(project));
					projectIds.add(projectId);
				}
			}
		}
		return matchup;
	}

	/**
	 * Looks the holder's own id up as a key, so only tasks linked through linkTasks resolve to a
	 * version.
	 */
	private Long getLinkedVersionId(Task2 holder) {
		Map<Long, Long> matchups = getVersionMatchup(holder.getParent());
		return matchups.get(holder.getId());
	}

	public Task2 getLinkedVersion(Task2 holder) {
		Long versionId = getLinkedVersionId(holder);
		if (versionId != null) {
			return VersionUtils.getVersionById(versionId);
		}
		return null;
	}

	/**
	 * Stores taskId to versionId in the CONFIGURATION map of the record, then writes the whole map
	 * back. A missing version throws; a missing linked task falls back to the version's project.
	 * Unlike the readers, this write does not consult isTrackingEnabledFor.
	 */
	public void linkTasks(long versionId, long taskId) {
		Map<Long, Long> matchups = new HashMap<Long, Long>();
		Task2 versionTask = VersionUtils.getVersionById(Long.valueOf(versionId));
		if (versionTask == null) {
			throw new RuntimeException("Version (id = " + versionId + ") is not found");
		}
		// The matchup is stored in the project of the task, where getLinkedVersionId reads it.
		Task2 linkedTask = VersionUtils.getVersionById(Long.valueOf(taskId));
		Settings settings = JiraHelper2.getRecord(GREENHOPPER_KEY,
				Long.valueOf(getProjectId((linkedTask != null ? linkedTask : versionTask).getParent())));
		String configPrefix = getConfigPrefix();

		Map<String, Object> greenhopper = settings.getMapProperty(configPrefix
				+ CONFIGURATION_KEY);
		// An existing matchup map is reused and extended; only when none is stored does the fresh
		// empty map start the entry.
		Object objMatchups = greenhopper.get(VERSION_MATCHUP_KEY);
		if (objMatchups != null) {
			matchups = (Map<Long, Long>) objMatchups;
		}
		matchups.put(Long.valueOf(taskId), Long.valueOf(versionId));
		greenhopper.put(VERSION_MATCHUP_KEY, matchups);
		settings.setMapProperty(configPrefix + CONFIGURATION_KEY, greenhopper);
	}

	/**
	 * Stores componentId to resourceId in the project's CONFIGURATION map and writes the map back;
	 * getLinkedComponentId later looks up by the component id.
	 */
	public void associateComponent(Project2 holder, Long resourceId, Long componentId) {
		Map<Long, Long> associations = new HashMap<Long, Long>();
		Settings settings = JiraHelper2.getRecord(GREENHOPPER_KEY, Long.valueOf(getProjectId(holder)));
		String configPrefix = getConfigPrefix();

		Map<String, Object> greenhopper = settings.getMapProperty(configPrefix + CONFIGURATION_KEY);
		Object objAssociations = greenhopper.get(COMPONENT_ASSOCIATIONS_KEY);
		if (objAssociations != null) {
			associations = (Map<Long, Long>) objAssociations;
		}
		associations.put(componentId, resourceId);
		greenhopper.put(COMPONENT_ASSOCIATIONS_KEY, associations);
		settings.setMapProperty(configPrefix + CONFIGURATION_KEY, greenhopper);
	}

	/**
	 * Returns an empty map unless tracking is enabled for the project, otherwise the stored
	 * component-to-resource map.
	 */
	private Map<Long, Long> getComponentAssociations(Project2 holder) {
		Map<Long, Long> matchup = new HashMap<Long, Long>();
		if (!isTrackingEnabledFor(holder)) {
			return matchup;
		}
		Object obj = getSettingsFor(holder).get(COMPONENT_ASSOCIATIONS_KEY);
		if (obj != null) {
			matchup = (Map<Long, Long>) obj;
		}
		return matchup;
	}

	private Long getLinkedComponentId(Component holder, Project2 parent) {
		Map<Long, Long> associations = getComponentAssociations(parent);
		return associations.get(holder.getId());
	}

	/**
	 * Returns null when the component has no association, tracking is off for the parent project,
	 * or the lookup throws (the error is printed).
	 */
	public Component findComponent(Component holder, Project2 parent) {
		Long componentId = getLinkedComponentId(holder, parent);
		if (componentId != null) {
			try {
				return JiraHelper2.getComponentById(componentId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static String getConfigPrefix() {
		return "";
	}

	// Falls back to id 1 when no project is given.
	private static long getProjectId(Project2 holder) {
		if (holder == null) {
			return 1L;
		}
		return holder.getId().longValue();
	}

	/**
	 * Reads the global record, which getProjectId maps to id 1 for a null project, and returns the
	 * GH_NWDAYS entry of its GH_CONFIGURATION map as text, or an empty string when unset.
	 */
	public String getNonWorkingDays() {
		Settings settings = JiraHelper2.getRecord(GREENHOPPER_KEY,
				Long.valueOf(getProjectId((Project2) null)));
		String configPrefix = getConfigPrefix();
		Map<String, Object> greenhopper = settings.getMapProperty(configPrefix
				+ GH_CONFIGURATION_KEY);

		if (greenhopper.get("GH_NWDAYS") == null) {
			return "";
		}
		return greenhopper.get("GH_NWDAYS").toString();
	}

	/**
	 * Reads the project's settings record afresh on every call; nothing is cached here.
	 */
	private static Map<String, Object> getSettingsFor(Project2 holder) {
		Settings settings = JiraHelper2.getRecord(GREENHOPPER_KEY, Long.valueOf(getProjectId(holder)));
		String configPrefix = getConfigPrefix();
		Map<String, Object> greenhopper = settings.getMapProperty(configPrefix + CONFIGURATION_KEY);

		return greenhopper;
	}

	/**
	 * Asks the plugin's global configuration through isProjectGranted(Long); a missing
	 * configuration, a non-Boolean answer or any printed failure all give false.
	 */
	public boolean isProjectGranted(Long id) {
		try {
			Object conf = getGHConfiguration();
			if (conf == null) {
				return false;
			}
			Method isProjectGranted = conf.getClass().getDeclaredMethod("isProjectGranted",
					new Class[] { Long.class });

			Object result = isProjectGranted.invoke(conf, new Object[] { id });
			if (!(result instanceof Boolean)) {
				return false;
			}
			return ((Boolean) result).booleanValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads the plugin's main class through its class loader and asks OSGi for the matching
	 * component; the first non-null result is kept for every later call in every thread.
	 */
	private static Object getGreenHopperInstance() {
		if (greenHopperInstance == null)
			try {
				PluginAccessor plugins = (PluginAccessor) ComponentAccessor
						.getComponentOfType(PluginAccessor.class);

				Plugin greenHopper = plugins.getPlugin("com.pyxis.greenhopper.jira");
				if (greenHopper != null)
					greenHopperInstance = ComponentAccessor
							.getOSGiComponentInstanceOfType(greenHopper
									.getClassLoader().loadClass(
											"com.pyxis.greenhopper.GreenHopper"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		return greenHopperInstance;
	}

	/**
	 * Returns the plugin's global configuration object, or null when the plugin component cannot
	 * be obtained or the call fails.
	 */
	private static Object getGHConfiguration() {
		Object result = null;
		try {
			Object instance = getGreenHopperInstance();
			if (instance == null) {
				return result;
			}
			Method getGHConfiguration = instance.getClass().getDeclaredMethod("getGHConfiguration",
					new Class[0]);
			if (getGHConfiguration == null) {
				return Boolean.valueOf(false);
			}
			result = getGHConfiguration.invoke(instance, new Object[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Calls getConfiguration(Project) on the plugin component for the holder's Jira project;
	 * callers treat a null result as having no configuration and do nothing.
	 */
	private static Object getProjectConfiguration(Project2 holder) {
		Object result = null;
		try {
			Object instance = getGreenHopperInstance();
			Project project = (Project) holder.adapt(Project.class);
			if (instance == null) {
				return result;
			}
			Method getConfiguration = instance.getClass().getDeclaredMethod("getConfiguration",
					new Class[] { Project.class });
			if (getConfiguration == null) {
				return Boolean.valueOf(false);
			}
			result = getConfiguration.invoke(instance, new Object[] { project });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private boolean isTrackingEnabledFor(Project2 project) {
		// This short-circuits, so isProjectGranted is called only when the skip flag is set.
		return (getPluginConfiguration().isSupportGreenHopper())
				&& (isProjectGranted(project.getId()));
	}

	private static TimeTrackingSettings getPluginConfiguration() {
		return ServiceRegistry.getInstance().getConfig();
	}

	/**
	 * Produces a JSON array with one object per sprint; dates are written as epoch milliseconds
	 * and omitted when missing. A sprint with id 7, name "S1", start time 1000 and a non-enum
	 * state gives {"id":7,"name":"S1","startDate":1000,"state":""}; a null collection gives "[]".
	 */
	public String formatAllocations(ModuleBase holder, Collection<Allocation> sprints) {
		JSONArray array = new JSONArray();
		if (sprints != null) {
			for (Allocation sprint : sprints) {
				JSONObject object = new JSONObject();
				object.put("id", sprint.getId());
				object.put("name", sprint.getName());

				Date startDate = sprint.getStartDate();
				if (startDate != null) {
					object.put("startDate", Long.valueOf(startDate.getTime()));
				}
				Date endDate = sprint.getEndDate();
				if (endDate != null) {
					object.put("endDate", Long.valueOf(endDate.getTime()));
				}
				Date completeDate = sprint.getCompleteDate();
				if (completeDate != null) {
					object.put("completeDate", Long.valueOf(completeDate.getTime()));
				}
				String state = sprint.getState();
				if (state != null) {
					object.put("state", state);
				}
				array.add(object);
			}
		}
		return array.toString();
	}

	/**
	 * Joins the sprint ids with commas and no spaces, so ids 3 and 8 give "3,8"; a null or empty
	 * collection gives an empty string.
	 */
	public String formatKeys(Collection<Allocation> sprints) {
		if (sprints != null) {
			StringBuilder builder = new StringBuilder();
			for (Allocation sprint : sprints) {
				String key = sprint.getId() + "";
				if (builder.length() > 0) {
					builder.append(',');
				}
				builder.append(key);
			}
			return builder.toString();
		}
		return "";
	}

	/**
	 * Appends the items' sprints to the caller's collection and replaces this instance's cached
	 * list with them, so later findAllocation calls on this thread see only these sprints.
	 */
	public void relinkAllocations(Collection<Allocation> allocations, Collection<ScheduleItem> items) {
		Collection<Allocation> newSprints = RankSupport.getAllocationsFor(items);
		allocations.addAll(newSprints);
		this.sprints.clear();
		this.sprints.addAll(newSprints);
	}

	// Any failure while checking is treated as not permitted.
	private static boolean isPermittedForAll(Issue2 holder, Collection<Project2> projects) {
		// An empty collection yields true; the callers guard against that case, arePermitted and
		// isPermittedForFilter by throwing and checkPermissions by mapping it to false.
		boolean result = true;
		try {
			for (Project2 project : projects) {
				if (!JiraHelper2.hasPermission(0, project, holder))
					return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return result;
	}

	/**
	 * Searches only the list cached by the last relinkAllocations on this thread's instance;
	 * returns null when the id is not there.
	 */
	public Allocation findAllocation(long allocationId) {
		return SprintReflection.findSprintById(this, allocationId);
	}

	/**
	 * Adds the sprint to every given item in one validated batch; the allocation must be a
	 * SprintWrapper obtained from this class.
	 */
	public void updateAllocations(Issue2 holder, Allocation item, Collection<ScheduleItem> anchors) {
		RankSupport.addAllocation(holder, item, anchors);
	}

	public void rankBefore(Issue2 holder, ScheduleItem item, ScheduleItem anchor) {
		RankSupport.rankBefore(holder, item, anchor);
	}

	public void rankAfter(Issue2 holder, ScheduleItem item, ScheduleItem anchor) {
		RankSupport.rankAfter(holder, item, anchor);
	}

	public void rankLast(Issue2 holder, ScheduleItem task) {
		// Its sprint value is not changed.
		RankSupport.rankLast(holder, task);
	}

	/**
	 * Returns the sprints stored on the item, closed ones included; use
	 * RankSupport.getUnclosedIssues to keep only active sprints.
	 */
	public Collection<Allocation> findAllocations(ScheduleItem task) {
		return RankSupport.getIssues(task);
	}

	public Collection<Allocation> findAllocationsFor(Collection<ScheduleItem> items) {
		return RankSupport.getAllocationsFor(items);
	}

	/**
	 * Gives each thread its own manager, so the cached sprint list is never shared between
	 * threads, while the static plugin and rank service caches are.
	 */
	private static final ThreadLocal<GreenHopperManager> instances = new ThreadLocal<GreenHopperManager>();

	/**
	 * Creates the thread's manager on first use and returns the same instance for every later call
	 * on that thread.
	 */
	public static GreenHopperManager getInstance() {
		GreenHopperManager instance = instances.get();
		if (instance == null) {
			instance = new GreenHopperManager();
			instances.set(instance);
		}
		return instance;
	}
}
