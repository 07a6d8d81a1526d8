/*
 * Feeds the About page with the plugin version, server id, Jira license type and details of the
 * license cached when the action is built. It also builds a mailto link that pre-fills these
 * values. License getters fall back to "" or false when no license is cached.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.greenhopper.PluginInfo;
import com.obvelin.jira.license.LicenseInfo;

public class GanttAboutAction extends BaseAction
{
   private LicenseInfo license;

   public GanttAboutAction()
   {
      // Runs after BaseAction's constructor has set the cache, so the license is fixed for this
      // action instance.
      license = getCachedState().getLicense();
   }

   public String getVersion()
   {
      return PluginInfo.getVersion();
   }

   public String getServerId()
   {
      return PluginInfo.getServerId();
   }

   public String getJiraLicenseType()
   {
      return PluginInfo.getJiraLicenseType();
   }

   public String getContactURL()
   {
      // The subject and body are percent-encoded by hand: %20 is a space and %0A a line break, so
      // the body shows server id, version and license type on separate lines.
      StringBuilder builder = new StringBuilder("mailto:contact@vendor.example?subject=Questions%20on%20JIRA%20Gantt-chart%20Project&body=JIRA%20Server%20ID:");
      builder.append(getServerId());
      builder.append("%0APlugin%20version:");
      builder.append("%20").append(getVersion());
      builder.append("%0ALicense%20Type:%20");
      builder.append(getJiraLicenseType());
      builder.append("%0A");
      return builder.toString();
   }

   public boolean isLicense()
   {
      return license != null;
   }
   
   public boolean isJiraLicenseManaged()
   {
      return getSettings().isJiraLicenseManaged();
   }

   public String getLicenseType()
   {
      if (license == null)
         return "";
      return license.getLicenseType();
   }

   public boolean isEvaluationLicense()
   {
      if (license == null)
         return false;
      return license.isEvaluation();
   }
}
