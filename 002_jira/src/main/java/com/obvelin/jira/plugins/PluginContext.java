/*
 * Process-wide singleton holding the plugin's shared state: settings, caches, and charts and
 * import settings keyed by project key. The constructor decides once whether the per-key maps
 * exist, creating them only when JiraHelper2 reports Jira unavailable, and isLoaded reflects just
 * that. With the maps, charts and settings are created once per key and reused; without them, each
 * lookup builds a new object. Settings and the other caches are created lazily on first use.
 */
package com.obvelin.jira.plugins;

import com.obvelin.jira.cache.JiraCache;
import com.obvelin.jira.cache.LocalState;
import com.obvelin.jira.chart.Chart;
import com.obvelin.jira.chart.GanttChart;
import com.obvelin.jira.gantt.GanttContextStore;
import com.obvelin.jira.greenhopper.Estimation.Estimator;
import com.obvelin.jira.greenhopper.JiraEnvironment;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.model.RateLimitedRegistry;
import com.obvelin.jira.model.TaskCloneCache;
import com.obvelin.jira.views.ViewRegistry;

import java.util.HashMap;
import java.util.Map;

public class PluginContext{
    /**
     * Created eagerly when the class loads, so the constructor's Jira availability check runs at
     * that moment.
     */
    private static PluginContext instance = new PluginContext();
    private Map<String, CacheSettings> ganttByKey;
    private Map<String, Chart> chartsByKey;
    private PluginSettings settings;
    private IssueTimeTypes members;
    private boolean initialized = false;
    private JiraCache jiraCache;
    private GanttContextStore ganttCache;
    private Estimator settingsCache;

    /**
     * Handed out through getCloneCache and emptied whenever a chart is removed.
     */
    private TaskCloneCache cloneCache = new TaskCloneCache();

    private RateLimitedRegistry taskStore = new RateLimitedRegistry();

    private ViewRegistry dataLoader = new ViewRegistry();


    private PluginContext() {
    	boolean isStandAlone = !JiraHelper2.isJiraAvailable();
    	if (isStandAlone)
    	{
	    	ganttByKey = new HashMap<String, CacheSettings>();
	        chartsByKey  = new HashMap<String, Chart>();
	        jiraCache = new JiraCache();
    	}
    }
    
    public ViewRegistry getDataLoader()
    {
        return dataLoader;
    }

    public RateLimitedRegistry getTaskStore() {
        return taskStore;
    }

    public TaskCloneCache getCloneCache() {
    	return cloneCache;
    }

    public void removeChart(String key)
    {
    	if (chartsByKey != null)
    	{
    		chartsByKey.remove(key);
    	}
    	// The clone cache is cleared even when no chart map exists, and it is cleared wholesale
    	// rather than just for this key.
    	cloneCache.clear();
    }
    
    public Chart getChart(String key) {
    	LocalState state = JiraEnvironment.getLocalState();
        boolean active = false;
        if (state != null) {
        	active = state.isActive();
        }
    	// While the local state is active, every key gets the shared empty chart and nothing is
    	// cached.
    	if (active) {
			return GanttChart.EMPTY;
		}
        if (chartsByKey != null)
        {
            Chart chart = chartsByKey.get(key);
            if (chart == null)
            {
                chart = createChart(key);
                chartsByKey.put(key, chart);
            }
            return chart;
        }
        else
        {
        	return createChart(key);
        }
    }

    private Chart createChart(String key) {
        // The key "-1" yields the shared empty chart without creating any settings.
        if ("-1".equals(key)) {
    		return GanttChart.EMPTY;
    	}
        CacheSettings import_ = getGantt(key);
        WorkCalendar calendar = import_.getCalendar();
        // Falls back to a new calendar built from the settings' key when none is stored.
        if (calendar == null) {
            calendar = new WorkCalendar(import_.getKey());
        }
        GanttChart chart = new GanttChart(import_, calendar);
        return chart;
    }

    public CacheSettings getDefaultGantt() {
    	return getGantt(JiraHelper2.getCurrentUser().getProjectKey("-1"));
	}

    public CacheSettings getGantt(String key) {
    	if (key != null) {
			// Keys are lowercased, so "ABC" and "abc" share one settings entry, while a null key
			// is passed on unchanged.
			key = key.toLowerCase();
		}
		if (ganttByKey != null) {
			CacheSettings import_ = ganttByKey.get(key);
			if (import_ == null) {
				import_ = new CacheSettings(key);
				ganttByKey.put(key, import_);
			}
			return import_;
		} else {
			return new CacheSettings(key);
		}
    }

    public static PluginContext getInstance() {
        return instance;
    }

    /**
     * Runs loadAll until a run succeeds; after that, calls return at once.
     */
    public void initialize() {
        if (initialized)
            return;
        loadAll();
    }

    public synchronized GanttContextStore getGanttCache() {
        if (ganttCache == null)
            ganttCache = new GanttContextStore();
        return ganttCache;
    }


    /**
     * Any failure, including the IllegalStateException from plugin initialization, is printed and
     * swallowed. initialized then stays false, so the next initialize call tries again.
     */
    private void loadAll() {
        try {
            PluginInitializer pluginInitializer = new PluginInitializer();
            pluginInitializer.initialize();

            JiraEnvironment.configure(jiraCache.getLicenseInfo(), getSettings());

            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    public synchronized PluginSettings getSettings() {
        if (settings == null) {
            settings = new PluginSettings();
        }
        return settings;
    }

    /**
     * When isLoaded is false, each call returns a fresh object and nothing is kept. getJiraCache
     * and getSettingsCache follow the same rule.
     */
    public synchronized IssueTimeTypes getMembers() {
    	if (!isLoaded())
    	{
    		return new IssueTimeTypes();
    	}
        if (members == null) {
            members = new IssueTimeTypes();
        }
        return members;
    }
    public JiraCache getJiraCache() {
    	if (!isLoaded())
    	{
    		return new JiraCache();
    	}
        if (jiraCache == null) {
        	jiraCache = new JiraCache();
        }
        return jiraCache;
    }

    public Estimator getSettingsCache() {
    	if (!isLoaded())
    	{
    		// The Estimator wraps whatever getJiraCache returns, so when not loaded it is built
    		// over a fresh JiraCache too.
    		return new Estimator(getJiraCache());
    	}
        if (settingsCache == null) {
            settingsCache = new Estimator(getJiraCache());
        }
        return settingsCache;
    }

    public boolean isLoaded() {
        return ganttByKey != null;
    }

	
}
