/*
 * Gives this Jira add-on access to the GreenHopper plug-in, whose classes live in the plug-in's
 * own class loader, so sprints, the rank service and the project configuration are handled as
 * plain Objects and called through reflection. Sprint data comes from the sprint custom field
 * named in the plugin settings cache, and JqlQueryBuilder queries are run through IssueSearcher,
 * which feeds index hits to value collectors. SprintPermissions builds on ProjectLookup and
 * RankHelper to decide visibility. Version matchups and component associations are whole maps in a
 * ConfigStore keyed by service name and project id. Static state is shared: selectedSprints under
 * its own lock, plus two lazily cached plug-in objects that are not reset once set.
 */
package com.obvelin.jira.greenhopper;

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

import com.obvelin.jira.views.ViewDefinition;
import com.obvelin.jira.model.factory.ProjectContextFactory;
import com.obvelin.jira.model.ConfigStore;
import com.obvelin.jira.model.Assignment;
import com.obvelin.jira.model.ComponentContext;
import com.obvelin.jira.model.UserContext;
import com.obvelin.jira.model.IssueKind;
import com.obvelin.jira.model.IssueContext;
import com.obvelin.jira.model.ServiceException;
import com.obvelin.jira.service.ValueCollector;
import com.obvelin.jira.service.IssueUpdateService;
import com.obvelin.jira.issueupdate.FieldValueCollector;
import com.obvelin.jira.service.IssueUpdateServiceImpl;
import com.obvelin.jira.service.ProjectIdCollector;
import com.obvelin.jira.service.DocumentHitCollector;
import com.obvelin.jira.service.CollectorFieldSelector;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;

/**
 * Reflection based access to the GreenHopper plug-in.
 */
public class GreenHopperHelper {
	/**
	 * Plug-in key passed to the PluginAccessor, both to check that the plug-in is enabled and to
	 * reach its class loader.
	 */
	private static final String PLUGIN_KEY = "com.pyxis.greenhopper.jira";
	/**
	 * Fully qualified name of the plug-in's main class. It is loaded through the plug-in's class
	 * loader so that the OSGi component of that type can be fetched.
	 */
	private static final String GREENHOPPER_CLASS_NAME = "com.pyxis.greenhopper.GreenHopper";
	
	/**
	 * Filled lazily by getGreenHopperInstance. It stays null while the plug-in is absent or
	 * loading fails, so each later call tries the lookup again until one succeeds.
	 */
	private static Object greenHopperInstance = null;
    /**
     * Key in the project configuration map whose value is a Map<Long, Long> from a version id to
     * the id of its matching version.
     */
    private static final String VERSION_MATCHUP_KEY = "VERSION_MATCHUP";
    /**
     * Key in the project configuration map whose value maps a component id to the id of its
     * associated component.
     */
    private static final String COMPONENT_ASSOCIATIONS_KEY = "COMPONENT_ASSOCIATIONS";
    /**
     * Key in the GH_CONFIGURATION map whose value getNonWorkingDays returns as a string.
     */
    private static final String NWDAYS_KEY = "GH_NWDAYS";
    /**
     * Service name passed with a project id to JiraHelper2.getConfigStore for every configuration
     * read and write in this class.
     */
    private static final String SERVICE_NAME = "GreenHopper";
    /**
     * Map key of the per-project configuration. It is prefixed by getConfigPrefix, which adds
     * nothing, so the key is used as written.
     */
    private static final String CONFIGURATION_KEY = "CONFIGURATION";
    /**
     * Map key of the configuration read by getNonWorkingDays. It is always looked up in the store
     * of the default project id 1.
     */
    private static final String GH_CONFIGURATION_KEY = "GH_CONFIGURATION";
    
    /**
     * Sprints last gathered by selectSprints. Both the write in selectSprints and the read in
     * findSprintById synchronize on this list, so a reader never sees it half replaced.
     */
    private static List<Object> selectedSprints = new ArrayList<Object>();
	
	/**
	 * Unchecked exception used for reflection, search and validation failures in this class, so
	 * callers need no throws clause.
	 */
	public static class GreenHopperException extends RuntimeException {
		private static final long serialVersionUID = -4878114332095766869L;

		public GreenHopperException() {
			super();
		}

		public GreenHopperException(String message) {
			super(message);
		}

		public GreenHopperException(String message, Throwable cause) {
			super(message, cause);
		}

		public GreenHopperException(Throwable cause) {
			super(cause);
		}
	}
	
    /**
     * Reads properties of plug-in sprint objects, which this code only sees as Object, by calling
     * their getters by name.
     */
    public static class SprintReflection {
        private static final String SPRINT_CLASS_NAME = "com.atlassian.greenhopper.service.sprint.Sprint";

        /**
         * Scans selectedSprints in order. When several entries share the id, the last one wins.
         * Null comes back when nothing matches or nothing has been selected yet.
         */
        public static Object findSprintById(long sprintId) {
            Object sprint = null;
            Object tempSprint = null;
            synchronized (selectedSprints) {
            for (Iterator<Object> it = selectedSprints.iterator(); it.hasNext();) {
                tempSprint = it.next();
                // The primitive sprintId is boxed to Long, so Long.equals compares values.
                // Comparing two boxed values with == would compare references instead.
                if (getSprintId(tempSprint).equals(sprintId))
                    sprint = tempSprint;

            }
            }

            return sprint;
        }

        /**
         * Calls a public no-argument method by name on the object's runtime class. A null result
         * yields defaultReturnValue, which is not type-checked. A non-null result must be an
         * instance of returnType. Every failure ends as GreenHopperException, and that includes
         * the wrong-type exception thrown inside the try: it is caught below and wrapped again, so
         * its message becomes the cause.
         */
        public static Object invokeGetter(Object sprintInstance, String methodName, Class<?> returnType, Object defaultReturnValue) {
            try {
                // getMethod only finds public methods, inherited ones included. A getter that is
                // not public makes it throw NoSuchMethodException.
                Method method = sprintInstance.getClass().getMethod(methodName);                  
                Object result = method.invoke(sprintInstance);
                if (result == null) {
                    return defaultReturnValue;
                }
                // isInstance accepts subclasses, which is why getSprintState can pass Enum.class
                // and still accept any concrete enum type.
                if (!returnType.isInstance(result)) {
                    throw new GreenHopperException("Return wrong type: " 
                            + result.getClass().getName() + ", expected type is " + returnType.getName());
                }
                return result;
            } catch (Exception e) {
                throw new GreenHopperException(e);
            }
        }
        
        public static Long getSprintId(Object sprintInstance) {
            return (Long) invokeGetter(sprintInstance, "getId", Long.class, null);
        }

        public static String getSprintName(Object sprintInstance) {
            return (String) invokeGetter(sprintInstance, "getName", String.class, null);
        }

        /**
         * The default of true means a sprint whose isClosed returns null counts as closed, so
         * getOpenSprintsOfIssue leaves it out.
         */
        public static boolean isSprintClosed(Object sprintInstance) {
            return (Boolean) invokeGetter(sprintInstance, "isClosed", Boolean.class, true);
        }

        public static Date getStartDate(Object sprintInstance) {
            // The getter returns a Joda DateTime. It is converted to java.util.Date, and a missing
            // start date stays null.
            DateTime dateTime = (DateTime) invokeGetter(sprintInstance, "getStartDate", DateTime.class, null);
            return (dateTime != null) ? dateTime.toDate() : null;
        }

        public static Date getEndDate(Object sprintInstance) {
            DateTime dateTime = (DateTime) invokeGetter(sprintInstance, "getEndDate", DateTime.class, null);
            return (dateTime != null) ? dateTime.toDate() : null;
        }

        public static Date getCompleteDate(Object sprintInstance) {
            // The same conversion as the start and end dates. Null is returned when the sprint has
            // no completion date.
            DateTime dateTime = (DateTime) invokeGetter(sprintInstance, "getCompleteDate", DateTime.class, null);
            return (dateTime != null) ? dateTime.toDate() : null;
        }

        /**
         * Returns the name of the state enum constant, or an empty string when the state is null,
         * not an enum, or the call fails. The result is therefore never null.
         */
        public static String getSprintState(Object sprintInstance) {
            try {
                Object result = invokeGetter(sprintInstance, "getState", Enum.class, null);
                return (result instanceof Enum<?>) ? ((Enum<?>)result).name() : "";
            } catch (GreenHopperException e) {
                // Unlike the other getters, failures here are printed and swallowed, so one
                // unreadable state does not stop toJson from serialising the remaining sprints.
                e.printStackTrace();
                return "";
            }
        }
    }
	
	/**
	 * Holds the plug-in's rank service as a plain Object. Each rank call passes the rank custom
	 * field id from the settings cache as its second argument and checks the returned result with
	 * isResultValid.
	 */
	public static class RankServiceWrapper {
		private Object service;
		
		public RankServiceWrapper(Object service) {
			this.service = service;
		}
		
		/**
		 * Calls isValid() reflectively on a result object. A lookup or invocation failure lands in
		 * the catch, and like a non-Boolean return it yields false, which the rank methods turn
		 * into an exception.
		 */
		private static boolean isResultValid(Object result) {
			try {
				Method method = result.getClass().getMethod("isValid");
				if (method == null)
					return false;
				
				Object ret = method.invoke(result);
				
				if (!(ret instanceof Boolean))
					return false;
				
				return (Boolean) ret;
			}
			catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * Reads getValue() from a service result reflectively. Any failure is printed and gives
		 * null.
		 */
		private static Object invokeGetValue(Object result) {
			try {
				Method method = result.getClass().getMethod("getValue");
				if (method == null)
					return null;
				
				return method.invoke(result);
			}
			catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		public void rankBefore(User user, Issue inIssue, Issue beforeIssue) {
			try {
				// The method is matched by its exact parameter types, and the second one is the
				// primitive long, so the service must declare rankBefore(User, long, Issue, Issue)
				// exactly.
				Method method = service.getClass().getMethod("rankBefore", new Class[] { User.class, long.class, Issue.class, Issue.class });
				if (method == null)
					return;

				// The long rank field id is boxed into the varargs array, and Method.invoke
				// unboxes it again for the primitive parameter.
				Object result = method.invoke(service, user, PluginContext.getInstance().getSettingsCache().getRankFieldId(), inIssue, beforeIssue);
				if (!isResultValid(result))
					throw new GreenHopperException("Error in call rankBefore for " + inIssue.getKey() + " before " + beforeIssue.getKey());
			}
			catch(Exception e) {
				// A GreenHopperException from the invalid-result branch is rethrown unchanged so
				// its message is kept. Anything else, such as an InvocationTargetException, is
				// wrapped.
				throw (e instanceof GreenHopperException) ? (GreenHopperException) e : new GreenHopperException(e);
			}
		}

		public void rankAfter(User user, Issue inIssue, Issue afterIssue) {
			try {
				// Same lookup and validity check as rankBefore, but calls the service's rankAfter
				// with the target issue.
				Method method = service.getClass().getMethod("rankAfter", new Class[] { User.class, long.class, Issue.class, Issue.class });
				if (method == null)
					return;

				Object result = method.invoke(service, user, PluginContext.getInstance().getSettingsCache().getRankFieldId(), inIssue, afterIssue);
				if (!isResultValid(result))
					throw new GreenHopperException("Error in call rankAfter for " + inIssue.getKey() + " before " + afterIssue.getKey());
			}
			catch(Exception e) {
				throw (e instanceof GreenHopperException) ? (GreenHopperException) e : new GreenHopperException(e);
			}
		}
		
		public void rankFirst(User user, Issue issue) {
			try {
				// This signature has one Issue parameter, (User, long, Issue), so it differs from
				// the two-issue rank methods.
				Method method = service.getClass().getMethod("rankFirst", new Class[] { User.class, long.class, Issue.class });
				if (method == null)
					return;

				Object result = method.invoke(service, user, PluginContext.getInstance().getSettingsCache().getRankFieldId(), issue);
				if (!isResultValid(result))
					throw new GreenHopperException("Error in call rankFirst for " + issue.getKey());
			}
			catch(Exception e) {
				throw (e instanceof GreenHopperException) ? (GreenHopperException) e : new GreenHopperException(e);
			}
		}
		
		public void rankLast(User user, Issue issue) {
			try {
				// Same pattern as rankFirst. Both a result that fails isValid and any reflective
				// failure surface as GreenHopperException.
				Method method = service.getClass().getMethod("rankLast", new Class[] { User.class, long.class, Issue.class });
				if (method == null)
					return;

				Object result = method.invoke(service, user, PluginContext.getInstance().getSettingsCache().getRankFieldId(), issue);
				if (!isResultValid(result))
					throw new GreenHopperException("Error in call rankLast for " + issue.getKey());
			}
			catch(Exception e) {
				throw (e instanceof GreenHopperException) ? (GreenHopperException) e : new GreenHopperException(e);
			}
		}
	}
	
	/**
	 * Groups rank calls through the cached service with JQL searches and bulk updates on the
	 * sprint custom field.
	 */
	public static class RankHelper {
		private static final String RANK_SERVICE_CLASS_NAME = "com.atlassian.greenhopper.api.rank.RankService";
		/**
		 * Set once the OSGi lookup finds a service, and reused by every later call.
		 */
		private static RankServiceWrapper cachedRankService;
		
		/**
		 * Checks the plug-in's enabled state first, so a disabled plug-in gives false without a
		 * class-loading attempt. Otherwise it reports whether getRankService finds a service.
		 */
		public static boolean isRankServiceAvailable() {
			PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
			if (pluginAccessor.isPluginEnabled(PLUGIN_KEY) == false)
				return false;
			
			return getRankService() != null ? true : false;
		}
		
		/**
		 * Returns the cached wrapper when there is one. Otherwise it loads the service interface
		 * through the plug-in's class loader and asks the OSGi registry for an implementation. It
		 * gives null when the plug-in or service is absent or loading fails, and the lookup is
		 * tried again on the next call.
		 */
		public static RankServiceWrapper getRankService() {
			
			if (cachedRankService != null)
				return cachedRankService;
			
			try {
				PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();
				
				Plugin plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
				
				if (plugin != null) {
					// The interface is loaded through the GreenHopper plug-in's own class loader,
					// because the class belongs to that plug-in.
					Class<?> clazz = plugin.getClassLoader().loadClass(RANK_SERVICE_CLASS_NAME);
					
					Object service = ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
					if (service == null)
						return null;
					
					cachedRankService = new RankServiceWrapper(service);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			return cachedRankService;
		}

        /**
         * Builds the JQL clause "sprint field = value", using the CustomField's toString() as the
         * field name, and orders by issue key ascending. The query string is handed to
         * IssueSearchService.search together with the result limit.
         */
        public static Collection<IssueContext> findIssuesByFieldValue(UserContext userContext, String value, int limit) throws ServiceException {
            CustomField cfSprintField = PluginContext.getInstance().getSettingsCache().getSprintField();

            Clause searchClause = JqlQueryBuilder.newClauseBuilder().field(cfSprintField.toString()).eq(value).buildClause();

            JqlQueryBuilder jqb = JqlQueryBuilder.newBuilder();

            jqb.where().addClause(searchClause);

            jqb.orderBy().issueKey(SortOrder.ASC);

            return IssueSearchService.search(userContext, jqb.buildQuery().toString(), limit);

        }

        public static long countIssuesForSprint(UserContext userContext, Object sprint) throws ServiceException {
            // Converts the sprint to its id reflectively. A sprint whose getId returns null fails
            // on the unboxing to long.
            return countIssuesForSprintId(userContext, SprintReflection.getSprintId(sprint));
        }

        /**
         * Counts issues whose sprint field equals the id. searchCount runs as the context's User,
         * and canViewSprint relies on this count to decide whether the user sees the sprint. Any
         * failure is wrapped in ServiceException.
         */
        public static long countIssuesForSprintId(UserContext userContext, long sprintId) throws ServiceException {
            CustomField cfSprintField = PluginContext.getInstance().getSettingsCache().getSprintField();         
            Clause searchClause = JqlQueryBuilder.newClauseBuilder().field(cfSprintField.toString()).eq(sprintId).buildClause();
            JqlQueryBuilder jqb = JqlQueryBuilder.newBuilder();
            
            jqb.where().addClause(searchClause);

            jqb.orderBy().issueKey(SortOrder.ASC);

            try {
                return JiraHelper2.getSearchProvider().searchCount(jqb.buildQuery(), (User) userContext.getAdapter(User.class));
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        }

        /**
         * Appends the sprint to each issue's current sprint list and submits the whole list as the
         * new field value. updateIssueSprints validates every issue before updating any of them.
         */
        public static void addSprintToIssues(UserContext userContext, final Object sprint, Set<IssueContext> issues) {
            updateIssueSprints(userContext, issues, new Function<Pair<IssueContext, CustomField>, IssueInputParametersImpl>() {

                public IssueInputParametersImpl get(Pair<IssueContext, CustomField> issueFieldPair) {
                    List<Object> currentSprints = getIssueSprintList(issueFieldPair.first(), issueFieldPair.second());

                    currentSprints.add(sprint);

                    // IssueInputParameters carry only strings, so the sprint objects are first
                    // converted to the field's string values.
                    String[] customFieldValues = toCustomFieldValues(issueFieldPair.second(), currentSprints);

                    IssueInputParametersImpl issueInputParameters = new IssueInputParametersImpl();

                    issueInputParameters.addCustomFieldValue(issueFieldPair.second().getIdAsLong(), customFieldValues);
                    return issueInputParameters;
                }

            });
        }

        /**
         * List.remove(Object) drops only the first element equal to the sprint, which relies on
         * the sprint objects' equals. When the sprint is absent, the issue is still submitted with
         * its unchanged list.
         */
        public static void removeSprintFromIssues(UserContext userContext, final Object sprint, Set<IssueContext> issues) {
            updateIssueSprints(userContext, issues, new Function<Pair<IssueContext, CustomField>, IssueInputParametersImpl>() {

                public IssueInputParametersImpl get(Pair<IssueContext, CustomField> issueFieldPair) {
                    List<Object> currentSprints = getIssueSprintList(issueFieldPair.first(), issueFieldPair.second());

                    currentSprints.remove(sprint);

                    String[] customFieldValues = toCustomFieldValues(issueFieldPair.second(), currentSprints);

                    IssueInputParametersImpl issueInputParameters = new IssueInputParametersImpl();

                    issueInputParameters.addCustomFieldValue(issueFieldPair.second().getIdAsLong(), customFieldValues);
                    return issueInputParameters;
                }

            });
        }

        /**
         * Reads the sprint field value and casts it to a collection unchecked. An empty list comes
         * back when the field is not configured or the issue has no value.
         */
        public static Collection<Object> getSprintsOfIssue(UserContext userContext, IssueContext issue) {

            CustomField sprintField = PluginContext.getInstance().getSettingsCache().getSprintField();

            if (sprintField != null) {
                Collection<Object> sprintList = (Collection<Object>) issue.getCustomFieldValue(sprintField);
                return (sprintList != null) ? sprintList : Collections.emptyList();
            } else {
                return Collections.EMPTY_LIST;
            }

        }

        /**
         * A HashSet merges sprints shared by several issues, relying on the sprint objects' equals
         * and hashCode. Order is not kept. For example, issues in sprints {A, B} and {B} give {A,
         * B}.
         */
        public static Collection<Object> getSprintsOfIssues(UserContext userContext, Collection<IssueContext> issues) {
            Collection<Object> sprintList = new HashSet<Object>();
            for (IssueContext issue : issues) {
                for (Object sprint : getSprintsOfIssue(userContext, issue)) {
                    sprintList.add(sprint);
                }
            }

            return sprintList;
        }

        /**
         * Keeps only sprints whose isClosed is false. A null isClosed counts as closed through the
         * SprintReflection default.
         */
        public static Collection<Object> getOpenSprintsOfIssue(UserContext userContext, IssueContext issue) {
            Collection<Object> sprints = getSprintsOfIssue(userContext, issue);
            Collection<Object> openSprints = new ArrayList<Object>();
            for (Object sprint : sprints) {
                if (!SprintReflection.isSprintClosed(sprint)) {
                    openSprints.add(sprint);
                }
            }

            return openSprints;
        }

        /**
         * Updates in two phases. The mapper builds input parameters per issue, all issues are
         * validated, and nothing is written if any validation fails. Errors from the update phase
         * are collected and thrown only after every update was tried, so some issues may already
         * be changed when that exception is raised.
         */
        private static void updateIssueSprints(UserContext userContext, Set<IssueContext> issues, Function<Pair<IssueContext, CustomField>, IssueInputParametersImpl> mapper) {
            ErrorCollection errors = new SimpleErrorCollection();

            IssueUpdateService iuService = new IssueUpdateServiceImpl();
            CustomField cfSprintField = PluginContext.getInstance().getSettingsCache().getSprintField();

            List<IssueService.UpdateValidationResult> validationResults = new ArrayList<IssueService.UpdateValidationResult>();

            // First loop for validation
            for (IssueContext issue : issues) {

                // The mapper receives the issue and the sprint field as a pair and returns the
                // parameters to submit for that issue.
                IssueInputParametersImpl issueInputParameters = mapper.get(Pair.of(issue, cfSprintField));

                IssueService.UpdateValidationResult validationResult = iuService.validateUpdate(userContext, issue.getId(), issueInputParameters);
                validationResults.add(validationResult);
                if (!validationResult.isValid()) {
                    errors.addErrorCollection(validationResult.getErrorCollection());
                }
            }

            if (errors.hasAnyErrors()) {
                // The messages of all failing issues are merged into a single exception, and no
                // update has run at this point.
                throw new GreenHopperException(errors.toString());
            }

            // Then execute the update
            for (IssueService.UpdateValidationResult validationResult : validationResults) {
                // Each update uses the validation result from the first loop, which carries the
                // validated issue and its parameters.
                IssueService.IssueResult result = iuService.update(userContext, validationResult);
                if (!result.isValid()) {
                    errors.addErrorCollection(result.getErrorCollection());
                }
            }

            if (errors.hasAnyErrors()) {
                throw new GreenHopperException(errors.toString());
            }
        }

        /**
         * Copies the field value into a new mutable list so the caller's add or remove does not
         * touch the collection held by the issue. A null value gives an empty list.
         */
        private static List<Object> getIssueSprintList(IssueContext issue, CustomField cfSprintField) {
            Collection<Object> sprintList = (Collection<Object>)issue.getCustomFieldValue(cfSprintField);

            List<Object> sl = new ArrayList<Object>();

            if (sprintList != null) {
                sl.addAll(sprintList);
            }
            return sl;
        }

        /**
         * Wraps the sprints as the field's parameters under the null key, converts the held
         * objects to their string form and returns those strings as an array.
         */
        private static String[] toCustomFieldValues(CustomField cf, List<Object> sprintList) {
            CustomFieldParamsImpl params = new CustomFieldParamsImpl(cf, sprintList);

            params.transformObjectsToStrings();
            List<String> valList = new ArrayList<String>(params.getValuesForNullKey());
            return (valList.toArray(new String[0]));
        }
		
		public static void rankIssueLast(UserContext userContext, IssueContext issue) {
			// Unwraps the contexts into Jira objects through getAdapter. getRankService returns
			// null when no service is found, so callers should check isRankServiceAvailable first.
			User user = (User) userContext.getAdapter(User.class);
			Issue inIssue = (Issue) issue.getAdapter(Issue.class);
			getRankService().rankLast(user, inIssue);
		}

		public static void rankIssueBefore(UserContext userContext, IssueContext issue, IssueContext beforeIssue) {
			// Same unwrapping as rankIssueLast. It moves the issue directly before beforeIssue in
			// the rank order.
			User user = (User) userContext.getAdapter(User.class);
			Issue inIssue = (Issue) issue.getAdapter(Issue.class);
			Issue before = (Issue) beforeIssue.getAdapter(Issue.class);
			getRankService().rankBefore(user, inIssue, before);
		}

		public static void rankIssueAfter(UserContext userContext, IssueContext issue, IssueContext afterIssue) {
			// Same unwrapping as rankIssueLast, and it delegates to rankAfter with afterIssue as
			// the anchor.
			User user = (User) userContext.getAdapter(User.class);
			Issue inIssue = (Issue) issue.getAdapter(Issue.class);
			Issue after = (Issue) afterIssue.getAdapter(Issue.class);
			getRankService().rankAfter(user, inIssue, after);
		}
	}
	
	/**
	 * Finds which projects have issues in given sprints by running JQL on the sprint field and
	 * collecting project ids from the index hits.
	 */
	public static class ProjectLookup {
		/**
		 * Starts a clause on the sprint field by its numeric id. defaultAnd makes any further
		 * conditions join with AND.
		 */
		private static ConditionBuilder newSprintConditionBuilder() {
			CustomField cfSprintField = PluginContext.getInstance().getSettingsCache().getSprintField();

			return JqlQueryBuilder.newClauseBuilder()
					.defaultAnd().customField(cfSprintField.getIdAsLong());
		}
		
		public static Set<IssueKind> findProjects(UserContext userContext, final Object sprint) {
			return findProjects(userContext, sprint, false);
		}

		public static Set<IssueKind> findProjectsWithIssues(UserContext userContext, final Object sprint) {
			return findProjects(userContext, sprint, true);
		}
		
		/**
		 * The query has its ordering cleared and is always run with security overridden, so every
		 * matching issue counts whatever the user's rights. Project ids arrive as strings. Each
		 * one is parsed and resolved, and an unparsable id or unknown project aborts with
		 * GreenHopperException. The Set keeps each project once.
		 */
		private static Set<IssueKind> findProjects(UserContext userContext, final Object sprint, boolean sorted) {
			Query query = JqlQueryBuilder.newBuilder()
					.where().defaultAnd().addClause(buildSprintClause(sprint))
					.endWhere().orderBy().clear().endOrderBy().buildQuery();

			ProjectIdCollector collector = new ProjectIdCollector(); 
			
			// Because security is overridden, the set also holds projects the user cannot see,
			// which canViewProjectsOf needs so it can refuse them.
			ErrorCollection errorCollection = IssueSearcher.searchIssuesOverrideSecurity(userContext, query, collector);
			
			if (errorCollection.hasAnyErrors()) {
				throw new GreenHopperException(errorCollection.toString());
			}
			
			Set<IssueKind> returnList = new HashSet<IssueKind>();
			Long projectId = null;
			
			for (String strProjectId : collector.getCollectedValues()) {
				try {
				    projectId = Long.parseLong(strProjectId);
				} catch(NumberFormatException e) {
					throw new GreenHopperException("Unable to parse project id: " + strProjectId);
				}
				
				IssueKind project = JiraHelper2.getProjectById(projectId);
				if (project == null) {
					throw new GreenHopperException("Could not locate project with id: " + projectId);
				}
				
				returnList.add(project);
			}
			
			return returnList;
		}

		/**
		 * Map of sprint ids -> set of projects.
		 */
		public static Map<String, Set<IssueKind>> findProjectsForSprints(UserContext userContext, List<Object> sprints) {
			return queryProjectsForSprints(userContext, sprints, false);
		}

		/**
		 * Map of sprint ids -> set of projects.
		 */
		public static Map<String, Set<IssueKind>> findProjectsForSprintsWithIssues(UserContext userContext, List<Object> sprints) {
			return queryProjectsForSprints(userContext, sprints, true);
		}

		/**
		 * One query covers all sprints. When sorted is true the search overrides security;
		 * otherwise it runs as the user through the unsorted path. getIssuesByValue is used as
		 * sprint id to the set of project id strings, which toProjectMap resolves.
		 */
		private static Map<String, Set<IssueKind>> queryProjectsForSprints(UserContext userContext, List<Object> sprints, boolean sorted) {
			Query query = JqlQueryBuilder.newBuilder()
					.where().addClause(buildSprintsClause(sprints))
					.endWhere().orderBy().clear().buildQuery();

			// The collector reads the sprint field, so the hits are grouped by that field's
			// values.
			FieldValueCollector collector = new FieldValueCollector(PluginContext.getInstance().getSettingsCache().getSprintField().getId());

			ErrorCollection errorCollection;
			
			if (sorted) {
				errorCollection = IssueSearcher.searchIssuesOverrideSecurity(userContext, query, collector);
			}
			else {
				errorCollection = IssueSearcher.searchIssuesUnsorted(
					userContext, query, collector);
			}
			
			if (errorCollection.hasAnyErrors()) {
				throw new GreenHopperException(errorCollection.toString());
			}
			
			return toProjectMap(collector.getIssuesByValue());
		}
		
		public static Clause buildSprintClause(final Object sprint) {
			// Produces "sprint field = id" for a single sprint, with the id read reflectively.
			return newSprintConditionBuilder().eq(SprintReflection.getSprintId(sprint)).buildClause();
		}
		
		/**
		 * Sprint ids are gathered into a set, so duplicate sprints add one id each, and the set
		 * becomes an IN clause. For example, sprints with ids 4, 4 and 9 give IN (4, 9).
		 */
		public static Clause buildSprintsClause(Collection<Object> sprints) {
			Set<Long> sprintIdsLong = new HashSet<Long>();

			for (Object sprint : sprints) {
				sprintIdsLong.add(SprintReflection.getSprintId(sprint));
			}
			
			return newSprintConditionBuilder().in(
					sprintIdsLong.toArray(new Long[sprintIdsLong.size()])).buildClause();
		}

		/**
		 * Every sprint key gets an entry, even when none of its project ids resolve, so an empty
		 * set can come back. Unparsable ids are skipped here instead of raising an error.
		 * localCache saves lookups across sprints: for {"10": {"100","101"}, "11": {"100"}},
		 * project 100 is resolved for sprint 10 and reused for sprint 11.
		 */
		private static Map<String, Set<IssueKind>> toProjectMap(Map<String, Set<String>> map) {
			Map<String, IssueKind> localCache = new HashMap<String, IssueKind>();
			Map<String, Set<IssueKind>> returnMap = new HashMap<String, Set<IssueKind>>();
			
			// Loop over all sprints.
			for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
				String sprintId = entry.getKey();
				
				Set<IssueKind> projectSet = new HashSet<IssueKind>(); 
				returnMap.put(sprintId, projectSet);
				
				// Loop over all project ids for current sprint.
				for (String value : entry.getValue()) {
					IssueKind project = localCache.get(value);
					
					if (project == null) {
						Long projectId = null;
						
						try {
						    projectId = Long.parseLong(value);
						}
						catch(NumberFormatException e) {
							continue;
						}
						
					    project = JiraHelper2.getProjectById(projectId);
					    localCache.put(value, project);
					}
					
					if (project != null) {
						projectSet.add(project);
					}
				}
			}
			
			return returnMap;
		}
	}
	
    /**
     * Visibility checks for sprints and issues. Admin users pass every check without a search.
     */
    public static class SprintPermissions {
    	/**
    	 * Returns true when the user can see the given sprint (= the sprint must have at
    	 * least one issue the user can see).
    	 * 
    	 * @param userContext The user context.
    	 * @param sprint The sprint.
    	 * @return True if the sprint must be visible, else false.
    	 */
    	public boolean canViewSprint(UserContext userContext, final Object sprint) {
    		// Admins see every sprint without the count search.
    		if (userContext.isAdmin()) {
    			return true;
    		}
    		
    		// A failed count is printed and treated as not visible, so errors fall through to
    		// false.
    		try {
	    		if (RankHelper.countIssuesForSprint(userContext, sprint) > 0) {
	    			return true;
	    		}
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    		
    		return false;
    	}
    	
    	/**
    	 * Returns true when the user can see all issues in the supplied list.
    	 * 
    	 * @param userContext The user context.
    	 * @param issues The set of issues.
    	 * @return True if all projects are visible for the supplied set of issues, else false.
    	 */
    	public boolean canViewIssues(UserContext userContext, Set<Issue> issues) {
    		// An empty set is rejected with an exception instead of giving true or false.
    		if (issues.isEmpty()) {
    			throw new GreenHopperException("No issues");
    		}
    		
    		if (userContext.isAdmin()) {
    			return true;
    		}
            
    		// Each issue's project is mapped to an IssueKind. The set deduplicates them, so
    		// permission is checked once per project.
    		ProjectContextFactory projectContextFactory = ProjectContextFactory.getInstance();
            Set<IssueKind> projects = new HashSet<IssueKind>();
    		
    		for (Issue issue : issues) {
    			projects.add(projectContextFactory.getIssueKind(issue.getProjectObject()));
    		}
    		
            return hasPermissionForAll(userContext, projects);
    	}
    	
    	/**
    	 * Returns true if the user can see all projects that live in the given sprint.
    	 */
    	public boolean canViewProjectsOf(UserContext userContext, final Object sprint) {
    		if (userContext.isAdmin()) {
    			return true;
    		}
    		
    		// This lookup overrides security, so projects the user cannot see are still listed and
    		// then fail hasPermissionForAll. A sprint without issues raises an exception.
    		Set<IssueKind> projects = ProjectLookup.findProjectsWithIssues(userContext, sprint);
    		if (projects.isEmpty()) {
    			throw new GreenHopperException("No issues");
    		}
    		
    		return hasPermissionForAll(userContext, projects);
    	}
    	
    	/**
    	 * Checks for each sprint whether the user can see all of its projects.
    	 * 
    	 * @param userContext The user context.
    	 * @return Map of sprint -> is visible.
    	 */
    	public Map<Object, Boolean> canViewSprints(UserContext userContext, List<Object> sprints) {
    		// Admins get true for every sprint, which skips the project search.
    		Map<Object, Boolean> returnList = new HashMap<Object, Boolean>();
    		
            if (userContext.isAdmin()) {
            	for (Object sprint : sprints) {
            		returnList.put(sprint, true);
            	}
            	
            	return returnList;
            }
            
    		// One search covers all sprints. The map is keyed by the id's string form, so sprint
    		// id 42 is looked up as "42".
    		Map<String, Set<IssueKind>> sprintsWithProjects = 
    			ProjectLookup.findProjectsForSprintsWithIssues(userContext, sprints);
    		Set<IssueKind> projects;
    		
    		for (Object sprint : sprints) {
    			projects = sprintsWithProjects.get("" + SprintReflection.getSprintId(sprint));
    			// A sprint missing from the map or mapped to no projects is reported as not
    			// visible instead of reaching hasPermissionForAll, which would return true for an
    			// empty set.
    			if (projects == null || projects.isEmpty()) {
    				returnList.put(sprint, false);
    			}
    			else {
    				returnList.put(sprint, hasPermissionForAll(userContext, projects));
    			}
    		}
    		
    		return returnList;
    	}
    }
	
	/**
	 * Runs Jira issue searches with a value collector.
	 */
	public static class IssueSearcher {
		/**
		 * Runs a plain search as the user and forwards every hit to the collector.
		 */
		public static <T extends ValueCollector> ErrorCollection searchIssues(
				UserContext userContext, Query query, T collector) {
			return executeSearch(userContext, query, collector, null, false, false, null);
		}

		public static <T extends ValueCollector> ErrorCollection searchIssuesUnsorted(
				UserContext userContext, Query query, T collector) {
			// Takes the same path as searchIssues: no pager, no sorting and no security override.
			return executeSearch(userContext, query, collector, null, false, false, null);
		}
		
		public static <T extends ValueCollector> ErrorCollection searchIssuesWithQuery(
				UserContext userContext, Query query, T collector, org.apache.lucene.search.Query andQuery) {
			// Adds a raw Lucene query to the plain search path. executeSearch accepts it only
			// without pager, sorting or security override.
			return executeSearch(userContext, query, collector, null, false, false, andQuery);
		}

		public static <T extends ValueCollector> ErrorCollection searchIssuesPaged(
				UserContext userContext, Query query, T collector, PagerFilter<?> pager) {
			// Paged search. It is marked as sorted because executeSearch rejects a pager on an
			// unsorted search.
			return executeSearch(userContext, query, collector, pager, false, true, null);
		}
		
		public static <T extends ValueCollector> ErrorCollection searchIssuesOverrideSecurity(
				UserContext userContext, Query query, T collector) {
			// Searches without the user's permission filter, so hits include issues the user
			// cannot see.
			return executeSearch(userContext, query, collector, null, true, false, null);
		}
		
		public static <T extends ValueCollector> ErrorCollection searchIssuesSorted(
		        UserContext userContext, Query query, T collector) {
			// Sorted search with no result limit, using PagerFilter.getUnlimitedFilter.
			return executeSearch(userContext, query, collector, null, false, true, null);
		}
		
		/**
		 * Executes the search and feeds the hits to the collector.
		 */
		private static <T extends ValueCollector> ErrorCollection executeSearch(UserContext userContext,
				Query query, T collector, PagerFilter<?> pager,
				boolean overrideSecurity, boolean sorted, org.apache.lucene.search.Query andQuery)
		{
			// A pager is only honoured through searchAndSort, so using a pager requires sorted to
			// be true.
			if (!sorted && pager != null) {
				throw new IllegalStateException("Why would you use a pager without sorting?");
			}
			
			// Only the plain search call accepts the extra Lucene query, so it cannot be combined
			// with the other modes.
			if (andQuery != null && (overrideSecurity || pager != null || sorted)) {
				throw new IllegalStateException("andQuery not supported with pager, sorting or overrideSecurity.");
			}
			
			long start = 0;
			final ErrorCollection errors = new SimpleErrorCollection();
			// Hits are read from the issue index searcher. The field selector makes
			// DocumentHitCollector load only the fields the collector names before handing them
			// on.
			IndexSearcher searcher = ComponentAccessor.getIssueIndexManager().getIssueSearcher();
			CollectorFieldSelector fieldSelector = new CollectorFieldSelector(collector.getFieldNames());
			DocumentHitCollector hitCollector = new DocumentHitCollector(searcher, fieldSelector, collector);
			SearchProvider searchProvider = JiraHelper2.getSearchProvider();

			try	{
			    final User logInUser = (User) userContext.getAdapter(User.class);
			    
				start = System.currentTimeMillis();
			    
			    // Dispatch order matters. overrideSecurity wins over pager and sorted. A pager
			    // gives its own result window. sorted alone uses an unlimited filter. Otherwise
			    // the plain search ANDs in the optional Lucene query.
			    if (overrideSecurity) {
			    	searchProvider.searchOverrideSecurity(query, logInUser, hitCollector);
			    }
			    else if (pager != null) {
			    	searchProvider.searchAndSort(query, logInUser, hitCollector, pager);
			    }
			    else if (sorted) {
			    	searchProvider.searchAndSort(query, logInUser, hitCollector, PagerFilter.getUnlimitedFilter());
			    }
			    else {
			    	searchProvider.search(query, logInUser, hitCollector, andQuery);
			    }
			}
			catch(Exception e) {
				// Any search failure, checked exceptions included, is rethrown as
				// GreenHopperException.
				throw new GreenHopperException(e);
			}
			
			return errors;
		}
	}
	
	/**
	 * Returns false when the GreenHopper plug-in is not installed.
	 * 
	 * @return True if GreenHopper is installed and enabled.
	 */
	public static boolean isGreenHopperEnabled() {
		// A plug-in that is installed but in any state other than ENABLED gives false, as does a
		// missing plug-in.
		Plugin plugin = ((PluginAccessor)
				ComponentAccessor.getComponentOfType(PluginAccessor.class))
				.getPlugin("com.pyxis.greenhopper.jira");
		
		if (plugin != null) {
			return plugin.getPluginState().equals(PluginState.ENABLED);
		}
		
		return false;
	}

	/**
	 * Reads the version start date from the GreenHopper project configuration,
	 * using reflection method: <i>public Date getVersionStartDate(Version v)</i>.
	 * 
	 * @param parentIssue An issue or project context.
	 * @param version The version.
	 * @return The start date of the version in GH.
	 */
	public static Date getVersionStartDate(IssueKind parentIssue, Assignment version) {
        try {
        	// Reads the configuration object and calls getVersionStartDate(Version) on it.
        	// Anything that is not a Date, or a Date whose millisecond time is 0 or negative (at
        	// or before 1970-01-01 UTC), counts as no date. Failures are printed and return null.
        	Object config = getProjectConfigurationObject(parentIssue);
        	
        	if (config == null) {
        		return null;
        	} 
        	
        	// getDeclaredMethod finds public and non-public methods, but only those declared on
        	// the runtime class itself, not inherited ones.
        	Method method = config.getClass().getDeclaredMethod("getVersionStartDate", Version.class);
        	Version ver = (Version) version.getAdapter(Version.class);
        	Object value = method.invoke(config, ver);
        	
        	if (!(value instanceof java.util.Date)) {
	    		return null;
	    	}
	    	
	    	Date gotDate = (Date)value;
	    	
            return gotDate.getTime() > 0 ? gotDate : null;
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        
        return null;
	}

    /**
     * Does nothing when no configuration object is available. Unlike the getter, a reflective
     * failure is thrown as GreenHopperException.
     */
    public static void setVersionStartDate(Assignment task, Date startDate) {
    	try {
            Object config =  getProjectConfigurationObject(task.getProject());
            if (config != null) {
            	Method method = config.getClass().getDeclaredMethod("setVersionStartDate", new Class[] { Version.class, Date.class });
	        	Version ver = (Version) task.getAdapter(Version.class);
	        	method.invoke(config, ver, startDate);
            }
        } catch (Exception e) {
        	throw new GreenHopperException(e);
        }
	}
    
    /**
     * Reads the version end date from the GreenHopper project configuration.
     * 
     * @param parentIssue An issue or project context.
     * @param version The version.
     * @return The end date of the version in GH.
     */
	public static Date getVersionEndDate(IssueKind parentIssue, Assignment version) {
        try {
            // Same steps as getVersionStartDate, calling getVersionEndDate. Non-positive times and
            // non-Date results give null.
            Object config = getProjectConfigurationObject(parentIssue);
            
            if (config == null) {
            	return null;
            }
            
            Method method = config.getClass().getDeclaredMethod("getVersionEndDate", Version.class);
        	Version ver = (Version) version.getAdapter(Version.class);
        	Object value = method.invoke(config, ver);
        	
        	if (!(value instanceof java.util.Date)) {
	    		return null;
	    	}
	    	
	    	Date gotDate = (Date)value;
	    	
            return gotDate.getTime() > 0 ? gotDate : null;
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        
        return null;
	}

    /**
     * Mirrors setVersionStartDate. It quietly does nothing without a configuration object and
     * throws GreenHopperException on any reflective failure.
     */
    public static void setVersionEndDate(Assignment task, Date endDate) {
    	try {
            Object config = getProjectConfigurationObject(task.getProject());
            if (config != null) {
            	Method method = config.getClass().getDeclaredMethod("setVersionEndDate", new Class[] { Version.class, Date.class });
	        	Version ver = (Version) task.getAdapter(Version.class);
	        	method.invoke(config, ver, endDate);
            }
        } catch (Exception e) {
        	throw new GreenHopperException(e);
        }
	}
    
    /**
     * Returns the version matchup mapping of the project configuration.
     * 
     * @param issue An issue or project context.
     * @return The version matchup map, empty when not available.
     */
    private static Map<Long, Long> getVersionMatchupMap(IssueKind issue) {
    	// Returns an empty map when GreenHopper support is off or the project is not granted.
    	// Otherwise it returns the stored matchup map, cast unchecked.
    	Map<Long, Long> matchupMap = new HashMap<Long, Long>(); 
    	
    	if (!isVersionMatchupEnabled(issue)) {
    		return matchupMap;
    	}
    	
        Map<String, Object> greenHopperConfiguration = getProjectConfiguration(issue);
        Object matchupMapObj = greenHopperConfiguration.get(VERSION_MATCHUP_KEY);
        
        if (matchupMapObj != null) {
        	matchupMap = (Map<Long, Long>)matchupMapObj;
        }
        
        return matchupMap;
    }
    
    /**
     * Collects the version matchups of the projects of the given versions. 
     * 
     * @param taskIds The version ids.
     * @return The version matchups of all projects found.
     */
    public static Map<Long, Long> collectVersionMatchups(Collection<Long> taskIds) {
    	// Reads each project's matchup map once, however many of its versions are given, and skips
    	// ids with no version. putAll lets a later project overwrite an earlier one's entry for
    	// the same key. For example, ids 5 and 6 in one project cause a single read.
    	Map<Long, Long> allVersionMatchups = new HashMap<Long, Long>();
    	Set<Long> projectIds = new HashSet<Long>();
    	Assignment version;
    	
    	for (Long taskId : taskIds) {
    		version = TaskIds.getVersion(taskId);
    		if (version == null) {
    			continue;
    		}
    		
    		IssueKind projectContext = version.getProject();
    		if (projectIds.contains(projectContext.getId())) {
    			continue;
    		}
    		
    		allVersionMatchups.putAll(getVersionMatchupMap(projectContext));
    		projectIds.add(projectContext.getId());
    	}
    	
    	return allVersionMatchups;
    }
    
    private static Long findMatchedVersionId(Assignment task) {
    	// The version's own id is the key and the value is its matching version id, the same
    	// direction in which setVersionMatchup writes.
    	return getVersionMatchupMap(task.getProject()).get(task.getId());
    }

    public static Assignment findMatchedVersion(Assignment task) {
    	Long matchingVersionId = findMatchedVersionId(task);
    	
    	if (matchingVersionId != null) {
    		return TaskIds.getVersion(matchingVersionId);
    	}
    	
    	return null;
    }
    
    public static void setVersionMatchup(Long matchingVersionId, Long versionId) {
    	Map<Long, Long> matchupMap = new HashMap<Long, Long>(); 
		Object keyValueMap;

		// An unknown matching version fails before anything is read or written.
		Assignment version = TaskIds.getVersion(matchingVersionId);
		if (version == null) {
			throw new RuntimeException("Version (id = " + matchingVersionId + ") is not found");
		}
		
		// The matchup is stored in the project of versionId when that version exists, and
		// otherwise in the project of the matching version.
		ConfigStore store = JiraHelper2.getConfigStore(SERVICE_NAME, getProjectIdOrDefault(TaskIds.getVersion(versionId) != null ? TaskIds.getVersion(versionId).getProject() : version.getProject()));
		// Reads and writes the whole project configuration map under one key, so all entries other
		// than the matchup map are written back unchanged.
		String key = getConfigPrefix() + CONFIGURATION_KEY;
		Map<String, Object> greenHopperConfiguration = store.getMap(key);
		keyValueMap = greenHopperConfiguration.get(VERSION_MATCHUP_KEY);
		
		if (keyValueMap != null) {
			matchupMap = (Map<Long, Long>)keyValueMap;
		}

		// The map is put back into greenHopperConfiguration, so the setMap call below writes it
		// as part of the whole configuration.
		matchupMap.put(versionId, matchingVersionId);
		greenHopperConfiguration.put(VERSION_MATCHUP_KEY, matchupMap);
		store.setMap(key, greenHopperConfiguration);
    }
    
    /**
     * Sets the component associations for the component stored in Jira configuration with key.
     * 
     * @param project The project context.
     */
    public static void setComponentAssociation(IssueKind project, Long matchingComponentId, Long componentId) {
    	// Read-modify-write of the project configuration, storing componentId to
    	// matchingComponentId. A null project uses the default project id 1.
    	Map<Long, Long> matchupMap = new HashMap<Long, Long>(); 
		Object keyValueMap;

		ConfigStore store = JiraHelper2.getConfigStore(SERVICE_NAME, getProjectIdOrDefault(project));
		String key = getConfigPrefix() + CONFIGURATION_KEY;
		Map<String, Object> greenHopperConfiguration = store.getMap(key);
		keyValueMap = greenHopperConfiguration.get(COMPONENT_ASSOCIATIONS_KEY);
		
		if (keyValueMap != null) {
			matchupMap = (Map<Long, Long>)keyValueMap;
		}
		
		matchupMap.put(componentId, matchingComponentId);
		greenHopperConfiguration.put(COMPONENT_ASSOCIATIONS_KEY, matchupMap);
		store.setMap(key, greenHopperConfiguration);
    }
    
    /**
     * Gated the same way as version matchups, so associations are ignored while GreenHopper
     * support is off or the project is not granted.
     */
    private static Map<Long, Long> getComponentAssociations(IssueKind issue) {
    	Map<Long, Long> componentMatches = new HashMap<Long, Long>();

    	if (!isVersionMatchupEnabled(issue)) {
    		return componentMatches;
    	}
    			
    	Object configObj = getProjectConfiguration(issue).get(COMPONENT_ASSOCIATIONS_KEY);
    	
    	if (configObj != null) {
    		componentMatches = (Map<Long, Long>)configObj;
    	}
    	
    	return componentMatches;
    }
    
    private static Long findAssociatedComponentId(ComponentContext componentContext, IssueKind issue) {
    	return getComponentAssociations(issue).get(componentContext.getId());
    }
    
    /**
     * Returns null when there is no association or when loading the component fails, and the
     * failure is printed.
     */
    public static ComponentContext findAssociatedComponent(ComponentContext componentContext, IssueKind issue) {
    	Long componentId = findAssociatedComponentId(componentContext, issue);
    	
    	if (componentId != null) {
    		try {
    			return JiraHelper2.getComponentById(componentId);
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	return null;
    }
    
    /**
     * The prefix is empty, so configuration keys are used exactly as defined.
     */
    private static String getConfigPrefix() {
    	return "";
    }

    /**
     * A null project maps to id 1, which getNonWorkingDays uses on purpose to reach a store not
     * tied to any project.
     */
    private static long getProjectIdOrDefault(IssueKind issue) {
    	return issue == null ? 1L : issue.getId();
    }

    /**
     * Returns the stored value's toString(), or an empty string when the key is absent.
     */
    public static String getNonWorkingDays() {
        String nwDays = "";
        Map<String, Object> configuration = JiraHelper2.getConfigStore(SERVICE_NAME, getProjectIdOrDefault(null)).getMap(getConfigPrefix() + GH_CONFIGURATION_KEY);
        if (configuration.get(NWDAYS_KEY) == null) {
            return nwDays;
        } else {
            nwDays = configuration.get(NWDAYS_KEY).toString();
        }
        return nwDays;
    }

    /**
     * Returns the whole configuration map of the project's store, or of id 1 when the project is
     * null.
     */
    private static Map<String, Object> getProjectConfiguration(IssueKind issue) {
    	return JiraHelper2.getConfigStore(SERVICE_NAME, getProjectIdOrDefault(issue))
    			.getMap(getConfigPrefix() + CONFIGURATION_KEY);
    }

    /**
     * Returns true when the project is enabled for use with GreenHopper.
     * 
     * @param id The id of the project.
     * @return True if enabled for use with GH, else false.
     */
	public static boolean isProjectGranted(Long id) {
		// Calls isProjectGranted(Long) on the global configuration. It gives false when the
		// configuration is unavailable, when the result is not a Boolean, and on any exception.
		try {
			Object configurationObj = getGlobalConfiguration();
			
			if (configurationObj == null) {
	    		return false;
	    	}
			
			Method method = configurationObj.getClass().getDeclaredMethod ("isProjectGranted", Long.class);
	    	Object value = method.invoke(configurationObj, new Object[]{ id });
	    	
	    	if (!(value instanceof java.lang.Boolean)) {
	    		return false;
	    	}
	    	
	    	return (java.lang.Boolean)value;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns the instance of the GreenHopper class.
	 */
	private static Object getGreenHopperInstance() {
		// Looks the instance up only while the cached value is null, loading the main class
		// through the plug-in's class loader and asking OSGi for its component.
		if (greenHopperInstance == null) {
	        try {
	        	Plugin plugin = ((PluginAccessor)
	            		ComponentAccessor.getComponentOfType(PluginAccessor.class)).getPlugin(PLUGIN_KEY);
	        	
	        	if (plugin != null) {
		        	Class<?> clazz = plugin.getClassLoader().loadClass(GREENHOPPER_CLASS_NAME);
		        	greenHopperInstance = ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
	        	}
	        }
	        catch(Exception e) {
	        	e.printStackTrace();
	        }
		}
		
		return greenHopperInstance;
	}
	
	/**
	 * Returns the GH configuration class.
	 * 
	 * @return The global configuration.
	 */
    private static Object getGlobalConfiguration() {
		// Calls getGHConfiguration() on the plug-in instance. It returns null when the instance is
		// missing or the call fails.
		try {
			Object ghInstance = getGreenHopperInstance();
	    	
	    	if (ghInstance == null) {
	    		return null;
	    	}
	    	
	    	Method method = ghInstance.getClass().getDeclaredMethod ("getGHConfiguration");
	    	
	    	if (method != null) {
	    		return method.invoke(ghInstance);
	    	}
	    	
	    	return false;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
    }
    
    /**
     * Returns the GH configuration class. Uses reflection method 
     * <i>GreenHopperConfiguration getConfiguration(Project project)</i>.
     * 
     * @param projectContext The project context.
     * @return The project configuration.
     */
    private static Object getProjectConfigurationObject(IssueKind projectContext) {
		// Calls getConfiguration(Project) on the plug-in instance, passing the Jira Project
		// unwrapped from the context. It returns null when the instance is missing or the call
		// fails.
		try {
			Object ghInstance = getGreenHopperInstance();
	    	Project project = (Project) projectContext.getAdapter(Project.class);
	    	if (ghInstance == null) {
	    		return null;
	    	}
	    	
	    	Method method = ghInstance.getClass().getDeclaredMethod("getConfiguration", Project.class);
	    	
	    	if (method != null) {
	    		return method.invoke(ghInstance, project);
	    	}
	    	
	    	return false;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
    }
    
    /**
     * Returns true when GreenHopper support is enabled and the project is granted.
     * 
     * @param issue An issue or project context.
     */
    private static boolean isVersionMatchupEnabled(IssueKind issue) {
    	// Both the add-on setting and the project grant are required. && skips the reflective
    	// grant check when support is disabled.
    	boolean ghEnabled = getGreenHopperSettings().isGreenHopperSupportEnabled()
    		&& isProjectGranted(issue.getId());
    	
    	return ghEnabled;
    }
    
    private static PluginSettings getGreenHopperSettings() {
    	return PluginContext.getInstance().getSettings();
    }
    
    public static String toJson(ViewDefinition vdef, Collection<Object> sprints) {
        // Serialises each sprint as id, name and state, plus start, end and completion dates as
        // epoch milliseconds only when they are present. A null collection gives "[]".
        JSONArray jsonArray = new JSONArray();

        if (sprints != null) {
            for (Object sprint : sprints) {
                JSONObject json = new JSONObject();

                Date date = null;
                
                json.put("id", SprintReflection.getSprintId(sprint));
                json.put("name", SprintReflection.getSprintName(sprint));
                
                date = SprintReflection.getStartDate(sprint);
                if (date != null) {
                    json.put("startDate", date.getTime());
                }
                
                date = SprintReflection.getEndDate(sprint);
                if (date != null) {
                    json.put("endDate", date.getTime());
                }
                
                date = SprintReflection.getCompleteDate(sprint);
                if (date != null) {
                    json.put("completeDate", date.getTime());
                }
                
                String state = SprintReflection.getSprintState(sprint);
                if (state != null) {
                    json.put("state", state);
                }
                
                jsonArray.add(json);
            }
        }

        return jsonArray.toString();
    }

    /**
     * Joins the ids of a list in order, separated by commas, so sprints with ids 3 and 7 give
     * "3,7" and an empty list gives "". Any other value is treated as a single sprint.
     */
    public static String joinSprintIds(Object value) {
        String result;

        if (value instanceof List<?>) {
            List<?> sprints = (List<?>) value;
            StringBuilder sb = new StringBuilder();

            for (Object sprint : sprints) {
                String sprintId = "" + SprintReflection.getSprintId(sprint);
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(sprintId);
            }
            result = sb.toString();
        }
        else {
            result = "" + SprintReflection.getSprintId(value);
        }

        return result;
    }

    /**
     * Adds the sprints of the given issues, as seen by the current user, to the caller's
     * collection. It then replaces selectedSprints under its lock so findSprintById searches the
     * new set.
     */
    public static void selectSprints(Collection<Object> data, Collection<IssueContext> issues) {
        Collection<Object> sprints = RankHelper.getSprintsOfIssues(JiraHelper2.getCurrentUserContext(), issues);
        data.addAll(sprints);
        synchronized (selectedSprints) {
            selectedSprints.clear();
            selectedSprints.addAll(sprints);
        }
    }

    /**
     * Stops at the first project without the permission. An empty collection gives true, so
     * callers rule out emptiness beforehand. Any exception counts as no permission.
     */
    private static boolean hasPermissionForAll(UserContext userContext, Collection<IssueKind> projects) {
		try {
			for (IssueKind project : projects) {
				if (!JiraHelper2.hasPermission(0, project, userContext)) {
					return false;
				}
			}
			
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
    }
}
