/*
 * Wraps a JIRA IssueLink as a Session. The source and destination issues are re-wrapped through
 * the WrapperFactory, ids and link-type details are read straight from the link, and remove
 * deletes the link on behalf of the logged-in user.
 */
package com.obvelin.jira.adapter;

import com.atlassian.jira.issue.link.IssueLink;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Session;

public class IssueLinkAdapter implements Session {

	private WrapperFactory mapper;

	private IssueLink issueLink;

	public IssueLinkAdapter(IssueLink issueLink, WrapperFactory mapper) {
		this.issueLink = issueLink;
		this.mapper = mapper;
	}

	public Object adapt(Class c) {
		return issueLink;
	}

	public ScheduleItem getSourceIssue() {
		return mapper.wrapIssue(issueLink.getSourceObject());
	}

	public String getLinkTypeName() {
		return issueLink.getIssueLinkType().getName();
	}

	public ScheduleItem getDestinationIssue() {
		return mapper.wrapIssue(issueLink.getDestinationObject());
	}

	public Long getSourceId() {
		return issueLink.getSourceId();
	}

	public Long getDestinationId() {
		return issueLink.getDestinationId();
	}

	/**
	 * Return the link type id.
	 */
	public Long getLinkTypeId() {
		return issueLink.getIssueLinkType().getId();
	}

	/**
	 * Any failure from the link manager, checked or unchecked, is wrapped in a ScheduleException,
	 * so callers only handle that one type.
	 */
	public void remove() throws ScheduleException {
		try {
			mapper.issueLinkManager.removeIssueLink(issueLink, WrapperFactory.getLoggedInUser());
		} catch (Exception e) {
			throw new ScheduleException(e);
		}
	}
}
