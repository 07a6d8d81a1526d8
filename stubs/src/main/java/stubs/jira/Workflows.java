// The stand-in's workflows: Jira's default workflow run by the served osworkflow engine over its memory store.
package stubs.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflow;
import com.opensymphony.workflow.config.DefaultConfiguration;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/** Every project uses the one workflow, "jira"; each issue has a workflow entry, whose step stands for its status. */
public class Workflows implements WorkflowManager, WorkflowSchemeManager {
	static final String NAME = "jira";
	static final String INITIAL_STATUS = "1";

	private final Store store;
	private final DefaultConfiguration configuration = new DefaultConfiguration();

	Workflows(Store store) {
		this.store = store;
		try {
			configuration.load(getClass().getResource("osworkflow.xml"));
		} catch (WorkflowException e) {
			throw new IllegalStateException(e);
		}
	}

	public JiraWorkflow getWorkflow(String name) {
		return NAME.equals(name) ? new JiraWorkflowImpl() : null;
	}

	public Workflow makeWorkflow(String userName) {
		Workflow workflow = new BasicWorkflow(userName);
		workflow.setConfiguration(configuration);
		return workflow;
	}

	/**
	 * The project is ignored, so every project gets the same one-entry map naming the single
	 * "jira" workflow. Jira reads this map from the project's own workflow scheme.
	 */
	public Map<String, String> getWorkflowMap(Project project) {
		return Collections.singletonMap("0", NAME);
	}

	private WorkflowDescriptor descriptor() {
		try {
			return configuration.getWorkflow(NAME);
		} catch (WorkflowException e) {
			throw new IllegalStateException(e);
		}
	}

	private StepDescriptor step(String statusId) {
		for (Object step : descriptor().getSteps()) {
			if (statusId.equals(((StepDescriptor) step).getMetaAttributes().get("jira.status.id"))) {
				return (StepDescriptor) step;
			}
		}
		throw new IllegalArgumentException("No workflow step has the status " + statusId);
	}

	/** A new workflow entry, standing at the step of the given status. */
	long createEntry(String statusId) {
		try {
			long entry = makeWorkflow(null).initialize(NAME, 1, new HashMap());
			WorkflowStore steps = configuration.getWorkflowStore();
			Step current = (Step) steps.findCurrentSteps(entry).get(0);
			int target = step(statusId).getId();
			if (current.getStepId() != target) {
				steps.moveToHistory(current);
				steps.createCurrentStep(entry, target, null, new Date(), null, "Underway", new long[] { current.getId() });
			}
			return entry;
		} catch (WorkflowException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Moves the issue along the action: its status becomes the status of the step the action leads
	 * to; its resolution is the "resolution" parameter, or taken off where the action says so. The
	 * issue is then stored with the action's event.
	 */
	ErrorCollection transition(IssueImpl issue, int actionId, Map params, User user) {
		SimpleErrorCollection errors = new SimpleErrorCollection();
		long entry = issue.getLong("workflowId").longValue();
		try {
			makeWorkflow(user == null ? null : user.getName()).doAction(entry, actionId, params);
			Step current = (Step) configuration.getWorkflowStore().findCurrentSteps(entry).get(0);
			Map<?, ?> stepMeta = descriptor().getStep(current.getStepId()).getMetaAttributes();
			Map<?, ?> actionMeta = descriptor().getAction(actionId).getMetaAttributes();
			issue.setStatusId((String) stepMeta.get("jira.status.id"));
			if (params.get("resolution") != null) {
				issue.setResolutionId(params.get("resolution").toString());
			} else if ("true".equals(actionMeta.get("stubs.clear.resolution"))) {
				issue.setResolutionId(null);
			}
			store.issueComponent().write(issue, user, Long.valueOf((String) actionMeta.get("stubs.event.id")));
		} catch (WorkflowException e) {
			errors.addErrorMessage(e.getMessage());
		}
		return errors;
	}

	private class JiraWorkflowImpl implements JiraWorkflow {
		private final WorkflowDescriptor descriptor = descriptor();

		public String getName() {
			return NAME;
		}

		public List<Status> getLinkedStatusObjects() {
			List<Status> result = new ArrayList<Status>();
			for (Object step : descriptor.getSteps()) {
				result.add(getLinkedStatusObject((StepDescriptor) step));
			}
			return result;
		}

		public Status getLinkedStatusObject(StepDescriptor step) {
			return store.statuses.get(step.getMetaAttributes().get("jira.status.id"));
		}

		public StepDescriptor getLinkedStep(GenericValue status) {
			return step(status.getString("id"));
		}

		public Collection<ActionDescriptor> getActionsWithResult(StepDescriptor step) {
			List<ActionDescriptor> result = new ArrayList<ActionDescriptor>();
			for (ActionDescriptor action : actions()) {
				if (action.getUnconditionalResult().getStep() == step.getId() && !result.contains(action)) {
					result.add(action);
				}
			}
			return result;
		}

		public Collection<StepDescriptor> getStepsForTransition(ActionDescriptor action) {
			List<StepDescriptor> result = new ArrayList<StepDescriptor>();
			for (Object step : descriptor.getSteps()) {
				if (((StepDescriptor) step).getActions().contains(action)) {
					result.add((StepDescriptor) step);
				}
			}
			return result;
		}

		private List<ActionDescriptor> actions() {
			List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>(descriptor.getInitialActions());
			actions.addAll(descriptor.getGlobalActions());
			for (Object step : descriptor.getSteps()) {
				actions.addAll(((StepDescriptor) step).getActions());
			}
			return actions;
		}
	}
}
