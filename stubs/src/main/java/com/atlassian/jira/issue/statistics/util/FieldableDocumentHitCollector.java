// Stand-in for Jira's FieldableDocumentHitCollector: hands each hit's stored fields to collect(Document).
package com.atlassian.jira.issue.statistics.util;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;

public abstract class FieldableDocumentHitCollector extends Collector {
	protected final IndexSearcher searcher;
	private int docBase;

	protected FieldableDocumentHitCollector(IndexSearcher searcher) {
		this.searcher = searcher;
	}

	protected abstract FieldSelector getFieldSelector();

	public abstract void collect(Document document);

	public void collect(int docId) throws IOException {
		collect(searcher.doc(docBase + docId, getFieldSelector()));
	}

	public void setNextReader(IndexReader reader, int docBase) {
		this.docBase = docBase;
	}

	public void setScorer(Scorer scorer) {
	}

	public boolean acceptsDocsOutOfOrder() {
		return true;
	}
}
