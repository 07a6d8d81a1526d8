package com.obvelin.jira.plugins;

import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.ServiceSetup;

public class PluginInitializer {
    public void initialize() {
        // Exceptions are printed and swallowed, so callers never see a failure from here.
        try {
            JiraHelper2.initializeSettings();
            ServiceSetup.setup();
            onInitialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses; runs after settings and service setup.
     */
    protected void onInitialize() {
    }
}
