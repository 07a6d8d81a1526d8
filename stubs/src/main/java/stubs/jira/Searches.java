// The stand-in's searches: JQL over the stored issues, hits handed to Lucene collectors, and saved filters.
package stubs.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * A search selects the stored issues its query matches, among those the searcher may browse
 * (searchOverrideSecurity: among all). Collectors get the hits as documents of the issue index,
 * which holds per issue the fields issue_id, key, projid and one field per custom field value
 * (named by the field's id, e.g. customfield_10001).
 */
public class Searches implements SearchService, SearchProvider, SearchRequestService, IssueIndexManager {
	private static final int BROWSE = 10;

	private final Store store;
	private IndexSearcher searcher;

	Searches(Store store) {
		this.store = store;
	}

	public ParseResult parseQuery(User searcher, String query) {
		try {
			return new ParseResult(Jql.parse(query), Collections.<String>emptyList());
		} catch (IllegalArgumentException e) {
			return new ParseResult(null, Collections.singletonList(e.getMessage()));
		}
	}

	/**
	 * Only the pager's max is used: the first max matches are returned and its start is ignored,
	 * whereas Jira skips the first start hits.
	 */
	public SearchResults search(User searcher, Query query, PagerFilter pager) {
		List<Issue> issues = new ArrayList<Issue>();
		for (IssueImpl issue : select(query, searcher, false)) {
			if (issues.size() < pager.getMax()) {
				issues.add(issue.copy());
			}
		}
		return new SearchResults(issues);
	}

	/**
	 * The Lucene andQuery is ignored here; Jira narrows the hits by it.
	 */
	public void search(Query query, User searcher, Collector collector, org.apache.lucene.search.Query andQuery) {
		collect(select(query, searcher, false), collector, Integer.MAX_VALUE);
	}

	/**
	 * The pager's start is ignored here too; only its max limits the hits passed on.
	 */
	public void searchAndSort(Query query, User searcher, Collector collector, PagerFilter pagerFilter) {
		collect(select(query, searcher, false), collector, pagerFilter.getMax());
	}

	public long searchCount(Query query, User searcher) {
		return select(query, searcher, false).size();
	}

	public void searchOverrideSecurity(Query query, User searcher, Collector collector) {
		collect(select(query, searcher, true), collector, Integer.MAX_VALUE);
	}

	private List<IssueImpl> select(Query query, User searcher, boolean overrideSecurity) {
		List<IssueImpl> visible = new ArrayList<IssueImpl>();
		for (IssueImpl issue : store.issues.values()) {
			if (overrideSecurity
					|| ComponentAccessor.getPermissionManager().hasPermission(BROWSE, issue.getProjectObject(), searcher)) {
				visible.add(issue);
			}
		}
		return ((Jql.QueryImpl) query).select(visible);
	}

	/** Hands the issues to the collector as documents of the index last built, rebuilt when it lacks one of them. */
	private void collect(List<IssueImpl> issues, Collector collector, int max) {
		for (IssueImpl issue : issues) {
			if (!store.documents.containsKey(issue.getId())) {
				getIssueSearcher();
			}
		}
		try {
			collector.setNextReader(searcher.getIndexReader(), 0);
			for (int i = 0; i < issues.size() && i < max; i++) {
				collector.collect(store.documents.get(issues.get(i).getId()));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Indexes the stored issues as they are now. */
	public IndexSearcher getIssueSearcher() {
		try {
			RAMDirectory directory = new RAMDirectory();
			IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()));
			store.documents.clear();
			for (IssueImpl issue : store.issues.values()) {
				Document doc = new Document();
				add(doc, "issue_id", issue.getId());
				add(doc, "key", issue.getKey());
				add(doc, "projid", issue.getLong("project"));
				for (Map.Entry<Long, Object> value : issue.values.entrySet()) {
					Object v = value.getValue();
					for (Object one : v instanceof Collection ? (Collection<?>) v : Collections.singleton(v)) {
						add(doc, "customfield_" + value.getKey(), one);
					}
				}
				store.documents.put(issue.getId(), store.documents.size());
				writer.addDocument(doc);
			}
			writer.close();
			searcher = new IndexSearcher(IndexReader.open(directory));
			return searcher;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void add(Document doc, String name, Object value) {
		if (value != null) {
			doc.add(new Field(name, value.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		}
	}

	/** A filter its owner may see, or one shared with anyone. */
	public SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId) {
		SearchRequest filter = store.filters.get(filterId);
		User user = serviceContext.getLoggedInUser();
		if (filter == null || !filter.getPermissions().isEmpty()
				|| user != null && user.getName().equals(filter.getOwnerUserName())) {
			return filter;
		}
		return null;
	}

	public Collection<SearchRequest> getOwnedFilters(User user) {
		List<SearchRequest> owned = new ArrayList<SearchRequest>();
		for (SearchRequest filter : store.filters.values()) {
			if (user != null && user.getName().equals(filter.getOwnerUserName())) {
				owned.add(filter);
			}
		}
		return owned;
	}
}
