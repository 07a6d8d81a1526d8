// Stand-in for Jira's FieldConfig.
package com.atlassian.jira.issue.fields.config;

public interface FieldConfig {
}
