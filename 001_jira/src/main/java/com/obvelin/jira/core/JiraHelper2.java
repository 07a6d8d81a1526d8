/*
 * Static gateway between the plugin's wrapper types (Project2, Issue2, ScheduleItem, Component,
 * Session) and the Jira managers and services, mostly reached through ComponentAccessor. Lookups
 * adapt wrappers to Jira objects with adapt(...), call the Jira manager, then wrap the results
 * back through WrapperFactory, often reached via the shared managers holder. Constants such as
 * statuses, resolutions, priorities and issue types are either filtered against what Jira knows or
 * turned into JSON arrays for the front end. Writes such as creating issues, links and worklogs,
 * and moving issues, go through Jira services; most checked failures are rethrown as
 * ScheduleException. The static managers field is filled when the class loads, so every method
 * that uses it relies on ComponentAccessor already being usable at that point.
 */
package com.obvelin.jira.core;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.WorklogAdjustmentAmountInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogAdjustmentAmountResult;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateResult;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.IssueNotFoundException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.ofbiz.DefaultOfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugin.Plugin;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.util.UtilDateTime;

import com.obvelin.jira.adapter.WrapperFactory;
import com.obvelin.jira.adapter.GreenHopperManager;
import com.obvelin.jira.data.Adaptable;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.ScheduleService;
import com.obvelin.jira.data.Session;
import com.obvelin.jira.data.Settings;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.errors.LookupException;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.ServiceRegistry;

/**
 * Static helpers for accessing JIRA managers and services.
 */
public class JiraHelper2 extends TaskIdentifiers
{
	/**
	 * Returns 0 when the BuildUtilsInfo component cannot be obtained, so callers must treat 0 as
	 * "unknown build" rather than a real build number.
	 */
	public static int getBuildNumber() {
		BuildUtilsInfo buildUtilsInfo = (BuildUtilsInfo) ComponentAccessor.getComponent(BuildUtilsInfo.class);
		if (buildUtilsInfo != null) {
			return buildUtilsInfo.getApplicationBuildNumber();
		}
		return 0;
	}

	private static WrapperFactory getConverter() {
		return WrapperFactory.getInstance();
	}

	/**
	 * Adds the field to the first tab (index 0) of the default screen, but only if the screen does
	 * not already contain it on any tab, so repeated calls do not add duplicates.
	 */
	public static void addFieldToDefaultScreen(CustomField customFieldId2)
	{
		FieldScreen screen = getFieldScreenManager().getFieldScreen(FieldScreen.DEFAULT_SCREEN_ID);
		if (!screen.containsField(customFieldId2.getId()))
		{
			screen.getTab(0).addFieldScreenLayoutItem(customFieldId2.getId());
		}
	}
	
	public static boolean userExists2(String userName)
	{
		return getUserUtil().userExists(userName);
	}	
	
	
	public static Set<String> getGroupNamesForUser(String userName)
	{
		return getUserUtil().getGroupNamesForUser(userName);
	}
	
	public static String getBaseUrl()
	{
		return ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.baseurl");
	}
	
	public static Plugin getEnabledPlugin(String pluginKey)
	{
		return ComponentAccessor.getPluginAccessor().getEnabledPlugin(pluginKey);
	}
	

	public static SearchProvider getSearchProvider()
	{
		return (SearchProvider)ComponentAccessor.getComponentOfType(SearchProvider.class);
	}
	
	public static SearchService getSearchService()
	{
		return (SearchService)ComponentAccessor.getComponentOfType(SearchService.class);
	}
	
	
	
	/**
	 * Any Throwable counts as "not clustered", including a missing ClusterManager component, where
	 * the cast result is null and the call fails.
	 */
	public static boolean isClustered()
	{
		try {
			return ((ClusterManager)ComponentAccessor.getComponentOfType(ClusterManager.class)).isClustered();
		}
		catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Returns a string representation of translated Gantt messages. Format :
	 * JSON.
	 * 
	 * @return the translations as JSON, cached per locale
	 */
	public static String getGanttTranslations() {
		// The JSON is built once per locale string from every i18n key with the "gantt" prefix,
		// then served from translationsByLocale. Translations that change later are not seen until
		// the cache is rebuilt. The lookup and the put are separate steps, so two first calls for
		// the same locale may each build the JSON, and the later put wins.
		I18nHelper i18NBean = getI18nHelper();
		String locale = i18NBean.getLocale().toString();
		String json = translationsByLocale.get(locale);
		if (json == null) {
			Set keys = i18NBean.getKeysForPrefix("gantt");
			JSONObject res = new JSONObject();
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				res.put(key, i18NBean.getText(key));
			}
			json = res.toString();
			translationsByLocale.put(locale, json);
		}
		return json;
	}
	/**
	 * Cache of locale string to translations JSON, shared by all callers of getGanttTranslations.
	 * The synchronized wrapper makes each get and put atomic on its own, but not the two together.
	 */
	static Map<String, String> translationsByLocale = Collections.synchronizedMap(new HashMap<String, String>());
	
	public static String getText2(String key)
	{
		return getI18nHelper().getText(key);
	}
	
	public static String getTextWithArgs(String key, String arg)
	{
		return getI18nHelper().getText(key,arg);
	}
	
	private static UserUtil getUserUtil()
	{
		return ComponentAccessor.getUserUtil();
	}
	
	
	/**
	 * A status counts as resolved when its id is "5" or "6", or, failing that, when its name is
	 * exactly "Resolved" or "Closed". The name test is case-sensitive.
	 */
	private static boolean isResolved(Status status) {
		String statusId = status.getId();
        if ("5".equals(statusId) || "6".equals(statusId)) {
            return true;
        }
        String statusName = status.getName();
        return "Resolved".equals(statusName) || "Closed".equals(statusName);
	}

	/**
	 * Builds a semicolon-delimited string that both starts and ends with ";", so callers can test
	 * membership with a ";id;" substring search. For example, if statuses 1 and 3 are unresolved
	 * the result is ";1;3;", and with none it is just ";".
	 */
	public static String getUnresolvedStatusIds() {
		String ids = ";";
		Collection<Status> allStatuses = getStatuses();
		for(Status status : allStatuses) {
			if(!isResolved(status)) {
				ids += status.getId() + ";";
			}
		}
		return ids;
	}
	
	private static Collection<Status> getStatuses() {
		return managers.constantsManager.getStatusObjects();
	}	
	
	/**
	 * Keeps only the requested ids that match an existing status id. The input order is preserved,
	 * and duplicates in the input stay duplicated. With an empty input the result is an empty
	 * array, and a null input fails on the loop.
	 */
	public static String[] filterStatusIds(String[] statuses) {
		ArrayList<String> alist = new ArrayList<String>();
		Collection<Status> allStatuses = getStatuses();
		HashSet<String> itemIds = new HashSet<String>();
		for (Status status : allStatuses) {
			itemIds.add(status.getId());
		}
		for(String status : statuses) {
			if(itemIds.contains(status)) {
				alist.add(status);
			}
		}
		return alist.toArray(new String[alist.size()]);
	}
	
	/**
	 * Same filtering as filterStatusIds, but against the resolution ids: the request order is kept
	 * and unknown ids are dropped.
	 */
	public static String[] filterResolutionIds(String[] resolutions) {
		ArrayList<String> alist = new ArrayList<String>();
		Collection<Resolution> allResolutions = getResolutions();
		HashSet<String> itemIds = new HashSet<String>();
		for (Resolution resolution : allResolutions) {
			itemIds.add(resolution.getId());
		}
		for(String resolution : resolutions) {
			if(itemIds.contains(resolution)) {
				alist.add(resolution);
			}
		}
		return alist.toArray(new String[alist.size()]);
	}
	
	public static String getStatusesJson() {
		Collection<Status> allStatuses = getStatuses();	
		JSONArray array = new JSONArray();
		for (Status status : allStatuses) {
			JSONObject statusJson = new JSONObject();
			statusJson.put("name", GanttJson.escapeHtml(status.getName()));
			statusJson.put("nameTranslation", GanttJson.escapeHtml(status.getNameTranslation()));
			statusJson.put("id", status.getId());
			statusJson.put("iconUrl", status.getIconUrl());
			array.add(statusJson);
		}
		return array.toString();
	}
	
	public static Collection<Priority> getPriorities() {
		return ComponentAccessor.getConstantsManager().getPriorityObjects();
	}

	/**
	 * Copies the constants manager's resolutions into a fresh ArrayList, so callers can modify the
	 * returned collection without touching the manager's own collection.
	 */
	public static Collection<Resolution> getResolutions() {
		List<Resolution> ret = new ArrayList<Resolution>();
		ret.addAll(ComponentAccessor.getConstantsManager().getResolutionObjects());
		return ret;
	}
	
	public static String getResolutionsJson() {
		Collection<Resolution> all = getResolutions();	
		JSONArray array = new JSONArray();
		for (Resolution resolution : all) {
			JSONObject json = new JSONObject();
			json.put("id", resolution.getId());
			json.put("name", GanttJson.escapeHtml(resolution.getName()));
			json.put("nameTranslation", GanttJson.escapeHtml(resolution.getNameTranslation()));
			array.add(json);
		}
		return array.toString();
	}	
	
	public static String getPrioritiesJson() {
		Collection<Priority> all = getPriorities();	
		JSONArray array = new JSONArray();
		for (Priority prio : all) {
			JSONObject json = new JSONObject();
			json.put("name", GanttJson.escapeHtml(prio.getName()));
			json.put("nameTranslation", GanttJson.escapeHtml(prio.getNameTranslation()));
			json.put("id", prio.getId());
			json.put("iconUrl", prio.getIconUrl());
			array.add(json);
		}
		return array.toString();
	}	
	
	/**
	 * @return component ids valid for the given JIRA project
	 */
	public static String[] filterComponentIds(Project2 selectedProject, String[] components) {
		// Duplicates in the request collapse because results go into a HashSet, and the output
		// order follows hash order, not request order. Each project component is checked against
		// every requested id, so the cost is components × requested ids.
		HashSet<String> ret = new HashSet<String>();
		Collection<Component> projectComponents = selectedProject.getAllComponents();
		for (Component projectComponent : projectComponents) {
			String componentId = "" + projectComponent.getId();
			for (String componentFromReq : components) {
				if(componentFromReq.equals(componentId)) {
					ret.add(componentFromReq);
					break;
				}				
			}
		}
		return ret.toArray(new String[ret.size()]);
	}
	
	/**
	 * @return json representation of issue types for the projects
	 */
	public static String getIssueTypesJsonForProjects(Project2 ... selectedProjects) {
		Collection<IssueType> issueTypes = getIssueTypesForProjects(selectedProjects);
		return toIssueTypesJson(issueTypes);
	}	
	
	/**
	 * @return ids of issue types valid for any project (from the list ids)
	 */
	public static String[] filterIssueTypeIds(String[] types) {
		HashSet<String> ret = new HashSet<String>();
		// Validates against the union of issue types from every project, so an id is kept if any
		// project's scheme allows it.
		Collection<IssueType> projectIssueTypes = getIssueTypesForProjects(getAllProjectHolders().toArray(new Project2[] {}));
		for (IssueType projectIssueType : projectIssueTypes) {
			String typeId = "" + projectIssueType.getId();
			for (String componentFromReq : types) {
				if(componentFromReq.equals(typeId)) {
					ret.add(componentFromReq);
					break;
				}				
			}
		}
		return ret.toArray(new String[ret.size()]);	
	}		
	
	/**
	 * With exactly one project, the scheme manager's collection is returned directly. With
	 * several, the sets are unioned into a HashSet so shared types appear once. With zero
	 * projects, an empty HashSet is returned.
	 */
	private static Collection<IssueType> getIssueTypesForProjects(Project2 ... selectedProjects) {
		if (selectedProjects.length == 1) {
			return getIssueTypeSchemeManager().getIssueTypesForProject(toProject(selectedProjects[0]));
		}
		Collection<IssueType> ret = new HashSet<IssueType>();
		for (Project2 selectedProject : selectedProjects) {
			ret.addAll(getIssueTypeSchemeManager().getIssueTypesForProject(toProject(selectedProject)));
		}
		return ret;
	}	
	
	private static Collection<IssueType> getNonSubTaskIssueTypes(Project2 project) {
		return getIssueTypeSchemeManager().getNonSubTaskIssueTypesForProject(toProject(project));
	}
	
	
	
	public static Map<String, Object> getVelocityParams() {
		return JiraVelocityUtils.getDefaultVelocityParams(getAuthenticationContext());
	}
	
	public static JiraAuthenticationContext getAuthenticationContext() {
		return ComponentAccessor.getJiraAuthenticationContext();
	}
	
	public static JiraServiceContext getServiceContext() {
		User currentUser = getLoggedInUser();
		return createServiceContext(currentUser);
	}	
	
	/**
	 * Despite the parameter type, the Issue2 is treated as a user here: it is adapted to a crowd
	 * User to build the service context.
	 */
	public static JiraServiceContext getServiceContextFor(Issue2 user) {
		return createServiceContext((User) user.adapt(User.class));
	}	
	
	private static JiraServiceContext createServiceContext(User user) {
		return new JiraServiceContextImpl(user);
	}
	
	/**
	 * Returns workflows JSON: for each workflow, the ids of the statuses
	 * leading to each status
	 */	
	public static String getWorkflowsJson(Collection<Project2> projects) {
		// Workflow names are gathered into a set first, so a workflow shared by several projects
		// is described only once in the JSON.
		Collection<String> allWorflowNames = new HashSet<String>();
		for (Project2 project : projects) {
			allWorflowNames.addAll(getWorkflowMap(project).values());
		}
        JSONObject ret = new JSONObject();
		for (String workflowName : allWorflowNames) {
	        JiraWorkflow workflow = ComponentAccessor.getWorkflowManager().getWorkflow(workflowName);
			// Workflow names the manager cannot resolve are skipped instead of emitting an empty
			// entry.
			if (workflow == null) {
				continue;
			}	

	        // Maps a status id (the status linked to a step from getStepsForTransition) to the
	        // list of status ids whose step was given to getActionsWithResult. As a trace: if
	        // status "3"'s step has action A, and A's transition steps include one linked to
	        // status "1", then res["1"] gains "3".
	        HashMap<String, Collection> res = new HashMap<String, Collection>();
	        List<Status> statuses = workflow.getLinkedStatusObjects();
	        for (Status status : statuses) {
				if (status == null) {
					continue;
				}	
				GenericValue execval = status.getGenericValue();
				if (execval == null) {
					continue;
				}
	        	// Statuses not linked to a step of this workflow are skipped, so they get no key
	        	// unless another status leads to them.
	        	StepDescriptor stepDescriptor = workflow.getLinkedStep(execval);
				if (stepDescriptor == null) {
					continue;
				}
				Collection actions = workflow.getActionsWithResult(stepDescriptor);
				for (Object object : actions) {
					ActionDescriptor action = (ActionDescriptor) object;
					if (action != null) {
						Collection linkedSteps = workflow.getStepsForTransition(action);
						for (Object object2 : linkedSteps) {
							StepDescriptor linkedStep = (StepDescriptor) object2;
							if (linkedStep == null) {
								continue;
							}
								Status linkedStatus = workflow.getLinkedStatusObject(linkedStep);
								if (linkedStatus != null) {
									String linkedStatusId = linkedStatus.getId();
									// Lists are created lazily on the first hit. Because they are
									// ArrayLists, the same source id can be added twice if more
									// than one action connects the same pair of steps.
									Collection<String> sourceStatusIds = res.get(linkedStatusId);
		        					if (sourceStatusIds == null) {
	                            	 sourceStatusIds = new ArrayList<String>();
	                            	 res.put(linkedStatusId, sourceStatusIds);
		        					}
		        					sourceStatusIds.add(status.getId());
	                         }							
						}
					}
				}
			}
	        // Each workflow contributes one property, named after the workflow, whose value is
	        // this status-id-to-list map serialized as a JSON object.
	        ret.put(workflow.getName(), res);
		}
		return ret.toString();
	}
	
	/**
	 * Returns the Jira workflow scheme map for the project. Only its values, the workflow names,
	 * are used by getWorkflowsJson.
	 */
	public static Map<String, String> getWorkflowMap(Project2 project) {
		return ComponentAccessor.getWorkflowSchemeManager().getWorkflowMap(toProject(project));
	}

	/**
	 * Returns the current user wrapper's isAdmin() result.
	 */
	public static boolean isCurrentUserActive()
	{
		return getCurrentUserHolder().isAdmin();
	}	
	
	/**
	 * @return true if the user has the permission in the project
	 */
	public static boolean hasPermission(int permissionsId, Project2 project, Issue2 actor) {
		// Both wrappers are adapted to Jira types before the permission check, so each must
		// support adapt for that class.
		User user = (User) actor.adapt(User.class);
		Project prj = (Project) project.adapt(Project.class);
		return managers.permissionManager.hasPermission(permissionsId, prj, user);
	}	
	
	public static Settings getRecord(String tableName, Long id)
	{
		return getConverter().createSettingsHolder(tableName,id);
	}	
	
	public static ScheduleService getCurrentContext() {
		return GreenHopperManager.getInstance();
	}	
	
	/**
	 * Returns null when there is no logged-in user or the authentication context throws. Callers
	 * such as createIssue and the link methods pass that null on to Jira.
	 */
	private static User getLoggedInUser() {
		User user = null;
		try {
			user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		}
		catch (Exception ignore) {}
		return user;
	}
	
	
	public static Issue2 getCurrentUserHolder() {
		return getConverter().getCurrentUserWrapper();
	}
	
	
	/**
	 * Delegates to the current user wrapper's getField with an empty argument; getCurrentUserName
	 * uses getFieldValue with the same argument.
	 */
	public static String getCurrentUserKey() {
		return getCurrentUserHolder().getField("");
	}

	public static String getCurrentUserName() {
		return getCurrentUserHolder().getFieldValue("");
	}
	
	/**
	 * Each input is tried first as a user name, then as a user key, then as the upper-cased key.
	 * Only the resolved user's name goes into the output, so the output may be shorter than the
	 * input. Names that fail to resolve or throw are silently dropped, and the input order is
	 * kept.
	 */
	public static String[] resolveUserNames(String[] usernames) {
        ArrayList<String> result = new ArrayList<String>();
        UserUtil userUtilities = getUserUtil();
        for (String name : usernames) {
           try {
        	    ApplicationUser user = userUtilities.getUserByName(name);
                if (user == null) {
                	user = userUtilities.getUserByKey(name);
                }
                if (user == null) {
                	user = userUtilities.getUserByKey(name.toUpperCase());
                }
           	    if (user != null) {
           		    result.add(user.getName());
           	    }
           }
           catch (Throwable ignore) {}
        }
        return result.toArray(new String[result.size()]);
	}
	
	
	public static Issue2 getUserHolder(String username) {
		if (StringUtils.isEmpty(username)) {
			return null;
		}
		WrapperFactory converter = getConverter();
		UserUtil userUtilities = getUserUtil();                
        // Lookup order mirrors resolveUserNames: first the direct getUser, then by name, then by
        // key, taking the directory user from the ApplicationUser. Any failure in the fallback
        // leaves user null, and null is returned instead of an exception.
        User user = userUtilities.getUser(username);
        if (user == null) {
     	    try {
     	    	ApplicationUser user1 = userUtilities.getUserByName(username);
     	    	if (user1 == null) {
     	    		user1 = userUtilities.getUserByKey(username);
     	    	}
     	    	if (user1 != null) {
     	    		user = user1.getDirectoryUser();
     	    	}
     	    }
     	    catch (Throwable ignore) {}
        }

        if (user == null) {
        	return null;
        }

        return converter.wrapUser(user);
	}	
	
	/**
	 * Creates the given issue and returns it reloaded by its id.
	 * 
	 * @param holder
	 *            the issue to create
	 * @return the issue created
	 * @throws ScheduleException 
	 */
	public static ScheduleItem createIssue(ScheduleItem holder) throws ScheduleException {
		try {
			// The issue is created as the logged-in user, and only the stored id is taken from the
			// returned GenericValue.
			GenericValue issue = managers.issueManager.createIssue(getLoggedInUser(), toIssue(holder));			
			// Reloading by id returns a fresh wrapper of the persisted issue, so values Jira
			// filled in during creation are visible to the caller.
			return getIssueById(issue.getLong("id"));
		}
		catch (Exception ex) {
			throw new ScheduleException(ex);
		}
	}
	
	
	public static ScheduleItem getIssueByKey(String key) {
		// A null key is rejected with LookupException, while an unknown key raises Jira's
		// IssueNotFoundException, so callers can tell the two cases apart.
		if (key == null) {
			throw new LookupException();
		}
		MutableIssue issue = managers.issueManager.getIssueObject(key);
		if (issue == null) {
			throw new IssueNotFoundException(key);
		}
		return toIssueHolder(issue);
	}
	
	public static ScheduleItem getIssueById(Long id) {
		if (id == null) {
			throw new LookupException();
		}
		MutableIssue issue = managers.issueManager.getIssueObject(id);
		if (issue == null) {
			throw new IssueNotFoundException("" + id);
		}
		return toIssueHolder(issue);
	}
	
	private static ProjectComponentManager getProjectComponentManager() {
		return (ProjectComponentManager) ComponentAccessor.getComponentOfType(ProjectComponentManager.class);
	}
	
	/**
	 * Any failure in the lookup or the wrapping, including an unknown id, is rethrown as the
	 * checked ScheduleException.
	 */
	public static Component getComponentById(Long id) throws ScheduleException {
		try 
		{
			ProjectComponent component = getProjectComponentManager().find(id);
			return getConverter().wrapComponent(component);
		}
		catch(Exception ex) 
		{
			throw new ScheduleException(ex);
		}
	}
	
	public static Component createComponent(String name, String description, String lead, Long assigneeType, Project2 project) {
		ProjectComponent component = getProjectComponentManager().create(name, description, lead, assigneeType, project.getId());
		return getConverter().wrapComponent(component);		
	}	

	/**
	 * Uses getProjectsForUserWithPermission with permission id 10 for the current user wrapper.
	 */
	public static Collection<Project2> getCurrentUserProjects() {
		return getProjectsForUserWithPermission(getCurrentUserHolder(), 10);
	}

	public static List<Project2> getAllProjectHolders() {
		return convertProjects(managers.projectManager.getProjectObjects());
	}

	private static List<Project2> convertProjects(Collection<Project> projects) {
		List<Project2> res = new ArrayList<Project2>(projects.size());
		WrapperFactory converter = getConverter();
		for (Project project : projects) {
			res.add(converter.wrapProject(project));
		}
		return res;
	}


	public static Project2 getProjectById(Long id) {
		Project projectObj = managers.projectManager.getProjectObj(id);
		if (projectObj == null) {
			return null;
		}
		return toProjectHolder(projectObj);
	}

	public static Project2 getProjectByKeyOrId(String keyOrId) {
		// Key lookup is tried first. Only if no project has that key is the text parsed as a
		// numeric id; for example "10000" is tried as an id only after the key lookup misses.
		// Non-numeric text that matches no key yields null through the swallowed
		// NumberFormatException.
		Project projectObj = managers.projectManager.getProjectObjByKey(keyOrId);
		try {
			if (projectObj == null) {
				long id = Long.parseLong(keyOrId);
				return getProjectById(id);
			}
		} catch (NumberFormatException e) {
			//Ignore
		}
		return projectObj == null ? null : toProjectHolder(projectObj);
	}
	
	private static PermissionSchemeManager getPermissionSchemeManager()
	{
		return ComponentAccessor.getPermissionSchemeManager();
	}

	/**
	 * Falls back to 8.0 hours when the property is missing or not a valid float. A null property
	 * makes parseFloat throw NullPointerException, which the same catch handles after printing the
	 * stack trace.
	 */
	public static float getHoursPerDay() {
		try {
			String defaultBackedString = getAppProperty("jira.timetracking.hours.per.day");
			return Float.parseFloat(defaultBackedString);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 8.0f;
	}	
	
	/**
	 * The key argument is parsed as a numeric issue id, not an issue key, and startDate is epoch
	 * milliseconds. adjustment and newEstimate are parsed before the mode is chosen, so both must
	 * be numeric strings whatever adjustEstimate says, or NumberFormatException is thrown.
	 */
	public static ScheduleItem logWork(String key, String tf, String roleLevelId, String startDate, String newEstimate, String adjustment, String timeSpent, String adjustEstimate) {
		WorklogService ws = (WorklogService) ComponentAccessor.getComponentOfType(WorklogService.class);
		String roleLevel = null;
		String groupLevel = null;		
		Date started = null;
		ScheduleItem workPackage = getIssueById(Long.valueOf(Long.parseLong(key)));
		// An issue without an original estimate gets one of 3600 × the configured total hours, in
		// seconds. For example, 8 total hours gives 28800.
		Long workingOffset = workPackage.getOriginalEstimate();
		if (workingOffset == null) {
			workingOffset = Long.valueOf(((long)(3600*ServiceRegistry.getInstance().getConfig().getTotalHours(true))));
			workPackage.setOriginalEstimate(workingOffset);
		}
		Long adjustEstimate2 = Long.parseLong(adjustment);
		Long newEstimate2 = Long.parseLong(newEstimate);
		// estm holds the issue's current time spent and timeSpent2 its current remaining estimate.
		// Both default to 0 when unset, so the arithmetic below never unboxes null.
		Long estm = workPackage.getTimeSpent();
		Long timeSpent2 = workPackage.getEstimate();
		estm = estm == null? Long.valueOf(0) : estm; 
		timeSpent2 = timeSpent2 == null? Long.valueOf(0) : timeSpent2; 
		Worklog work = null;
		// A null or empty start date means the work is logged as starting now.
		if (startDate == null || "".equals(startDate)) {
			started = new Date();  // now
		} else {
			started = new Date(Long.parseLong(startDate));
		}
		// The sentinel "-1" means no role restriction, so the role level stays null. The group
		// level is always passed as null.
		if (!"-1".equals(roleLevelId)) {
			roleLevel = roleLevelId;
		}
		
		WorklogInputParametersImpl.Builder builder = WorklogInputParametersImpl
				.issue(toIssue(workPackage))
				.timeSpent(timeSpent)
				.startDate(started)
				.comment(tf)
				.groupLevel(null)
				.roleLevelId(roleLevel);

		// Each branch validates and creates through the matching WorklogService pair, then mirrors
		// the estimate change on the wrapper. Unrecognised modes, including null, fall into the
		// final branch, which retains the estimate.
		if ("auto".equalsIgnoreCase(adjustEstimate)) {
			WorklogInputParameters params = builder.build();
			WorklogResult validateCreate = ws.validateCreate(getServiceContext(), params);
			work = ws.createAndAutoAdjustRemainingEstimate(getServiceContext(), validateCreate, true);
			// Auto mode lowers the remaining estimate by the logged time, without a floor. For
			// example, 7200 remaining with 3600 logged gives 3600, and logging more than remains
			// gives a negative value here.
			workPackage.setEstimate(Long.valueOf(timeSpent2.longValue() - work.getTimeSpent().longValue()));
		} else if ("new".equalsIgnoreCase(adjustEstimate)) {
			WorklogNewEstimateInputParameters params = builder
					.newEstimate(newEstimate)
					.buildNewEstimate();
			WorklogNewEstimateResult validateCreate = ws.validateCreateWithNewEstimate(getServiceContext(), params);
			work = ws.createWithNewRemainingEstimate(getServiceContext(), validateCreate, true);
			// New mode sets the remaining estimate to the parsed newEstimate value, regardless of
			// the logged time.
			workPackage.setEstimate(newEstimate2);			
		} else if ("manual".equalsIgnoreCase(adjustEstimate)) {
			WorklogAdjustmentAmountInputParameters params = builder
					.adjustmentAmount(adjustment)
					.buildAdjustmentAmount();
			WorklogAdjustmentAmountResult validateCreate = ws.validateCreateWithManuallyAdjustedEstimate(getServiceContext(), params);
			work = ws.createWithManuallyAdjustedEstimate(getServiceContext(), validateCreate, true);
			// Manual mode subtracts both the logged time and the adjustment amount. For example,
			// 7200 − 3600 − 1800 gives 1800.
			workPackage.setEstimate(Long.valueOf(timeSpent2.longValue() - work.getTimeSpent().longValue() - adjustEstimate2.longValue()));			
		} else {
			WorklogInputParameters params = builder.build();
			WorklogResult validateCreate = ws.validateCreate(getServiceContext(), params);
			work = ws.createAndRetainRemainingEstimate(getServiceContext(), validateCreate, true);
			// With an end offset of 7200 and 3600 logged, the resource id stays 7200.
			workPackage.setEstimate(Long.valueOf(timeSpent2.longValue()));
		}
		// Time spent grows by the seconds Jira recorded on the created worklog. Using that value,
		// rather than the timeSpent string, keeps the wrapper in the units Jira stored.
		workPackage.setTimeSpent(Long.valueOf(estm.longValue() + work.getTimeSpent().longValue()));
		// Persists the changed estimate and time spent on the wrapper. Without it the worklog
		// exists but the wrapper's fields are never written back.
		workPackage.update(true);
		return workPackage;
	} 
	
    public static Session getIssueLink(Long id, Long anotherId, Long issueLinkTypeId)
    {
		IssueLink link = managers.issueLinkManager.getIssueLink(id, anotherId, issueLinkTypeId);
    	return managers.converter.wrapIssueLink(link);
    }
	
	public static void createIssueLink(Long source, Long destination, Long linkTypeId) throws ScheduleException {
		createIssueLinkDirected(source, destination, linkTypeId, true);	
	}	
	
	/**
	 * With isDirected false, source and destination are swapped, so the link points from
	 * destination to source. The link is created with a null sequence and the logged-in user, and
	 * any failure becomes a ScheduleException.
	 */
	public static void createIssueLinkDirected(Long source, Long destination, Long linkTypeId, boolean isDirected) throws ScheduleException {
		try {
			if (isDirected) {
				managers.issueLinkManager.createIssueLink(source, destination, linkTypeId, null, getLoggedInUser());
			} else {
				managers.issueLinkManager.createIssueLink(destination, source, linkTypeId, null, getLoggedInUser());	        	
			}
		}
		catch (Exception ex) {
			throw new ScheduleException(ex);
		}				
	}	
	
	public static Collection<Session> getInwardLinks(Long id)
	{
		List inwardLinks = managers.issueLinkManager.getInwardLinks(id);
    	return managers.converter.wrapIssueLinks(inwardLinks);
	}
	
	public static Collection<Session> getOutwardLinks(Long id)
	{
		List outwardLinks = managers.issueLinkManager.getOutwardLinks(id);
    	return managers.converter.wrapIssueLinks(outwardLinks);
	}

	public static Long getIssueLinkTypeId(String name) {
		// A null or empty name, or a name with no matching link type, yields null. When several
		// types share the name, the first one returned by the manager is used.
		if (name == null || name.length() == 0) {
			return null;
		}
		Collection<IssueLinkType> issueLinkTypes = getIssueLinkTypesByName(name);
		if (issueLinkTypes == null || issueLinkTypes.size() <= 0) {
			return null;
		}
		return issueLinkTypes.iterator().next().getId();
	}

	public static Long getSubTaskLinkTypeId() {
		return getIssueLinkTypeId("jira_subtask_link");
	}

	public static void createSubTaskLink(ScheduleItem parent, ScheduleItem child) throws ScheduleException {
		try {
			ComponentAccessor.getSubTaskManager().createSubTaskIssueLink(toIssue(parent), toIssue(child), getLoggedInUser());
		}
		catch (Exception ex) {
			throw new ScheduleException(ex);
		}		
	}	
	
	private static IssueLinkTypeManager getIssueLinkTypeManager() {
		return (IssueLinkTypeManager) ComponentAccessor.getComponentOfType(IssueLinkTypeManager.class);
	}	
	/**
	 * Creates a new issue link type.
	 * 
	 * @param name
	 *            the new Issue link name.
	 * @param inward
	 *            the new Issue link inward.
	 * @param outward
	 *            the new Issue link outward.
	 */
	
	public static void createIssueLinkType(String name, String inward, String outward) {
		getIssueLinkTypeManager().createIssueLinkType(name, inward, outward, null);
	}

	public static List<String> getIssueLinkTypeNames() {
	    Collection<IssueLinkType> types = getIssueLinkTypeManager().getIssueLinkTypes();
	    List<String> res = new ArrayList<String>();
	    for (IssueLinkType issueLinkType : types) {
	    	res.add(issueLinkType.getName());
		}
	    return res;
	}	
	
	
	/**
	 * Check if issue link type already exists.
	 * 
	 * @param name
	 *            the issue link type name.
	 */
	public static boolean issueLinkTypeExists(String name)
	{
		Collection<IssueLinkType> issueLinkTypes = getIssueLinkTypesByName(name);
		boolean res = false;
		if (issueLinkTypes != null && issueLinkTypes.size() > 0)
        {
			res = true;
        }
		return res;
	}
	
	private static Collection<IssueLinkType> getIssueLinkTypesByName(String name)
	{
		return getIssueLinkTypeManager().getIssueLinkTypesByName(name);
	}
	
	public static String getInwardLinkName(Long issueLinkTypeId) {
		// Returns null for a null id, an unknown id, or any exception from the manager, so callers
		// never see a lookup failure.
		if (issueLinkTypeId == null) { 
			return null;
		}
		try {
			IssueLinkType issueLinkType = getIssueLinkTypeManager().getIssueLinkType(issueLinkTypeId);
			if (issueLinkType == null) {
				return null;
			}
			return issueLinkType.getInward();
		}
		catch (Exception ignore) {
			return null;
		}
	}
	
	private static FieldScreenManager getFieldScreenManager()
	{
		return ComponentAccessor.getFieldScreenManager();
	}

	public static Locale getUserLocale() {
	    // The user's stored locale preference wins when it is non-empty. Otherwise the application
	    // default locale is returned.
	    String localeFromUser = ComponentAccessor.getUserPreferencesManager().getPreferences(getLoggedInUser()).getString("jira.user.locale"); // The locale the user has choose in the user preferences
	    if(StringUtil.isNotEmpty(localeFromUser)) {
	    	LocaleManager localeManager = getLocaleManager();
			return localeManager.getLocale(localeFromUser);
	    }
	    return ComponentAccessor.getApplicationProperties().getDefaultLocale();
	}
	
	private static LocaleManager getLocaleManager()
	{
		return (LocaleManager) ComponentAccessor.getComponentOfType(LocaleManager.class);
	}	
	
	
	private static Collection<Issue2> getUsersInProject(Project2 selectedProject) {
		// The TreeSet orders users with ItemComparator and treats users that compare equal as
		// duplicates, so each appears once.
		TreeSet<Issue2> ret = new TreeSet<Issue2>(new ItemComparator());		
		
		// Users are fetched from the project's permission scheme for permission id 10, then
		// wrapped before being added.
		Collection<User> assignableUsers = getPermissionSchemeManager().getUsers(new Long(10L), toProject(selectedProject));
		Collection<Issue2> assignableUsers2 = managers.converter.wrapUsers(assignableUsers);
		ret.addAll(assignableUsers2);
		
		return ret;
	}
	
	public static boolean isOptionEnabled(String optionKey) {
		ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
		return applicationProperties.getOption(optionKey);
	}
	
	public static String getAppProperty(String propertyName) {
		ApplicationProperties p = ComponentAccessor.getApplicationProperties();
		return p.getDefaultBackedString(propertyName);
	}
	
	public static Collection<Project2> getProjectsForUser(Issue2 userHolder) {
		return getProjectsForUserWithPermission(userHolder, 13);
	}	
	
	/**
	 * Adapts the user wrapper to a crowd User and asks the permission manager for its projects
	 * under the given permission id. A null project collection is turned into an empty list, so
	 * callers can iterate without a null check.
	 */
	private static Collection<Project2> getProjectsForUserWithPermission(Issue2 user,int permissionId) {
		User user2 = (User) user.adapt(User.class);
		Collection<Project> projects = managers.permissionManager.getProjectObjects(permissionId, user2);
		if (projects == null) {
			return Collections.emptyList();
		}	
		return convertProjects(projects);
	}	
	

	public static String getIssueTypesJsonForProject(Project2 project) {
		Collection<IssueType> issueTypes = getNonSubTaskIssueTypes(project);
		return toIssueTypesJson(issueTypes);
	}	
	
	/**
	 * The "subTask" property is present only for sub-task types, so consumers must treat its
	 * absence as false. The id is written as a string.
	 */
	public static String toIssueTypesJson(Collection<IssueType> issueTypes) {
		JSONArray ret = new JSONArray();
		for (IssueType issueType : issueTypes) {
			JSONObject typeJson = new JSONObject();
			typeJson.put("name", issueType.getName());
			typeJson.put("nameTranslation", GanttJson.escapeHtml(issueType.getNameTranslation()));
			if(issueType.isSubTask()) {
				typeJson.put("subTask", true);
			}
			typeJson.put("id", "" + issueType.getId());
			typeJson.put("iconUrl", issueType.getIconUrl());
			ret.add(typeJson);
		}
		return ret.toString();
	}	
	
	private static IssueTypeSchemeManager getIssueTypeSchemeManager() {
		return (IssueTypeSchemeManager) ComponentAccessor.getComponentOfType(IssueTypeSchemeManager.class);
	}	
	
	public static boolean isSubTasksEnabled()
	{
		return ComponentAccessor.getSubTaskManager().isSubTasksEnabled();
	}	

	public static ScheduleItem getCurrentIssue() {
		MutableIssue curr = ComponentAccessor.getIssueFactory().getIssue();
		return toIssueHolder(curr);
	}
	
	/**
	 * Users are deduplicated across the current user's projects by getField(""), with later
	 * projects replacing earlier entries. The returned values() view is backed by the local map.
	 * The debug checks avoid building log strings when debug logging is off.
	 */
	public static Collection<Issue2> getAllUsers() {
		Collection<Project2> projects = getCurrentUserProjects();
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debug("getAllUsers: projects = " + projects.size());
		}
		HashMap<Object, Issue2> users = new HashMap<Object, Issue2>();
		for (Project2 project : projects) {
			Collection<Issue2> usersInProject = getUsersInProject(project);
			for (Issue2 issue2 : usersInProject) {
				users.put(issue2.getField(""), issue2);
			}
		}
		if (GanttLog.isDebugEnabled()) {
			GanttLog.debug("getAllUsers: users = " + users.size());
		}
		return users.values();
	}	
	
	/**
	 * Same deduplication as getAllUsers, but users come from each project's getAssignableUsers
	 * rather than the permission scheme.
	 */
	public static Collection<Issue2> getAllUsersFromProjects() {
		Collection<Project2> projects = getCurrentUserProjects();
		HashMap<Object, Issue2> users = new HashMap<Object, Issue2>();
		for (Project2 project : projects) {
			Collection<Issue2> usersInProject = project.getAssignableUsers();
			for (Issue2 issue2 : usersInProject) {
				users.put(issue2.getField(""), issue2);
			}
		}
		return users.values();
	}	

	public static Collection<Adaptable> getAllGroups() {
		Collection allGroups = ComponentAccessor.getGroupManager().getAllGroups();
		List<Adaptable> holders = new ArrayList<Adaptable>();
		Collection<Adaptable> wrapGroups = managers.converter.wrapGroups(allGroups);
		holders.addAll(wrapGroups);
		return holders;
	}	

    public static Collection<Issue2> getUsersForProjects(Collection<Project2> projects) {
		HashMap<Object, Issue2> users = new HashMap<Object, Issue2>();
		for (Project2 project : projects) {
			Collection<Issue2> usersInProject = project.getAssignableUsers();
			for (Issue2 issue2 : usersInProject) {
				users.put(issue2.getField(""), issue2);
			}
		}
		return users.values();		
	}	
	
    public static Project2 getProjectByReference(String reference)  {
        Project2 res = null;
        try  {
            // Project and version references carry a one-character prefix that substring(1) strips
            // before the id is used. Version references resolve to the version's parent project,
            // and anything else is parsed as a numeric issue id.
            if (isProjectId(reference)) {
                res = getProjectByKeyOrId(reference.substring(1, reference.length()));
            }
            else if (VersionUtils.isVersionId(reference)) {
                Task2 holder = VersionUtils.getVersionById(Long.valueOf(Long.parseLong(reference.substring(1, reference.length()))));
                if (holder != null) {
                	res = holder.getParent();
                }
            }
            else  {
                ScheduleItem holder1 = getIssueById(Long.valueOf(Long.parseLong(reference)));
                if (holder1 != null) {
                	res =  holder1.getProject();
                }
            }
        }
        catch  (Exception ex) {
        	// Any failure, such as a non-numeric reference or an unknown issue, turns into a null
        	// result rather than an exception.
        	res = null;
        }
        return res;
    }	

	/**
	 * Records a move from one issue wrapper to another. When the projects differ, project and key
	 * change items are added. Then each modified orderable field on the target is written through
	 * its layout item, which adds to the same change holder. Finally a change group is stored and
	 * a moved event is dispatched.
	 */
	public static void moveIssue(ScheduleItem fromIssue, ScheduleItem toIssue) {
    	try {
    		MutableIssue from = (MutableIssue) fromIssue.adapt(MutableIssue.class);
    		MutableIssue to = (MutableIssue) toIssue.adapt(MutableIssue.class);
    		
	        IssueChangeHolder holder = new DefaultIssueChangeHolder();
	        if ( ! from.getProjectObject().equals(to.getProjectObject())) {
	        	holder.addChangeItem(new ChangeItemBean("jira", "Project", from.getProjectObject().getId().toString(), from.getProjectObject().getName(), to.getProjectObject().getId().toString(), to.getProjectObject().getName()));
	            holder.addChangeItem(new ChangeItemBean("jira", "Key", null, from.getKey(), null, to.getKey()));
	        }	        
	    	// Only fields the field manager reports as orderable are written; other modified
	    	// fields are skipped in this loop.
	    	Map<String, ModifiedValue> modifiedFields = to.getModifiedFields();
			FieldLayoutManager layoutManager = ComponentAccessor.getFieldLayoutManager();
	        FieldManager fieldManager = ComponentAccessor.getFieldManager();
	        for (String fieldId : modifiedFields.keySet()) {
	            if (fieldManager.isOrderableField(fieldId)) {
	                OrderableField field = fieldManager.getOrderableField(fieldId);
					FieldLayoutItem fieldLayoutItem = layoutManager.getFieldLayout(to).getFieldLayoutItem(field);
					field.updateValue(fieldLayoutItem, to, modifiedFields.get(fieldId), holder);
	            }
	        }	        
	    	// sendNotification is false here, so createChangeGroup records only the holder's
	    	// items. If there are none it returns null, and the event below is dispatched with a
	    	// null change group.
	    	GenericValue changeGroup = createChangeGroup(getLoggedInUser(), from, to, holder.getChangeItems(), false);
	       	IssueEventManager issueEventManager = (IssueEventManager) ComponentAccessor.getOSGiComponentInstanceOfType(IssueEventManager.class);
	       	issueEventManager.dispatchEvent(EventType.ISSUE_MOVED_ID, to, getLoggedInUser(), changeGroup, true, holder.isSubtasksUpdated());    		
    	}
    	catch (Exception ex) {
    		// Failures are printed rather than thrown, so callers get no signal when the move
    		// record or the event fails.
    		ex.printStackTrace();
    	}
    }
	
    /**
     * Writes one ChangeGroup row and one ChangeItem row per change, all pointing at the group's
     * id. It returns the group, or null when no group was written.
     */
    private static GenericValue createChangeGroup(User remoteUser, MutableIssue oldIssue, MutableIssue newIssue, Collection changeItems, boolean sendNotification)
    {
        DelegatorInterface genericDelegator = (DelegatorInterface) ComponentAccessor.getComponent(DelegatorInterface.class);
        OfBizDelegator ofBizDelegator = new DefaultOfBizDelegator(genericDelegator);
        // Nothing to record when the issue is the same and there are no change items
        if (sendNotification && (oldIssue.getId() == newIssue.getId()) && (changeItems == null || changeItems.size() == 0))
        {
            return null;
        }
        else
        {
        	GenericValue changeGroup = null;
    		Collection allChangeItems = new ArrayList();

            // Generated field differences are added only when notifying and the two issue ids
            // differ. Caller-supplied change items are always appended after them.
            if(sendNotification && oldIssue.getId() != newIssue.getId())
            {
                Collection changeItems1 = ChangeLogUtils.generateChangeItems(oldIssue.getGenericValue(), newIssue.getGenericValue());
                allChangeItems.addAll(changeItems1);
            }
        	if(changeItems != null) {
				allChangeItems.addAll(changeItems);
			}
            // With no change items at all, no ChangeGroup row is written and the method returns
            // null.
            if(!allChangeItems.isEmpty()) {
            
            	// The group is attributed to oldIssue's id, and the author is null when there is
            	// no remote user.
            	changeGroup = ofBizDelegator.createValue("ChangeGroup", buildMap(new Object[] {
            			"issue", oldIssue.getId(), 
                        "author", (remoteUser != null ? remoteUser.getName() : null), 
                        "created", UtilDateTime.nowTimestamp()
                     }));
            
            	ChangeItemBean bean = null;
            
	            // The loop relies on for-statement order: the body assigns bean from the iterator,
	            // then the update clause writes that bean as a ChangeItem row. Each item is
	            // therefore written exactly once, after it is read.
	            for (Iterator it = allChangeItems.iterator(); it.hasNext(); ofBizDelegator.createValue("ChangeItem", buildMap(new Object[] {
	                "group", changeGroup.getLong("id"),
	                "fieldtype", bean.getFieldType(),
	                "field", bean.getField(),
	                "oldvalue", bean.getFrom(),
	                "oldstring", bean.getFromString(),
	                "newvalue", bean.getTo(),
	                "newstring", bean.getToString()                                
	            })))
	                bean = (ChangeItemBean)it.next();
          
            		
			}
            return changeGroup;
        }    	
    }

    
    /**
     * Turns alternating key, value arguments into a map, so ("issue", 5, "author", "x") becomes
     * two entries. An odd argument count throws before anything is put, and a repeated key keeps
     * the last value.
     */
    private static Map buildMap(Object... args)
    {
        Map<Object, Object> map = new HashedMap(1);
        int length = args.length;
        if (length % 2 != 0)
            throw new RuntimeException("The number of parameters should be even when building a map");
        for (int i = 0; i < length; )
        {
            // Both index increments happen inside one statement, the key first and then the value,
            // which is why the loop header has no update clause.
            map.put(args[i++], args[i++]);
        }
        return map;
    }    
	

	/**
	 * Returns the first project in the manager's list, or null when there are none. Used as a
	 * fallback when no project is given.
	 */
	private static Project2 getFirstProject() {
		List<Project> projects = managers.projectManager.getProjectObjects();
		return projects == null || projects.isEmpty() ? null : toProjectHolder(projects.get(0));
	}	
	
	/**
	 * With a null project, the first project is used. The first non-sub-task type in iteration
	 * order is returned, or an empty string when there is no project or no such type.
	 */
	public static String getDefaultIssueTypeId(Project2 project) {
		if (project == null) {
			project = getFirstProject();
		}
		if (project != null) {
			Collection<IssueType> nonSubTasks = getNonSubTaskIssueTypes(project);
			for (IssueType issueType : nonSubTasks) {
				return issueType.getId();
			}			
		}
		return "";
	}

	public static String getDefaultSubTaskTypeId(Project2 project) {
		if (project == null) {
			project = getFirstProject();
		}
		if (project != null) {
			// Despite the variable name, this collection holds the project's sub-task types; the
			// first one is returned.
			Collection<IssueType> nonSubTasks = getIssueTypeSchemeManager().getSubTaskIssueTypesForProject(toProject(project));
			for (IssueType issueType : nonSubTasks) {
				return issueType.getId();
			}			
		}
		return "";
	}
	
	
	private static Project toProject(Project2 project) {
		return (Project) project.adapt(Project.class);
	}	
	
	private static Project2 toProjectHolder(Project project) {
		return managers.converter.wrapProject(project);
	}
	
	private static Issue toIssue(ScheduleItem issue) {
		return (Issue) issue.adapt(Issue.class);
	}	
	
	private static ScheduleItem toIssueHolder(Issue issue) {
		return managers.converter.wrapIssue(issue);
	}	
	
	private static I18nHelper getI18nHelper()
	{
		return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
	}	

	/**
	 * Shared manager holder used by most methods above. It is replaced wholesale by initManagers,
	 * so references taken from it earlier keep pointing at the old instance.
	 */
	static Managers managers;	
	
	public static void initManagers()
	{
		managers = new Managers();
	}
	
	/**
	 * Runs initManagers when the class is first loaded, so loading this class requires
	 * ComponentAccessor to already return working managers.
	 */
	static
	{
		initManagers();
	}

	
	/**
	 * Captures the Jira managers and the WrapperFactory instance once, when it is constructed, so
	 * later calls reuse the same references until initManagers builds a new holder.
	 */
	static class Managers
	{
		IssueManager issueManager = ComponentAccessor.getIssueManager();
		IssueLinkManager issueLinkManager = ComponentAccessor.getIssueLinkManager();
		ProjectManager projectManager = ComponentAccessor.getProjectManager();
		PermissionManager permissionManager = ComponentAccessor.getPermissionManager();		
		ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();
		WrapperFactory converter = JiraHelper2.getConverter();
	}

	public static VersionManager getVersionManager() {
		return ComponentAccessor.getVersionManager();
	}
}
