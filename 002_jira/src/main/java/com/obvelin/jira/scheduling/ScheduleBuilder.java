/*
 * Builds the task tree of a schedule: buildTasks creates a ScheduleTreeBuilder, which makes a task
 * for each issue and each linked issue through createTask, then links issue tasks to version tasks
 * for their fix versions and finally applies assignment progress. createTask derives units,
 * percent done and duration from the estimator and the issue's time fields, then fillTask applies
 * issue data and attachChildren creates child tasks through createTask again, so children are
 * built recursively. One TaskIndex is shared by all these calls, and each task created while it is
 * non-null is added to it. The collectors also keep a map from version id to version task, which
 * applyProgress reads last.
 */
package com.obvelin.jira.scheduling;

import com.obvelin.jira.domain.Assignment;
import com.obvelin.jira.domain.Issue2;
import com.obvelin.jira.domain.IssueKind;
import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.greenhopper.CalendarUtil;
import com.obvelin.jira.greenhopper.FreezeRules;
import com.obvelin.jira.greenhopper.GreenHopperHelper;
import com.obvelin.jira.greenhopper.IdGenerator;
import com.obvelin.jira.greenhopper.IssueLinks;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.PercentCalculator;
import com.obvelin.jira.greenhopper.TaskIds;
import com.obvelin.jira.greenhopper.Units;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.ScheduleMode;
import com.obvelin.jira.model.TaskIndex;
import com.obvelin.jira.model.VersionTaskBuilder;
import com.obvelin.jira.plugins.GanttTaskBase;
import com.obvelin.jira.plugins.IssueTimeTypes;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.views.ViewDefinition;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the task tree of a schedule from issues, their linked issues and
 * their fix versions.
 */
public class ScheduleBuilder implements TaskBuilder {

	/**
	 * Holds the version-id-to-task map and the PercentCalculator that is handed to createTask for
	 * every task this collector builds.
	 */
	abstract class AbstractTaskCollector {

		/**
		 * Keys are version ids taken from Assignment.getId or parsed from version task ids;
		 * registerTasks keeps the first task found for each key.
		 */
		protected HashMap<Long, JiraTask> tasksById = new HashMap<Long, JiraTask>();
		protected PercentCalculator store;

		public AbstractTaskCollector(PercentCalculator pc) {
			this.store = pc;
		}

		public AbstractTaskCollector(ViewDefinition vd) {
			this.store = new PercentCalculator(vd);
		}

		/**
		 * For each version task, sets its parent when the matched version is also in the map,
		 * then, if it has no percent yet and the progress scope is "GLOBAL", takes the percent
		 * from its assignment; a null or empty map returns at once.
		 */
		protected void applyProgress(ViewDefinition vd) {
			if (tasksById == null || tasksById.isEmpty()) {
				return;
			}
			UserContext context = JiraHelper2.getUserContext();
			GanttTaskBase settings = vd.getSettings();
			Set<Long> allIds = tasksById.keySet();

			Map<Long, Long> matchups = GreenHopperHelper.collectVersionMatchups(allIds);
			for (Long key : allIds) {
				JiraTask task = tasksById.get(key);
				Long parentId = matchups.get(key);
				// Only a matchup that points at a version already in the map sets a parent, so
				// versions outside this schedule are left at the top.
				if (tasksById.containsKey(parentId)) {
					task.setParentId(TaskIds.toVersionTaskId(String.valueOf(parentId)));
				}
				// A percent already set on the task is kept and not overwritten from the
				// assignment.
				if (task.getPercentDone() != null) {
					continue;
				}
				Assignment as = TaskIds.findAssignment(key);
				if (as != null && "GLOBAL".equals(settings.getProgressScope())) {
					int done = as.getPercentDone(context);
					task.setLocalPercentDone(done);
					if (done == 100) {
						task.setScheduled(ScheduleMode.Fixed.name());
					}
				}
			}
		}

		/**
		 * Create or retrieve JiraTask that represent the given fix version, and
		 * connect this version with the given task.
		 * 
		 */
		protected JiraTask resolveTask(ViewDefinition vd, TaskIndex tasks,
				Assignment as, JiraTask task) {
			Long ver = as.getId();
			if (tasks == null) {
				// find or create the version task and connect it
				JiraTask verTask = tasksById.get(ver);
				if (verTask == null) {
					verTask = VersionTaskBuilder.fromVersion(as);
					tasksById.put(ver, verTask);
					tasks.addTask(verTask);
				}
				VersionTaskBuilder.applyVersionData(vd, verTask, tasks, as,
						task);
				return verTask;
			}
			// Version tasks use the id "V" plus the version id; on a miss the new task goes into
			// both the index and the map, so issues that share a fix version share one version
			// task.
			String tid = "V" + ver;
			// find or create the version task and connect it
			JiraTask verTask;
			verTask = tasks.getTask(tid);
			if (verTask == null) {
				verTask = VersionTaskBuilder.fromVersion(as);
				tasksById.put(ver, verTask);
				tasks.addTask(verTask);
			}
			VersionTaskBuilder.applyVersionData(vd, verTask, tasks, as, task);
			return verTask;
		}

		/**
		 * Records every task with no issue whose id parses as a version id; a version already
		 * present keeps its first task.
		 */
		public void registerTasks(TaskIndex tasks) {
			for (JiraTask task : tasks.getTasks()) {
				if (task.getIssue() != null)
					continue;
				Long svn = TaskIds.parseVersionId(task.getId());
				if (svn != null) {
					if (!tasksById.containsKey(svn)) {
						tasksById.put(svn, task);
					}
				}

			}
		}

	}

	class DefaultTaskCollector extends AbstractTaskCollector {

		public DefaultTaskCollector(ViewDefinition vd) {
			super(vd);
		}

		public DefaultTaskCollector(PercentCalculator pc) {
			super(pc);
		}
	}

	/**
	 * Keeps the index it builds in a field so that resolveParents can pass it to resolveTask.
	 */
	class ScheduleTreeBuilder extends AbstractTaskCollector {

		private TaskIndex tasks;

		public ScheduleTreeBuilder(ViewDefinition vd) {
			super(vd);
		}

		public ScheduleTreeBuilder(PercentCalculator pc) {
			super(pc);
		}

		/**
		 * Returns an empty index for null issues; otherwise runs three passes: tasks for the
		 * issues, tasks for their linked issues, then version parents, followed by progress.
		 */
		public TaskIndex buildTree(Collection<Issue2> issues,
				ViewDefinition viewDefinition) {
			if (issues == null) {
				return new TaskIndex(Collections.EMPTY_LIST);
			}

			// The index starts from the issues, and createTask is only called for ids it does not
			// return yet.
			this.tasks = new TaskIndex(issues);
			for (Issue2 is : issues) {
				String tid = String.valueOf(is.getId());
				JiraTask task;
				task = tasks.getTask(tid);
				if (task == null) {
					task = createTask(this.store, is, tasks);
				}
			}
			// try to add tasks from linked issues
			JiraTask[] possibleParents = tasks.getTasks().toArray(
					new JiraTask[0]);
			// Loops over an array copy because createTask adds to the index during the loop; tasks
			// made here for linked issues are not themselves scanned for further links.
			for (JiraTask task : possibleParents) {
				Issue2 is = task.getIssue();
				if (is == null) {
					continue;
				}
				Collection<Issue2> linked = (IssueLinks.getLinkedIssues(is));
				Iterator<Issue2> it = linked.iterator();
				while (it.hasNext()) {
					Issue2 is2 = it.next();
					JiraTask task2;
					String tid2 = String.valueOf(is2.getId());
					task2 = tasks.getTask(tid2);
					if (task2 == null) {
						task2 = createTask(this.store, is2, tasks);
					}
				}
			}

			// A fresh copy, so tasks added for linked issues in the previous pass also get their
			// fix versions resolved.
			possibleParents = tasks.getTasks().toArray(new JiraTask[0]);
			for (JiraTask task : possibleParents) {
				Issue2 is = task.getIssue();
				if (is == null) {
					continue;
				}
				String tid = String.valueOf(is.getId());
				JiraTask task2;
				task2 = tasks.getTask(tid);
				if (task2.getParentVersions() != null) {
					resolveParents(viewDefinition, task2);
				}
				// Each call rescans the whole index, so version tasks created by resolveParents
				// enter the map before the next issue is handled.
				registerTasks(tasks);
			}

			// Runs after all passes so that every version task created above is in the map.
			applyProgress(viewDefinition);
			return tasks;
		}

		/**
		 * Each fix version of the task is looked up as an Assignment and connected through
		 * resolveTask.
		 */
		protected void resolveParents(ViewDefinition vd, JiraTask task) {
			for (Assignment as : TaskIds.findAssignments(task
					.getParentVersions())) {
				resolveTask(vd, tasks, as, task);
			}
		}

	}

	/**
	 * A new collector per call, so the version map is never shared between two builds.
	 */
	@Override
	public TaskIndex buildTasks(ViewDefinition vd, Collection<Issue2> issues) {
		ScheduleTreeBuilder sb = new ScheduleTreeBuilder(vd);
		return sb.buildTree(issues, vd);
	}

	@Override
	public JiraTask createTask(PercentCalculator store, Issue2 is,
			TaskIndex tasks) {
		Units.Estimator estimator = PluginContext.getInstance().getEstimator();
		IssueKind type = is.getKind();
		JiraTask task = new JiraTask(type);
		task.setId(String.valueOf(is.getId()));
		if (tasks != null) {
			tasks.addTask(task);
		}
		task.setName(is.getSummary());
		task.setIssue(is);
		task.setParentVersions(is.getFixVersions());
		// Scheduled issues become Frozen when frozen by FreezeRules, locked or closed, and Fixed
		// otherwise; all other issues are Auto.
		boolean important = IdGenerator.isScheduled(is);
		if (important) {
			boolean fixed = FreezeRules.isFrozen(is) || is.isLocked() || is.isClosed();
			if (fixed) {
				task.setScheduled(ScheduleMode.Frozen.name());
			} else {
				task.setScheduled(ScheduleMode.Fixed.name());
			}
		} else {
			task.setScheduled(ScheduleMode.Auto.name());
		}
		boolean fixedDuration = false;
		// Units act as an allocation percent; without an estimator value they come from original
		// estimate over working time, e.g. estimate 8 over a working duration of 16 gives 800/16 =
		// 50, and anything above 100 is capped at 100.
		Double units = estimator.getUnits(is, null);
		if (units == null) {
			Long est = is.getOriginalEstimate();
			if (est != null && IdGenerator.isScheduled(is)) {
				IssueTimeTypes types = store.getViewDefinition().getTimeTypes();
				Timestamp end = estimator.getEndDate(is);
				Timestamp start = estimator.getStartDate(is);
				// The end date falls back to the due date, then to the resolution date; with no
				// start or end the units stay null.
				if (end == null) {
					end = is.getDueDate();
				}
				if (end == null) {
					end = is.getResolutionDate();
				}
				if (end != null && start != null) {
					Calendar end2 = GregorianCalendar.getInstance();
					end2.setTime(end);
					Calendar start2 = GregorianCalendar.getInstance();
					start2.setTime(start);
					CalendarUtil.normalize(end2);
					long duration = store.getViewDefinition().getCalendar(is.getProject())
							.getWorkingDuration(start2, end2, types.getTimeType(is));
					if (duration != 0) {
						// The division is on longs, so the fraction is cut before the cast:
						// 10*100/30 gives 33, not 33.33.
						units = (double) ((est * 100) / duration);
						if (units > 100.0) {
							units = 100.0;
						}
					}
				}
			}
		}
		// With no other source the task is taken as fully allocated.
		if (units == null) {
			units = 100.0;
		}
		task.setUnits(units.intValue());

		// Percent done from the estimator wins and is marked fixed; otherwise it is spent over
		// spent plus remaining, e.g. spent 3 and remaining 1 give 300/4 = 75, or spent over
		// original estimate when nothing remains.
		Integer done = estimator.getPercentDone(is, null);
		Long sourceDuration = null;
		if (done == null) {
			Long spent = is.getTimeSpent();
			if (spent != null) {
				Long left = is.getRemainingEstimate();
				if (left != null) {
					if (left <= 0) {
						sourceDuration = is.getOriginalEstimate();
					} else {
						sourceDuration = left + spent;
					}
					if (sourceDuration != null && sourceDuration > 0) {
						fixedDuration = true;
						done = (int) ((spent * 100) / sourceDuration);
					}
				}
			}
			// Issues that IdGenerator reports as done are forced to 100 whatever time tracking
			// says; done can still end up null.
			if (IdGenerator.isDone(is)) {
				done = 100;
			}
		} else {
			task.setFixedDone();
		}
		task.setLocalPercentDone(done);
		// Without time tracking the original estimate is used and marks the duration fixed;
		// failing that, the calculator's estimate is used and the duration stays free.
		if (sourceDuration == null) {
			sourceDuration = is.getOriginalEstimate();
			if (sourceDuration == null) {
				sourceDuration = store.estimateDuration(is, false);
			} else {
				fixedDuration = true;
			}
		}
		// Zero units become 1 so that the division below cannot divide by zero.
		if (units == 0.0) {
			units = 1.0;
		}
		Long mainDuration = null;
		if (sourceDuration != null) {
			// Work is stretched by the allocation: a duration of 8 at 50 units gives 8*100/50 =
			// 16.
			mainDuration = (long) (sourceDuration * 100 / units);
			task.setLocalDuration(mainDuration);
		}

		if (fixedDuration) {
			task.setFixedDuration();
		}

		fillTask(store, is, task, mainDuration, tasks);
		return task;
	}

	/**
	 * Apply information from an issue to JiraTask and, unless the task id
	 * contains a '-', attach the issue's child tasks.
	 * 
	 * @param store
	 *            calculator used for durations and issue data
	 * @param is
	 *            the issue to fill from
	 * @param task
	 *            JiraTask target to fill with values.
	 * @param mainDuration
	 *            task duration, 0 when null
	 * @param sp
	 *            index of the tasks already in the schedule, may be null
	 */
	protected void fillTask(PercentCalculator store, Issue2 is, JiraTask task,
			Long mainDuration, TaskIndex sp) {
		String tid = task.getId();
		// True when the id holds a '-' after its first character; numeric issue ids give false, so
		// their children are attached.
		boolean subTask = (tid == null || tid.indexOf('-') <= 0) == false;
		PluginContext.getInstance().ensureInitialized();
		if (mainDuration == null) {
			mainDuration = 0L;
		}
		// A null duration reaches applyIssueData as 0.
		store.applyIssueData(task, is, store.getViewDefinition().getSettings().getDurationUnit(),
				mainDuration, sp);
		if (!subTask) {
			attachChildren(store, task, is, sp);
		}
	}

	/**
	 * Walks the tree depth-first, using processedIds so no id is visited twice; a task with no
	 * children gets attachChildren instead, and nothing happens when sp is null.
	 */
	protected TaskIndex collectChildren(PercentCalculator store,
			JiraTask task, TaskIndex sp, Set<String> processedIds) {
		List<JiraTask> children = task.getChildtasks();
		Issue2 is;
		if (sp != null) {
			if (children.isEmpty()) {
				this.attachChildren(store, task, task.getIssue(), sp);
			} else {
				for (JiraTask ch : children) {
					String chid = ch.getId();
					if (processedIds.contains(chid)) {
						continue;
					}
					processedIds.add(chid);
					JiraTask storedTask = sp.getTask(chid);
					// A stored task with no parent is adopted; otherwise the child enters the
					// index only when its issue is in it.
					if (storedTask != null && storedTask.getParentId() == null) {
						task.addChildren(storedTask);
					} else {
						if (sp.containsIssue(ch.getIssue())) {
							sp.addTask(ch);
						}
					}
					collectChildren(store, ch, sp, processedIds);
				}
				is = task.getIssue();
				if (is != null) {
					Collection<Issue2> links = IssueLinks.getChildIssues(is);
					for (Issue2 link : links) {
						String tid = String.valueOf(link.getId());
						if (processedIds.contains(tid)) {
							continue;
						}
						processedIds.add(tid);
						JiraTask storedTask = sp.getTask(tid);
						if (storedTask != null && storedTask.getParentId() == null) {
							// Here only the parent id is set on the stored task, while the loop
							// above adds stored tasks through addChildren.
							storedTask.setParentId(task.getId());
						} else {
							// task is missing or already has another parent
							if (sp.containsIssue(link)) {
								storedTask = createTask(store,
										link, sp);
								task.addChildren(storedTask);
								sp.addTask(storedTask);
							}
						}
						if (storedTask != null) {
							collectChildren(store, storedTask, sp,
									processedIds);
						}
					}
				}
			}
		}
		return sp;
	}

	/**
	 * With an index, child issues outside it are skipped and a child task that already has a
	 * parent is left alone, so this path gives a task at most one parent; missing children are
	 * built through createTask, which recurses into their own children.
	 */
	protected void attachChildren(PercentCalculator store, JiraTask task,
			Issue2 is, TaskIndex sp) {
		Collection<Issue2> children = IssueLinks.getChildIssues(is);
		JiraTask childTask;
		if (children != null) {
			for (Issue2 ch : children) {
				if (sp != null && !sp.containsIssue(ch)) {
					continue;
				}
				childTask = null;
				if (sp != null) {
					String chid = String.valueOf(ch.getId());
					childTask = sp.getTask(chid);
				}
				if (childTask == null) {
					childTask = createTask(store, ch, sp);
				} else {
					if (childTask.getParentId() != null) {
						continue;
					}
					// issue is already inside the schedule and assigned to some
					// another parent
				}
				task.addChildren(childTask);
				if (sp != null) {
					sp.addTask(childTask);
				}
			}

		}
		// Called even when no child was attached, after all children are in place.
		task.updateFromChildren(store);
	}
}
