/*
 * Gathers schedule items together with issues reachable through a configured child link, then
 * builds a task model from them. addLinkedIssues seeds a set with the input ids, walks links
 * depth-first from each item, and appends newly found issues to the same collection. The settings
 * and the builder are fetched once on first use and cached, and subclasses can swap the builder or
 * the result view.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.calc.TaskBuilder;
import com.obvelin.jira.calc.TaskTreeBuilder;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Session;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class AbstractLinkedIssueCollector {

	private TimeTrackingSettings context = null;
	private TaskBuilder builder;

	/**
	 * Loads the registry first, so later getContext calls can read its config.
	 */
	protected AbstractLinkedIssueCollector() {
		ServiceRegistry.getInstance().loadIfNeeded();
	}

	protected TimeTrackingSettings getContext() {
		if (context == null) {
			context = ServiceRegistry.getInstance().getConfig();
		}
		return context;
	}

	protected TaskEncoder createResultView(ModuleBase module, GanttSettings settings) {
		return new TaskEncoder();
	}

	/**
	 * For example, with items 1 and 2 both linking to issue 3, issue 3 is added once, and 1 and 2
	 * are never re-added.
	 */
	protected void addLinkedIssues(Collection<ScheduleItem> items) {
		HashSet<Long> all = new HashSet<>();
		for (ScheduleItem item : items) {
			all.add(item.getId());
		}
		List<ScheduleItem> linked = new ArrayList<>();
		for (ScheduleItem item : items) {
			collectLinkedIssues(item, all, linked);
		}
		// Appending only after the loop leaves items unchanged while it is being iterated.
		items.addAll(linked);
	}

	// Recursively follows inward or outward links, adding each issue not seen yet.
	private void collectLinkedIssues(ScheduleItem item, HashSet<Long> existAll, List<ScheduleItem> linked) {
		TimeTrackingSettings context = getContext();
		// With no child link configured, there is nothing to follow.
		if (context.getCustomChildLink() == null) {
			return;
		}
		Collection<Session> subSessions;
		// Direct mode follows inward links to their source issues; otherwise, outward links lead
		// to their destinations.
		if (context.isCustomDirectLink()) {
			subSessions = JiraHelper2.getInwardLinks(item.getId());
			for (Session session : subSessions) {
				if (context.matchesChildLink(session)) {
					ScheduleItem root = session.getSourceIssue();
					Long id = root.getId();
					// Marking the id before recursing stops cycles from looping forever.
					if (!existAll.contains(id)) {
						existAll.add(id);
						linked.add(root);
						collectLinkedIssues(root, existAll, linked);
					}
				}
			}
		} else {
			subSessions = JiraHelper2.getOutwardLinks(item.getId());
			for (Session session : subSessions) {
				if (context.matchesChildLink(session)) {
					ScheduleItem child = session.getDestinationIssue();
					Long id = child.getId();
					if (!existAll.contains(id)) {
						existAll.add(id);
						linked.add(child);
						collectLinkedIssues(child, existAll, linked);
					}
				}
			}
		}
	}

	public TaskBuilder getBuilder() {
		if (builder == null) {
			builder = createBuilder();
		}
		return builder;
	}

	protected TaskBuilder createBuilder() {
		return new TaskTreeBuilder();
	}

	protected TaskRegistry buildModel(ModuleBase module, Collection<ScheduleItem> items) {
		TaskBuilder builder = getBuilder();
		return builder.buildTaskList(module, items);

	}

}
