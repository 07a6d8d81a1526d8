/*
 * Base for project tab panels that render a view template and decide their own visibility from
 * plugin settings. getHtml passes the subclass's module and the project id to the descriptor's
 * "view" template. showPanel turns the browsed project into an IssueKind and applies the setting
 * checks in showProjectPanel. getModule is package-private, so subclasses must live in this
 * package.
 */
package com.obvelin.jira.plugins.service;

import com.atlassian.jira.plugin.projectpanel.impl.GenericProjectTabPanel;
import com.atlassian.jira.project.browse.BrowseContext;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.model.IssueKind;
import com.obvelin.jira.model.factory.ProjectContextFactory;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;
import com.obvelin.jira.plugins.service.support.PanelParameters;
import com.obvelin.jira.storage.ProjectStorage;
import com.obvelin.jira.views.ViewDefinition;

public abstract class AbstractProjectTabPanel extends GenericProjectTabPanel
{
  public AbstractProjectTabPanel()
  {
    super(JiraHelper2.getTabDescriptor());
  }

  public String getHtml(BrowseContext context)
  {
    return this.descriptor.getHtml("view", PanelParameters.build(getModule(), context.getProject().getId()));
  }

  public boolean showPanel(BrowseContext context)
  {
    return showProjectPanel(ProjectContextFactory.create().forProject(context.getProject()));
  }

  public boolean showProjectPanel(IssueKind issueKind)
  {
    PluginSettings settings = PluginContext.getInstance().getSettings();

    ProjectStorage storage = getModule().getStorage();
    // Hidden only when all three hold: access is restricted, sharing is off and the module's
    // storage has no value.
    if ((settings.isRestricted()) && (!settings.isShareEnabled()) && (storage.getValue() == null)) {
      return false;
    }
    boolean isStorageReady = getModule().isFeatureEnabled();
    // The panel shows only if both the given issue kind and the default one are visible under the
    // same storage-readiness flag.
    return (settings.isVisible(issueKind, isStorageReady)) && (settings.isVisible(JiraHelper2.getDefaultIssueKind(), isStorageReady));
  }

  abstract ViewDefinition getModule();
}
