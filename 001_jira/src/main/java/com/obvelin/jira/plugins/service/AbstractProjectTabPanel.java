/*
 * Base for project browse tabs: each subclass supplies a module and a page title, and the tab
 * renders its "view" template with system data built from that module, the browsed project's id
 * and the title. Whether the tab appears is decided per module by ProjectItemCondition, after the
 * browsed project is wrapped as a Project2.
 */
package com.obvelin.jira.plugins.service;

import com.atlassian.jira.plugin.projectpanel.impl.GenericProjectTabPanel;
import com.atlassian.jira.project.browse.BrowseContext;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.adapter.WrapperFactory;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ProjectItemCondition;
import com.obvelin.jira.plugins.service.gantt.SystemDataBuilder;

public abstract class AbstractProjectTabPanel extends GenericProjectTabPanel {

    public AbstractProjectTabPanel() {
        super(JiraHelper2.getAuthenticationContext());
    }

    @Override
    public String getHtml(BrowseContext ctx) {
        return descriptor.getHtml("view",
                SystemDataBuilder.buildSystemData(getModule(), ctx.getProject().getId(), getPageTitle()));
    }

    @Override
    public boolean showPanel(BrowseContext ctx) {
        return showProjectPanel(WrapperFactory.getInstance().wrapProject(ctx.getProject()));
    }

    abstract String getPageTitle();

    abstract ModuleBase getModule();

    /**
     * showPanel calls this after wrapping the project, so overriding it changes visibility both
     * for the tab and for any caller that already holds a Project2.
     */
    public boolean showProjectPanel(Project2 project) {
        return ProjectItemCondition.canDisplayInProjectTab(getModule(), project);
    }

}
