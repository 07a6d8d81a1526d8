/*
 * Assembles the model map that a Gantt page is rendered from: license and activation flags,
 * localized texts, page identity, and a JSON string of system data for client scripts.
 * buildContextDataForProject resolves a project key to its numeric id and hands it to
 * buildContextData. buildContextData initializes the shared plugin context before it reads the
 * settings and the cache store. The same module goes to the license checker, the context helper
 * and the share-context builder, so all flags describe one module.
 */
package com.obvelin.jira.plugins.service.handler;

import com.obvelin.jira.module.ContextModule;
import com.obvelin.jira.model.IssueRef;
import com.obvelin.jira.util.AppUtil;
import com.obvelin.jira.util.ContextHelper;
import com.obvelin.jira.util.LicenseChecker;
import com.obvelin.jira.util.StringUtil;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;

import java.util.Map;

import net.sf.json.JSONObject;

public class GanttContextBuilder {
    
    /**
     * When no project matches the key, contextData stays null and is passed on unchanged as the
     * module context data.
     */
    public static Map<String, Object> buildContextDataForProject(ContextModule module,
            String projectKey, String pageTitle) {
        Long contextData = null;
        IssueRef selectedProject = AppUtil.findProjectRef(projectKey);
        if (selectedProject != null)
            contextData = selectedProject.getId();
        return buildContextData(module, contextData, pageTitle);
    }
    
    public static Map<String, Object> buildContextData(ContextModule module,
            Long contextData, String pageTitle) {
        PluginContext pContext = PluginContext.getInstance();
        // init runs on every call before getSettings, so the settings and cache store read below
        // come from an initialized context.
        pContext.init();
        
        Map<String, Object> contextMap = AppUtil.createModelMap();
        ContextHelper contextHelper = new ContextHelper(module);
        final PluginSettings settings = pContext.getSettings();
        contextMap.put("dailyScheduleEmpty", settings.isDailyScheduleEmpty(module.isDisabled()));
        
        contextMap.put("allowed", LicenseChecker.isAllowed(module));
        contextMap.put("valid", contextHelper.isValid());
        
        contextMap.put("activated", contextHelper.isActivated());
        contextMap.put("maintainExpired", contextHelper.isMaintainExpired());
        contextMap.put("remainDays", contextHelper.getRemainDays());
        contextMap.put("freeUser", contextHelper.isFreeUser());
        
        // Only the bundle and the license-none text are escaped. The other texts go into the map
        // exactly as getText returns them.
        contextMap.put("i18nBundle", StringUtil.escape(AppUtil.getBundle()));
        
        contextMap.put("i18nWarning", AppUtil.getText("gantt.warning"));
        contextMap.put("i18nLicenseNone", StringUtil.escape(AppUtil.getText("gantt.license.none")));
        contextMap.put("i18nLicenseMissing", AppUtil.getText("gantt.licenseMissing"));
        contextMap.put("i18nDefContextLabel", AppUtil.getText("gantt.def.context.label"));
        contextMap.put("i18nInitFilterLabel", AppUtil.getText("gantt.init.filter.label"));
        
        contextMap.put("i18nCalendarDailyScheduleEmptyError", AppUtil
                .getText("gantt.calendar.dailySchedule.emptyError"));
        contextMap.put("i18nOnbeforeunloadMessage", AppUtil.getText("gantt.onbeforeunload.message"));
        
        contextMap.put("pluginId", PluginConstants.PLUGIN_ID);
        contextMap.put("pageTitle", pageTitle);
        
        // systemJSON is serialized into one string under 'systemData'. Its nested 'context' object
        // carries the share contexts for this module and the current user.
        JSONObject systemJSON = new JSONObject();
        systemJSON.put("cts", settings.getCts());
        systemJSON.put("currentUser", contextHelper.getUserContext().getUserName());
        systemJSON.put("cacheEnabled", pContext.getCacheStore().isEnabled());
        systemJSON.put("moduleId", module.getId());
        systemJSON.put("moduleContextData", contextData);
        JSONObject contextJSON = new JSONObject();
        contextJSON.put("shareContexts", StringUtil.buildShareContexts(module, contextHelper
                .getUserContext()));
        systemJSON.put("context", contextJSON);
        
        contextMap.put("systemData", systemJSON.toString());
        
        return contextMap;
    }
    
}
