// Stand-in for Jira's UserEventListener.
package com.atlassian.jira.event.user;

public interface UserEventListener {
}
