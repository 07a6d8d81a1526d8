// Stand-in for Jira's UserEvent.
package com.atlassian.jira.event.user;

public class UserEvent {
}
