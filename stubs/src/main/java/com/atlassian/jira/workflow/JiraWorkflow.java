// Stand-in for Jira's JiraWorkflow: a workflow's steps, actions and the statuses its steps stand for.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.Collection;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;

public interface JiraWorkflow {
	String getName();

	List<Status> getLinkedStatusObjects();

	Status getLinkedStatusObject(StepDescriptor step);

	StepDescriptor getLinkedStep(GenericValue status);

	Collection<ActionDescriptor> getActionsWithResult(StepDescriptor step);

	Collection<StepDescriptor> getStepsForTransition(ActionDescriptor action);
}
