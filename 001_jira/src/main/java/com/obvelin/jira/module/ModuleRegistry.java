/*
 * Holds one prototype of each planning, tracking and gantt module and hands out clones of them by
 * action id. An ordinary id is matched against getId, and the clone loads the settings for the
 * requested instance id. An id starting with "g-" goes to one of the two gadget prototypes
 * instead. That clone gets the full action id as its gadget key, is saved, and replaces the
 * remembered clone of its kind.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.views.GadgetView;

import java.util.ArrayList;
import java.util.List;

public class ModuleRegistry {
	public static final String PROJECT_PAGE = "p-pj";
	public static final String SPRINT_PAGE = "p-sp";

	public static final String PROJECT_TRACKING = "t-pj";
	public static final String PROJECT_REPORT = "r-pj";

	public static final String TRACKING_REPORT = "r-tr";
	public static final String RESOURCE_PLAN = "p-rs";
	public static final String PROJECT_TIMESHEET = "p-ts";
	public static final String RESOURCE_TRACKING = "t-rs";
	public static final String PORTFOLIO_TRACKING = "t-pf";

	public static final String PORTFOLIO_PLAN = "p-pf";
	public static final String PORTFOLIO_GANTT = "g-pf";
	public static final String RESOURCE_GANTT = "g-rs";

	public final ModuleBase teamScheduleModule = new TeamScheduleModule();
	public final ModuleBase resourcePlanModule = new ResourcePlanModule();
	public final ModuleBase timePlanModule = new TimePlanModule();
	public final ModuleBase sprintPlanModule = new SprintPlanModule();
	public final ModuleBase portfolioPlanModule = new ProjectPortfolioModule();

	public final ModuleBase portfolioTrackingModule = new PortfolioTrackingModule();
	public final ModuleBase reporterTeamTrackingModule = new ReporterTeamTrackingModule();
	public final ModuleBase reporterTrackingModule = new ReporterTrackingModule();
	public final ModuleBase resourceTrackingModule = new ResourceTrackingModule();
	public final ModuleBase timeTrackingModule = new TimeTrackingModule();

	public final ModuleBase portfolioGanttModule = new PortfolioGadget();
	public final ModuleBase resourceGanttModule = new ResourceGadget();

	/**
	 * Search order for createModule, where the first module whose getId equals the action name
	 * wins. This order differs from the field order above.
	 */
	private ModuleBase[] modules = new ModuleBase[] { teamScheduleModule, resourcePlanModule, timePlanModule, sprintPlanModule,
			reporterTrackingModule, portfolioPlanModule, reporterTeamTrackingModule, timeTrackingModule, resourceTrackingModule, portfolioTrackingModule,
			portfolioGanttModule, resourceGanttModule };

	/**
	 * Only the most recent gadget clone of each kind is kept here.
	 */
	private List<ModuleBase> portfolioGanttInstances = new ArrayList<ModuleBase>();
	private List<ModuleBase> resourceGanttInstances = new ArrayList<ModuleBase>();

	/**
	 * Resets every prototype and then returns the registry's own array, so assigning into it
	 * changes the registry.
	 */
	public ModuleBase[] getModules() {
		ModuleBase[] arr = modules;
		for (ModuleBase module : arr) {
			module.reset();
		}
		return modules;
	}

	public ModuleBase getModule(String actionName) {
		// Passes a null instance id on to loadSettingsFor on the matched clone.
		return createModule(actionName, null);
	}

	public ModuleBase createModule(String actionName, String instanceId) {
		// A "g-" id that begins with neither g-pf nor g-rs gives null, like any other unknown id.
		if (actionName.startsWith("g-")) {
			GadgetView result = null;
			try {
				// This is a prefix match, so "g-pf-3" clones the portfolio gadget and keeps
				// "g-pf-3" as its key.
				if (actionName.startsWith(PORTFOLIO_GANTT)) {
					result = (GadgetView) portfolioGanttModule.clone();
					result.setGadgetKey(actionName);
					portfolioGanttInstances.clear();
					portfolioGanttInstances.add((ModuleBase) result);
				}
				if (actionName.startsWith(RESOURCE_GANTT)) {
					result = (GadgetView) resourceGanttModule.clone();
					result.setGadgetKey(actionName);
					resourceGanttInstances.clear();
					resourceGanttInstances.add((ModuleBase) result);
				}
			} catch (CloneNotSupportedException e) {
				// A failed clone is printed and leaves result null, so null is returned.
				e.printStackTrace();
			}
			// Gadget clones are saved instead of getting loadSettingsFor, and the instance id is
			// not used on this path.
			if (result == null) {
				return null;
			}
			((ModuleBase) result).save();
			return (ModuleBase) result;
		}
		for (ModuleBase module : modules) {
			if (actionName.equals(module.getId())) {
				try {
					ModuleBase cloned = module.clone();
					cloned.loadSettingsFor(instanceId);
					return cloned;
				} catch (CloneNotSupportedException e) {
					// After a failed clone the loop keeps scanning and returns null if no later
					// module matches.
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
