// Stand-in for Jira's JiraHelper.
package com.atlassian.jira.plugin.webfragment.model;

public class JiraHelper {
}
