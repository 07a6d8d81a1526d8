/*
 * Base for every view: it holds the subclass's key and title, lazy per-instance handles to plugin
 * services and settings, and two id-keyed caches. Subclasses override hooks for defaults, setting
 * values, extra values and query building. The instances in ViewRegistry act as prototypes; clone
 * gives a copy with fresh caches and no loaded state, which then loads its own settings through
 * the settings loader.
 */
package com.obvelin.jira.views;

import com.obvelin.jira.chart.ChartStyle;
import com.obvelin.jira.domain.IssueKind;
import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.FeatureSupport;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.Units;
import com.obvelin.jira.plugins.CacheSettings;
import com.obvelin.jira.plugins.GanttChartData;
import com.obvelin.jira.plugins.GanttSetting;
import com.obvelin.jira.plugins.GanttTaskBase;
import com.obvelin.jira.plugins.IssueTimeTypes;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;
import com.obvelin.jira.storage.Storage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class ViewDefinition implements Cloneable {
	private static final char SEPARATOR = ';';
	private GanttTaskBase settings;
	private Units.Estimator preferences;
	private Map<String, CacheSettings> columnCache = new HashMap<>();
	private Map<String, ChartStyle> styleCache = new HashMap<>();
	private IssueTimeTypes settingsStore;
	private GanttContextStore settingsLoader;
	/**
	 * Boxed so that null means the feature check has not run yet; reset sets it back to null.
	 */
	private Boolean featureEnabled;

	public abstract String getKey();

	public abstract String getTitle();

	/**
	 * Subclasses call this first and may then overwrite the "3" standard issue type.
	 */
	public void applyDefaults(GanttTaskBase settings) {
		settings.setValue(GanttSetting.DefaultStandardIssueType, "3");
	}

	@Override
	public ViewDefinition clone() throws CloneNotSupportedException {
		ViewDefinition cloned = (ViewDefinition) super.clone();
		// super.clone copies the map references and reset below clears them, so without new maps
		// the prototype's caches would be shared and emptied.
		cloned.columnCache = new HashMap<>();
		cloned.styleCache = new HashMap<>();
		cloned.reset();
		return cloned;
	}

	/**
	 * Drops every lazily loaded value so that the next getter fetches it again from PluginContext
	 * or the settings loader.
	 */
	public void reset() {
		this.settingsStore = null;
		this.settings = null;
		this.preferences = null;
		this.settingsLoader = null;
		this.featureEnabled = null;
		this.columnCache.clear();
		this.styleCache.clear();
	}

	public String buildQuery(Collection<IssueKind> assignees, GanttChartData chartData) {
		Collection<IssueKind> all = JiraHelper2.getAllAssignees();
		PluginSettings pluginSettings = PluginContext.getInstance().getSettings();
		// Both the full assignee list and the requested assignees go through the plugin filter
		// with the same feature flag.
		return BundleWrapper.buildQuery(this, pluginSettings.filter(all, isFeatureEnabled()),
				pluginSettings.filter(assignees, isFeatureEnabled()), chartData);
	}

	public boolean isFeatureEnabled() {
		if (this.featureEnabled == null) {
			this.featureEnabled = FeatureSupport.isEnabled();
		}
		return this.featureEnabled;
	}

	public GanttTaskBase getSettings() {
		if (this.settings == null) {
			// Loaded once on first use; loadSettings and loadSettingsFor replace it outright.
			this.settings = getSettingsLoader().loadSettings(this);
		}
		return this.settings;
	}

	public Units.Estimator getPreferences() {
		if (this.preferences == null) {
			this.preferences = PluginContext.getInstance().getSettingsCache();
		}
		return this.preferences;
	}

	public Storage getStorage() {
		return getPreferences().getStorage();
	}

	/**
	 * Synchronized, like getSettingsLoader, so that concurrent first calls assign the field one at
	 * a time.
	 */
	public synchronized IssueTimeTypes getSettingsStore() {
		if (this.settingsStore == null) {
			this.settingsStore = PluginContext.getInstance().getMembers();
		}
		return this.settingsStore;
	}

	public synchronized GanttContextStore getSettingsLoader() {
		if (this.settingsLoader == null) {
			this.settingsLoader = PluginContext.getInstance().getGanttCache();
		}
		return this.settingsLoader;
	}

	public void saveSettings() {
		if (JiraHelper2.getCurrentContext() != null) {
			getSettingsLoader().saveSettings(this);
		}
	}

	public CacheSettings getDefaultColumn() {
		UserContext user = JiraHelper2.getCurrentContext();
		return getColumn(user.getId("-1"));
	}

	public CacheSettings getColumn(String columnId) {
		CacheSettings column = this.columnCache.get(columnId);
		// A null result is stored but reads back as null, so it is fetched again on the next call.
		if (column == null) {
			column = PluginContext.getInstance().getGantt(columnId);
			this.columnCache.put(columnId, column);
		}
		return column;
	}

	public ChartStyle getStyle(UserContext user) {
		String id = "-1";
		if (user != null) {
			id = user.getId("-1");
		}
		return getStyle(id);
	}

	public ChartStyle getStyle(String styleId) {
		ChartStyle cached = this.styleCache.get(styleId);
		if (cached == null) {
			cached = PluginContext.getInstance().getChart(styleId);
			this.styleCache.put(styleId, cached);
		}
		return cached;
	}

	public GanttTaskBase loadSettings(String projectKey) {
		// Replaces the current settings with the project-specific ones, even if settings were
		// loaded already.
		this.settings = getSettingsLoader().loadProjectSettings(this, projectKey);
		return this.settings;
	}

	public GanttTaskBase loadSettingsFor(String resources) {
		// Same as loadSettings but for a resources selection; createView calls it with its
		// loadTargets, which is null when reached through findView.
		this.settings = getSettingsLoader().loadResourceSettings(this, resources);
		return this.settings;
	}

	public String composeKey(String baseKey, String settingsTag) {
		// Example: with getKey "p-pj", base key "a;b" and tag "t" give "a$b;p-pj;t", and a null
		// base key gives "p-pj;t".
		return baseKey != null ? escapeSeparator(baseKey) + SEPARATOR + getKey() + SEPARATOR + settingsTag
				: getKey() + SEPARATOR + settingsTag;
	}

	public String composeKey(String baseKey) {
		return baseKey != null ? escapeSeparator(baseKey) + SEPARATOR + getKey() : getKey();
	}

	/**
	 * The base returns the caller's value unchanged; subclasses override it for hidden columns,
	 * consistency checking or the project list.
	 */
	public String getSetting(GanttSetting setting, String defaultValue) {
		return defaultValue;
	}

	// The separator is used inside composed keys, so it is masked in the base key.
	protected String escapeSeparator(String value) {
		return value.replace(SEPARATOR, '$');
	}

	public boolean isCrossProject() {
		return false;
	}

	public Object getExtraValue(final GanttTaskBase settings) {
		return null;
	}

	public void setExtraValue(final GanttTaskBase settings, final Object value) {
	}

	public String getCustomFieldsValue() {
		return getSettings().getValue(GanttSetting.CustomFields, GanttSetting.CustomFields.getDefaultValue());
	}

}
