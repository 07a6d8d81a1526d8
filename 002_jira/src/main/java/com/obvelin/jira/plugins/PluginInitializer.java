package com.obvelin.jira.plugins;

import com.obvelin.jira.core.DependencySchedule;
import com.obvelin.jira.core.JiraHelper2;

public class PluginInitializer {
    public void initialize() {
        // Exceptions are printed and rethrown, so callers see a failure from here.
        try {
            JiraHelper2.initManagers();
            DependencySchedule.initDependencyTypes();
            onInitialize();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Plugin initialization failed", e);
        }
    }

    /**
     * Hook for subclasses; runs after settings and service setup.
     */
    protected void onInitialize() {
    }
}
