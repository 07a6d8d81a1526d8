/*
 * Holds one prototype of every view and turns a view id into a working copy. createView clones a
 * gadget prototype for ids starting with "g-pf" or "g-rs", gives the clone the full id and saves
 * its settings. For any other id, it clones the prototype whose getKey equals the id and loads
 * that clone's settings for the given targets. resetAll clears cached state on the prototypes
 * only.
 */
package com.obvelin.jira.views;

import java.util.ArrayList;
import java.util.List;

public class ViewRegistry {
	/**
	 * Each key names one view; the "g-" prefix marks gadget keys, which createView handles
	 * separately.
	 */
	public static final String TIME_PLAN_KEY = "p-pj";
	public static final String TIME_PLAN_TITLE = "Time Plan (Project)";
	public static final String SPRINT_PLAN_KEY = "p-sp";
	public static final String SPRINT_PLAN_TITLE = "Sprint Plan (Project)";
	public static final String PROGRESS_TRACKING_KEY = "t-pj";
	public static final String PROGRESS_TRACKING_TITLE = "Progress Tracking (Project)";
	public static final String REPORTING_TRACKING_KEY = "r-pj";
	public static final String REPORTING_TRACKING_TITLE = "Reporting Tracking (Project)";
	public static final String REPORTER_TRACKING_KEY = "r-tr";
	public static final String REPORTER_TRACKING_TITLE = "Reporter Tracking";
	public static final String RESOURCE_PLAN_KEY = "p-rs";
	public static final String RESOURCE_PLAN_TITLE = "Resource Plan";
	public static final String TEAM_SCHEDULE_KEY = "p-ts";
	public static final String TEAM_SCHEDULE_TITLE = "Team Schedule";
	public static final String RESOURCE_TRACKING_KEY = "t-rs";
	public static final String RESOURCE_TRACKING_TITLE = "Resource Tracking";
	public static final String PORTFOLIO_TRACKING_KEY = "t-pf";
	public static final String PORTFOLIO_TRACKING_TITLE = "Portfolio Tracking";
	public static final String PROJECT_PORTFOLIO_KEY = "p-pf";
	public static final String PROJECT_PORTFOLIO_TITLE = "Project Portfolio";
	public static final String PORTFOLIO_GADGET_KEY = "g-pf";
	public static final String PORTFOLIO_GADGET_TITLE = "Portfolio Tracking (Gadget)";
	public static final String RESOURCES_GADGET_KEY = "g-rs";
	public static final String RESOURCES_GADGET_TITLE = "Resources Tracking (Gadget)";
	/**
	 * Prototypes that createView clones rather than returns.
	 */
	public final ViewDefinition teamSchedule = new TeamSchedule();
	public final ViewDefinition resourcePlan = new ResourcePlan();
	public final ViewDefinition timePlan = new TimePlan();
	public final ViewDefinition sprintPlan = new SprintPlan();
	public final ViewDefinition projectPortfolio = new ProjectPortfolio();
	public final ViewDefinition portfolioTracking = new PortfolioTracking();
	public final ViewDefinition reporterTracking = new ReporterTracking();
	public final ViewDefinition reportingTracking = new ReportingTracking();
	public final ViewDefinition resourceTracking = new ResourceTracking();
	public final ViewDefinition progressTracking = new ProgressTracking();
	public final ViewDefinition portfolioGadget = new PortfolioGadget();
	public final ViewDefinition resourcesGadget = new ResourcesGadget();
	/**
	 * Order matters only for iteration: resetAll returns this array and createView takes the first
	 * key match. The two gadget prototypes are listed but never matched there, because their "g-"
	 * keys take the gadget branch.
	 */
	private ViewDefinition[] views = new ViewDefinition[] { this.teamSchedule, this.resourcePlan, this.timePlan,
			this.sprintPlan, this.reportingTracking, this.projectPortfolio, this.reporterTracking,
			this.progressTracking, this.resourceTracking, this.portfolioTracking, this.portfolioGadget,
			this.resourcesGadget };

	/**
	 * Only the most recent gadget clone of each kind is kept in these lists.
	 */
	private List<ViewDefinition> portfolioGadgets = new ArrayList<>();
	private List<ViewDefinition> resourcesGadgets = new ArrayList<>();

	/**
	 * Only the prototypes are reset; clones already handed out, including the stored gadget
	 * clones, keep their state.
	 */
	public ViewDefinition[] resetAll() {
		for (ViewDefinition view : this.views) {
			view.reset();
		}
		return this.views;
	}

	public ViewDefinition findView(String id) {
		// With null targets, a non-gadget clone gets loadSettingsFor(null).
		return createView(id, null);
	}

	/**
	 * Example: "g-rs5" yields a resources gadget clone keyed "g-rs5". "g-zz" starts with "g-" but
	 * matches neither kind, so it returns null without saving. "p-pj" yields a TimePlan clone, and
	 * an unknown id yields null.
	 */
	public ViewDefinition createView(String viewId, String loadTargets) {
		ViewDefinition view;
		// Gadget keys carry an instance suffix, so each gadget gets its own copy.
		if (viewId.startsWith("g-")) {
			view = null;
			try {
				// The two prefixes cannot both match, so at most one clone is made.
				if (viewId.startsWith("g-pf")) {
					view = this.portfolioGadget.clone();
					((GadgetView) view).setGadgetKey(viewId);
					this.portfolioGadgets.clear();
					this.portfolioGadgets.add(view);
				}
				if (viewId.startsWith("g-rs")) {
					view = this.resourcesGadget.clone();
					((GadgetView) view).setGadgetKey(viewId);
					this.resourcesGadgets.clear();
					this.resourcesGadgets.add(view);
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			if (view != null) {
				view.saveSettings();
			}
			return view;
		}
		for (ViewDefinition page : this.views) {
			if (viewId.equals(page.getKey())) {
				try {
					ViewDefinition cloned = page.clone();
					cloned.loadSettingsFor(loadTargets);
					return cloned;
				} catch (CloneNotSupportedException e) {
					// The failure is printed and the loop goes on, ending in null if no later view
					// matches.
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
