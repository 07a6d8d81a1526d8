/*
 * Stores Gantt view states in records fetched through JiraHelper2.getRecord, all tied to
 * schemaVersion. A local record holds each saved state string, a user record holds each user's
 * selected context name, a multi record holds each user's ";"-separated list of context names, and
 * a share record holds ";"-separated shared names per module label. The outer class passes each
 * public call to one of two inner stores. UserContextStore builds state keys that include the
 * current user, while ShareContextStore uses keys without a user. Inner methods that call
 * currentContext, setContextValue or addContextGroup reach them through this manager, which routes
 * them to userStore, so saving a shared state also changes the user's selection. Static helpers
 * build the default column, grouping and feature flag strings.
 */
package com.obvelin.jira.gantt;

import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.StringUtil;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Settings;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;
import com.obvelin.jira.plugins.ViewSettings;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

/**
 * Stores and loads the gantt view states (contexts) of the users
 */
public class GanttStateManager
{
   /**
    * Version of the stored context records
    */
   private static final Long schemaVersion = 2L;
   /**
    * These constants are built once, when the class initialises, by running the builder methods
    * below; the builders return a new string on each call, so callers needing a fresh copy can
    * call them directly.
    */
   public static final String defaultGroupFlags = defaultGroupSettings();
   public static final String defaultColumnFlags = defaultColumnSettings();
   public static final String emptyColumnFlags = emptyColumnSettings();

   /**
    * Both stores are inner instances bound to this manager and read the same local record; they
    * differ in how they build keys into it.
    */
   private ShareContextStore shareStore = new ShareContextStore();
   private UserContextStore userStore = new UserContextStore();

   /**
    * Default settings for <code>defaultColumnFlags</code> field
    * @return default value of user column settings
    */
   public static String defaultColumnSettings()
   {
      // Each GanttJson.replaceJsonValue call takes the previous result, starting from an empty
      // string, so the thirteen column keys build up into one string, each set to "true".
      String defaultColumnFlags = "";
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "TaskScheduling", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "TaskConstraint", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "CriticalTask", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "ResourceAllocation", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "DependencyScheduling", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "DependencyContainerScheduling", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "UnderEstimate", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "TodayOverdue", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "LogOverdue", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "SpentOverdue", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "WorkloadOver", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "RemainingOverdue", Boolean.TRUE.toString());
      defaultColumnFlags = GanttJson.replaceJsonValue(defaultColumnFlags, "ParentOverdue", Boolean.TRUE.toString());
      return defaultColumnFlags;
   }

   public static String emptyColumnSettings()
   {
      // Uses the same thirteen keys as defaultColumnSettings, but each value is an empty string
      // instead of "true".
      String result = "";
      result = GanttJson.replaceJsonValue(result, "TaskScheduling", "");
      result = GanttJson.replaceJsonValue(result, "TaskConstraint", "");
      result = GanttJson.replaceJsonValue(result, "CriticalTask", "");
      result = GanttJson.replaceJsonValue(result, "ResourceAllocation", "");
      result = GanttJson.replaceJsonValue(result, "DependencyScheduling", "");
      result = GanttJson.replaceJsonValue(result, "DependencyContainerScheduling", "");
      result = GanttJson.replaceJsonValue(result, "UnderEstimate", "");
      result = GanttJson.replaceJsonValue(result, "TodayOverdue", "");
      result = GanttJson.replaceJsonValue(result, "LogOverdue", "");
      result = GanttJson.replaceJsonValue(result, "SpentOverdue", "");
      result = GanttJson.replaceJsonValue(result, "WorkloadOver", "");
      result = GanttJson.replaceJsonValue(result, "RemainingOverdue", "");
      result = GanttJson.replaceJsonValue(result, "ParentOverdue", "");
      return result;
   }

   /**
    * Default settings for <code>defaultGroupFlags</code> field
    * @return default value of user grouping settings
    */
   public static String defaultGroupSettings()
   {
      // Sets six grouping keys; labels is the only one set to "false", and the other five are
      // "true".
      String defaultGroupFlags = "";
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-assignees", Boolean.TRUE.toString());
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-components", Boolean.TRUE.toString());
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-versions", Boolean.TRUE.toString());
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-issuetypes", Boolean.TRUE.toString());
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-labels", Boolean.FALSE.toString());
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-statuses", Boolean.TRUE.toString());
      return defaultGroupFlags;
   }

   public static String noneGroupSettings()
   {
      // These three keys are none of the six used by defaultGroupSettings, and each is set to
      // "true".
      String result = "";
      result = GanttJson.replaceJsonValue(result, "gantt-group-none", Boolean.TRUE.toString());
      result = GanttJson.replaceJsonValue(result, "gantt-group-scheduleCalendar", Boolean.TRUE.toString());
      result = GanttJson.replaceJsonValue(result, "gantt-group-jiraGroup", Boolean.TRUE.toString());
      return result;
   }

   public static String allGroupsOffSettings()
   {
      // Uses the same six keys as defaultGroupSettings, all set to "false".
      String defaultGroupFlags = "";
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-assignees", Boolean.FALSE.toString());
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-components", Boolean.FALSE.toString());
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-versions", Boolean.FALSE.toString());
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-issuetypes", Boolean.FALSE.toString());
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-labels", Boolean.FALSE.toString());
      defaultGroupFlags = GanttJson.replaceJsonValue(defaultGroupFlags, "gantt-group-statuses", Boolean.FALSE.toString());
      return defaultGroupFlags;
   }

   public GanttSettings createGantt(ModuleBase module)
   {
      // The key combines the current user with the name that user last selected, or "Default" when
      // none is stored, so the view opens with the state saved for that selection.
      String key = userStore.currentContextKey(module);
      Settings context = userStore.localContext();
      String settings = context.getProperty(key);
      return new ViewSettings(module, settings, this);
   }

   public GanttSettings createGanttWithKey(ModuleBase module, String key)
   {
      // Reads a named context of the current user from the same local record, whatever the user
      // currently has selected.
      String k = userStore.contextKey(module, key);
      Settings context = userStore.localContext();
      String settings = context.getProperty(k);
      return new ViewSettings(module, settings, this);
   }

   public GanttSettings createGanttForState(ModuleBase module, String state)
   {
      // The given state string goes straight to ViewSettings, with no store lookup.
      return new ViewSettings(module, state, this);
   }

   public void resetStatus(ModuleBase module)
   {
      // Drops the current context's stored state when it carries no StatusId value; see
      // clearStatusContext.
      userStore.clearStatusContext(module);
   }

   public String getUserKey()
   {
      return JiraHelper2.getUnresolvedStatusIds();
   }

   public String getUserGroupSuffix()
   {
      // Wraps the current user's "-1" field in semicolons, matching the ";"-separated token lists
      // kept in the records.
      String keyGroups = ";";
      Issue2 user = JiraHelper2.getCurrentUserHolder();
      keyGroups += user.getField("-1") + ";";
      return keyGroups;
   }

   public String getLastState()
   {
      TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
      return config.getDateFormat();
   }

   abstract class ContextStoreBase
   {
      /**
       * This one record holds every saved state string for both stores; only the key layout
       * differs between them.
       */
      private static final String localContextKey = "jgcp-user-local-context";

      protected Settings localContext()
      {
         // Each record is fetched by name together with schemaVersion, so every store here reads
         // records of the same schema version.
         return JiraHelper2.getRecord(localContextKey, schemaVersion);
      }

      public void removeContext(ModuleBase module, String context)
      {
         String key = contextKey(module, context);
         Settings storage = localContext();
         // Removal happens only when the key is among the record's property names, so removing an
         // absent context leaves the record unchanged.
         if (storage.getPropertyNames().contains(key))
         {
            storage.removeProperty(key);
         }
      }

      public void copyContextValue(ModuleBase module, String valueContext, String newContext)
      {
         // When the source context has no stored value, nothing is written. Otherwise the target's
         // value is overwritten. For userStore both keys belong to the current user.
         String valueKey = contextKey(module, valueContext);
         Settings storage = localContext();
         String prop = storage.getProperty(valueKey);
         if (prop != null)
         {
            String key = contextKey(module, newContext);
            storage.setProperty(key, prop);
         }
      }

      public void resetContextValue(ModuleBase module, String context)
      {
         String key = contextKey(module, context);
         localContext().removeProperty(key);
         // currentContext and setContextValue are not declared in this class, so they resolve to
         // the enclosing manager and act on the user store; resetting the selected context makes
         // "Default" the selection.
         if (currentContext(module).equals(context))
         {
            setContextValue(module, "Default");
         }
      }

      public void removeContextByHandle(Issue2 handle, ModuleBase module, String context)
      {
         // The handle's "-1" field takes the place of the current user in the key, so another
         // user's state is removed, but the selection check still reads the current user's
         // selection.
         String key = contextKeyFor(handle.getField("-1"), module, context);
         localContext().removeProperty(key);
         if (currentContext(module).equals(context))
         {
            setContextValue(module, "Default");
         }
      }

      public String contextKey(ModuleBase module, String context)
      {
         // The user part of this key is empty. ShareContextStore keeps this form, while
         // UserContextStore overrides it with the current user.
         return module.buildKey("", context);
      }

      protected String contextKeyFor(String user, ModuleBase module, String context)
      {
         return module.buildKey(user, context);
      }

      public String currentContextKey(ModuleBase module)
      {
         // Because contextKey is overridden, userStore gets the user-scoped key here, while
         // ShareContextStore replaces this whole method with the module label.
         String context = currentContext(module);
         return contextKey(module, context);
      }

      public void saveContextValue(ModuleBase module, String context, String value)
      {
         String key = contextKey(module, context);
         // Writes through userStore's localContext, the same record localContext() returns, then
         // adds the name to the current user's context list through the manager.
         userStore.localContext().setProperty(key, value);
         // Assume that the context now exists
         addContextGroup(module, context);
      }

      public String loadContextValueFor(ModuleBase module, String context)
      {
         // When no state is stored under the key, a RuntimeException is thrown with the localized
         // "gantt.error.contextNotfound" text and the context name, so callers must expect it for
         // unknown contexts.
         String key = contextKey(module, context);
         Settings storage = localContext();
         if (storage.hasProperty(key))
         {
            return storage.getProperty(key);
         }
         throw new RuntimeException(JiraHelper2.getTextWithArgs("gantt.error.contextNotfound", context));
      }

      protected boolean hasContext(ModuleBase module, String user, String context)
      {
         // Checks the state of an explicitly named user rather than the current one;
         // resolveContextValue uses this to test whether a "Default" state exists.
         String key = contextKeyFor(user, module, context);
         return localContext().hasProperty(key);
      }

      /**
       * Builds the module specific key for the given name
       * @param context the name
       * @return the key
       */
      protected String scopedKey(String context, ModuleBase module)
      {
         return module.buildShortKey(context);
      }

      /**
       * This finds a key within a context
       */
      public String loadOptionValue(ModuleBase module, String context, GanttSetting option, String defaultValue)
      {
         // Reads the option from the context's stored JSON object. When no state is stored, the
         // state is empty, the JSON is not an object or parsing throws, the value comes from
         // module.getPropertyValue with defaultValue instead.
         String key = contextKey(module, context);
         Settings storage = localContext();
         if (storage.hasProperty(key))
         {
            String settings = storage.getProperty(key);
            if (settings != null && !settings.equals(""))
            {
               try
               {
                  JSON json = JSONSerializer.toJSON(settings);
                  if (json instanceof JSONObject)
                  {
                     JSONObject jsonSettings = (JSONObject) json;
                     String valueOption = jsonSettings.optString(option.getKey());
                     if (valueOption != null)
                        return valueOption;
                  }
               }
               catch (Throwable ex)
               {
                  // Any Throwable from parsing is only logged at debug level, so a malformed
                  // stored state falls through to the module value.
                  GanttLog.debug("Syntax error: " + settings);
               }
            }
         }
         // If an option isn't set then the Jira option is used
         return module.getPropertyValue(option, defaultValue);
      }

      /**
       * Loads the stored value of a key
       */
      public String loadRawContextValue(String key)
      {
         // The key is used exactly as given, with no user or module scoping applied.
         Settings storage = localContext();
         return storage.getProperty(key);
      }
   }

   class UserContextStore extends ContextStoreBase
   {
      /**
       * The multi record keeps each user's list of context names per module, and the user record
       * keeps the name that user has selected.
       */
      private static final String multiContextKey = "jgcp-user-multi-context";
      private static final String userContextKey = "jgcp-user-context";

      protected Settings userContext()
      {
         return JiraHelper2.getRecord(userContextKey, schemaVersion);
      }

      protected Settings multiContext()
      {
         return JiraHelper2.getRecord(multiContextKey, schemaVersion);
      }

      /**
       * A user's own states are kept under that user's key, as hasContext and
       * removeContextByHandle read them. Shared states keep the base key, without a user.
       */
      @Override
      public String contextKey(ModuleBase module, String context)
      {
         return contextKeyFor(JiraHelper2.getCurrentUserKey(), module, context);
      }

      public void clearStatusContext(ModuleBase module)
      {
         String context = currentContext(module);
         // A null default is passed so that a null result can signal that neither the stored state
         // nor the module supplied a StatusId.
         String state = loadOptionValue(module, context, GanttSetting.StatusId, null);
         // Delete the context if it has no saved state
         if (state == null)
         {
            removeContext(module, context);
         }
      }

      /**
       * The current context group name
       */
      public String currentContext(ModuleBase module)
      {
         String context = null;
         // Without a current user the selection record is not read, and the result falls back to
         // "Default".
         if (JiraHelper2.getCurrentUserHolder() != null)
         {
            // Check for a group context
            String key = scopedKey(JiraHelper2.getCurrentUserKey(), module);
            Settings storage = userContext();
            if (storage != null)
               context = storage.getProperty(key);
         }
         // If it's not set then "Default" is returned
         if (context == null || context.trim().length() == 0)
            context = "Default";
         return context;
      }

      public void addContextValue(ModuleBase module, String context)
      {
         // A null name is ignored, so the list never gains a "null" token.
         if (context == null)
            return;
         Settings storage = multiContext();
         if (storage != null)
         {
            // This key uses the current user's "-1" field, while contextValues and
            // removeContextValue build theirs from getCurrentUserKey.
            String key = scopedKey(JiraHelper2.getCurrentUserHolder().getField("-1"), module);
            String current = storage.getProperty(key);
            if (current == null)
               current = "";
            // A name already in the list is not added again.
            if (StringUtil.containsToken(current, ";", context))
               return;
            // On the first add, "Default" is put in front. Example: an empty list plus "Sprint"
            // stores "Default;Sprint;", and a later "Release" stores "Release;Default;Sprint;".
            if (current.indexOf("Default;") < 0 && !"Default".equals(context))
               context = "Default;" + context;
            storage.setProperty(key, context + ";" + current);
         }
      }

      public void setContextValue(ModuleBase module, String context)
      {
         // Stores the selection under the current user's scoped key, which currentContext reads
         // back. The name is not checked against the user's context list.
         String key = JiraHelper2.getCurrentUserKey();
         Settings storage = userContext();
         if (storage != null)
            storage.setProperty(scopedKey(key, module), context);
      }

      public void removeContextValue(ModuleBase module, String context)
      {
         if (context == null)
            return;
         String key = scopedKey(JiraHelper2.getCurrentUserKey(), module);
         Settings storage = multiContext();
         if (storage != null)
         {
            String current = storage.getProperty(key);
            // When the name is not a token of the list, the record is left unchanged.
            if (!StringUtil.containsToken(current, ";", context))
               return;
            storage.setProperty(key, StringUtil.removeToken(current, ";", context));
         }
      }

      public void removeContextValueFor(Issue2 issue, ModuleBase module, String context)
      {
         if (context == null)
            return;
         // Takes the user part of the key from the issue's "" field rather than the current user,
         // so another user's list can be edited.
         String key = scopedKey(issue.getField(""), module);
         Settings storage = multiContext();
         if (storage != null)
         {
            String current = storage.getProperty(key);
            if (!StringUtil.containsToken(current, ";", context))
               return;
            storage.setProperty(key, StringUtil.removeToken(current, ";", context));
         }
      }

      public String[] contextValues(ModuleBase module)
      {
         if (JiraHelper2.getCurrentUserHolder() != null)
         {
            String key = scopedKey(JiraHelper2.getCurrentUserKey(), module);
            Settings storage = multiContext();
            if (storage != null)
            {
               String settings = storage.getProperty(key);
               // Example: a stored "Default;Sprint;" splits into {"Default", "Sprint"}, because
               // String.split drops the trailing empty token.
               if (settings != null)
                  return settings.split(";");
            }
         }
         // This fallback applies when there is no current user, no record or no stored list.
         return new String[] { "Default" };
      }

      /**
       * Check which context value is applied for a user
       * @param user the user
       * @return the stored context value
       */
      public String resolveContextValue(ModuleBase module, Issue2 user)
      {
         if (user != null)
         {
            // The user's "" field names both the list entry and the user part of the state key
            // checked by hasContext.
            String userName = user.getField("");
            String key = scopedKey(userName, module);
            Settings storage = multiContext();
            if (storage != null)
            {
               boolean hasCont = hasContext(module, userName, "Default");
               String context = storage.getProperty(key);
               if (context != null)
               {
                  if (!hasCont)
                  {
                     // When no "Default" state is saved for that user, the Default token is
                     // removed. Example: "Default;Sprint;" becomes "Sprint;", and a bare "Default"
                     // becomes "".
                     if (context.indexOf("Default;") > -1)
                     {
                        return context.replace("Default;", "");
                     }
                     else if (context.indexOf("Default") > -1)
                     {
                        return context.replace("Default", "");
                     }
                  }
                  return context;
               }
               else if (hasCont)
               {
                  // With no stored list but a saved "Default" state, the answer is "Default".
                  return "Default";
               }
            }
         }
         // The key is not stored if this is the default
         return "";
      }
   }

   class ShareContextStore extends ContextStoreBase
   {
      private static final String shareContextKey = "jgcp-user-share-context";
      private static final String pfKeyPrefix = "g-pf-";

      /**
       * The share record keeps, under each module label, the ";"-separated names of the contexts
       * shared there.
       */
      protected Settings shareContext()
      {
         return JiraHelper2.getRecord(shareContextKey, schemaVersion);
      }

      public void addShareValue(ModuleBase module, String group)
      {
         if (group == null)
         {
            return;
         }

         String key = currentContextKey(module);
         Settings storage = shareContext();
         if (storage != null)
         {
            String current = storage.getProperty(key);
            if (!StringUtil.containsToken(current, ";", group))
            {
               return;
            }
            storage.setProperty(key, StringUtil.removeToken(current, ";", group));
         }
      }

      public void prependShareValue(ModuleBase module, String group)
      {
         if (group == null)
            return;
         Settings storage = shareContext();
         if (storage != null)
         {
            String key = currentContextKey(module);
            String current = storage.getProperty(key);
            // A missing entry counts as an empty list, so the first name stored becomes "Team;".
            // Prepending "Ops" then gives "Ops;Team;".
            if (current == null)
               current = "";
            if (StringUtil.containsToken(current, ";", group))
               return;
            storage.setProperty(key, group + ";" + current);
         }
      }

      public boolean hasShareValue(ModuleBase module, String group)
      {
         Settings storage = shareContext();
         if (storage != null)
         {
            // The lookup goes through the label-based currentContextKey, so the answer is per
            // module label and not per user.
            String current = storage.getProperty(currentContextKey(module));
            return StringUtil.containsToken(current, ";", group);
         }
         return false;
      }

      /**
       * Returns the stored share state of the module
       * @return the stored share state, or an empty string
       */
      public String getShareState(ModuleBase module)
      {
         if (JiraHelper2.getCurrentUserHolder() != null)
         {
            // The label is passed through stripCustomFieldKey before the lookup, so labels that
            // differ only in the "g-pf-" segment read the same entry.
            String key = stripCustomFieldKey(currentContextKey(module));
            Settings storage = shareContext();
            if (storage != null)
            {
               String context = storage.getProperty(key);
               if (context != null)
               {
                  return context;
               }
            }
         }
         // The key is not stored if this is the default
         return "";
      }

      @Override
      public String currentContextKey(ModuleBase module)
      {
         // Share records are keyed by module.getLabel() rather than by contextKey. hasShareValue,
         // prependShareValue and addShareValue therefore all work on one entry per label.
         return module.getLabel();
      }

      protected String stripCustomFieldKey(String key)
      {
         // Example: "abc;g-pf-123;x" has the prefix at 4 and the next ';' at 12, giving "abc;g-pf"
         // + ";x" = "abc;g-pf;x". The dash and the text after it up to the semicolon are dropped.
         int p = key.indexOf(pfKeyPrefix);
         if (p >= 0)
         {
            int q = key.indexOf(';', p + pfKeyPrefix.length());
            key = key.substring(0, p + "g-pf".length()) + key.substring(q);
         }
         return key;
      }

      @Override
      public void saveContextValue(ModuleBase module, String context, String settings)
      {
         // Uses the inherited contextKey, which has no user part, so the shared state is stored
         // once for all users, apart from any user's own states.
         String key = contextKey(module, context);
         Settings local = localContext();
         // A name not yet shared under this label is prepended to the label's list, and its share
         // users start as a JSON array holding the current user, checked, stored per module id and
         // context name.
         if (!hasShareValue(module, context))
         {
            prependShareGroup(module, context);

            TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
            JSONArray users = new JSONArray();
            JSONObject user = new JSONObject();
            user.put("name", JiraHelper2.getCurrentUserKey());
            user.put("checked", true);
            users.add(user);
            config.setShareUsers(module.getId(), context, users.toString());
         }
         else
         {
            try
            {
               // Compare the custom field filters of the new and the stored settings
               //
               // Extract new filter
               String newSettings = ((JSONObject) (JSONSerializer.toJSON(settings))).getString("customFields");
               if (newSettings == null)
                  newSettings = "";

               // Extract stored filter
               String oldSettings = ((JSONObject) (JSONSerializer.toJSON(local.getProperty(key)))).getString("customFields");
               if (oldSettings == null)
                  oldSettings = "";

               // If the custom field filter changed, bumpConfigTimestamp is called on the
               // config. An unchanged filter leaves the config as it is.
               if (!oldSettings.equals(newSettings))
               {
                  TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
                  config.bumpConfigTimestamp();
               }
            }
            catch (Exception e)
            {
               // The failure is only logged, and the save below still goes ahead.
               GanttLog.debug("ganttStateStore: setGanttState errey message = " + e.getMessage());
            }
         }

         // The current context shares this name
         setContextValue(module, context);
         // Save the local settings
         local.setProperty(key, settings);
      }

      public String savedState(ModuleBase module)
      {
         // The state shared under the current context name, where saveContextValue stores it.
         String context = GanttStateManager.this.currentContext(module);
         String key = contextKey(module, context);
         Settings storage = localContext();
         if (storage.hasProperty(key))
            return storage.getProperty(key);
         // Throws the same localized "gantt.error.contextNotfound" error as loadContextValueFor
         // when nothing has been shared under that name.
         throw new RuntimeException(JiraHelper2.getTextWithArgs("gantt.error.contextNotfound", context));
      }
   }

   /**
    * Modifies the context list
    */
   public void removeGroupValue(ModuleBase module, String context)
   {
      // Removes the name only from the current user's list. The saved state and the selection are
      // left as they are.
      userStore.removeContextValue(module, context);
   }

   public void removeStateFor(Issue2 user, ModuleBase module, String context)
   {
      // Edits the list of the user given by the issue's "" field.
      userStore.removeContextValueFor(user, module, context);
   }

   public void removeContextFor(Issue2 user, ModuleBase module, String context)
   {
      // Removes the given user's saved state and, if the current user has that name selected,
      // selects "Default".
      userStore.removeContextByHandle(user, module, context);
   }

   /**
    * These handle controlled context
    */
   public void addShareGroup(ModuleBase module, String context)
   {
      shareStore.addShareValue(module, context);
   }

   public void setContextValue(ModuleBase module, String context)
   {
      // Only the selection changes; the name is not added to the user's list.
      userStore.setContextValue(module, context);
   }

   public void addContextGroup(ModuleBase module, String context)
   {
      userStore.addContextValue(module, context);
   }

   public void prependShareGroup(ModuleBase module, String context)
   {
      shareStore.prependShareValue(module, context);
   }

   public void copyContext(ModuleBase module, String valueContext, String newContext)
   {
      // Copies within the current user's states; the target name is not added to the list.
      userStore.copyContextValue(module, valueContext, newContext);
   }

   public void saveContext(ModuleBase module, String context, String state)
   {
      // Stores the state under the current user's key and adds the name to the list, but leaves
      // the selection unchanged.
      userStore.saveContextValue(module, context, state);
   }

   public void saveShareContext(ModuleBase module, String context, String state)
   {
      // Stores the state under the user-less key, makes the name the current user's selection, and
      // may set share users or bump the config timestamp.
      shareStore.saveContextValue(module, context, state);
   }

   public void resetContext(ModuleBase module, String context)
   {
      userStore.resetContextValue(module, context);
   }

   public void resetShareContext(ModuleBase module, String context)
   {
      // Removes the user-less shared state, and switches the current user's selection to "Default"
      // when it matched.
      shareStore.resetContextValue(module, context);
   }

   /**
    * Supports the load context
    */
   public String loadContextValue(ModuleBase module, String name)
   {
      // Throws when the current user has no state under that name.
      return userStore.loadContextValueFor(module, name);
   }

   public String loadRawValue(String key)
   {
      // The caller must pass a fully built key; no user or module scoping is added.
      return userStore.loadRawContextValue(key);
   }

   public String getShareState(ModuleBase module)
   {
      return shareStore.getShareState(module);
   }

   public String getSharedState(ModuleBase module)
   {
      // Throws when nothing is shared under the user's current selection.
      return shareStore.savedState(module);
   }

   public String getCurrentContextValue(ModuleBase module)
   {
      // Returns the user-scoped key of the current selection, not the state stored under it.
      return userStore.currentContextKey(module);
   }

   public String getShareStateForCurrent(ModuleBase module)
   {
      // Uses the base contextKey, not the label override: the key, without a user, under which
      // the current context was shared.
      return shareStore.contextKey(module, currentContext(module));
   }

   public String currentContext(ModuleBase module)
   {
      return userStore.currentContext(module);
   }

   public String[] getGroups(ModuleBase module)
   {
      return userStore.contextValues(module);
   }

   public String resolveGroup(ModuleBase module, Issue2 user)
   {
      // Returns "" when the user is null, no list is stored and no "Default" state exists.
      return userStore.resolveContextValue(module, user);
   }

   public static String defaultFeatureSettings()
   {
      String result = "";
      // Common keys are set first and then the standard keys, all to "true", in one string built
      // by successive replaceJsonValue calls.
      for (int i = 0; i < PluginConstants.commonFeatureKeys.length; i++)
      {
         result = GanttJson.replaceJsonValue(result, PluginConstants.commonFeatureKeys[i], Boolean.TRUE.toString());
      }
      for (int i = 0; i < PluginConstants.standardFeatureKeys.length; i++)
      {
         result = GanttJson.replaceJsonValue(result, PluginConstants.standardFeatureKeys[i], Boolean.TRUE.toString());
      }
      return result;
   }

   public static String defaultExtendedFeatureSettings()
   {
      String result = "";
      // Built the same way as defaultFeatureSettings, but with the extended keys in place of the
      // standard ones.
      for (int i = 0; i < PluginConstants.commonFeatureKeys.length; i++)
      {
         result = GanttJson.replaceJsonValue(result, PluginConstants.commonFeatureKeys[i], Boolean.TRUE.toString());
      }
      for (int i = 0; i < PluginConstants.extendedFeatureKeys.length; i++)
      {
         result = GanttJson.replaceJsonValue(result, PluginConstants.extendedFeatureKeys[i], Boolean.TRUE.toString());
      }
      return result;
   }
}
