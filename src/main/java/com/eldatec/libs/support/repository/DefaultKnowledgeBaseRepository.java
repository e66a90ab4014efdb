/*
 * Combines two repositories, the cached download first and AssetKnowledgeBaseRepository second,
 * and answers each read from the first one that returns without throwing. Failures are logged and
 * the next delegate is tried; when all of them throw, a RuntimeException is raised. Clearing and
 * refreshing are passed on to every delegate in the same order.
 */
package com.eldatec.libs.support.repository;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.support.SupportManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * KnowledgeBaseRepository implementation for the SDK's help package.
 */
public class DefaultKnowledgeBaseRepository implements KnowledgeBaseRepository {

	/**
	 * List order sets the fallback priority for getArticles and getSections.
	 */
	private final List<KnowledgeBaseRepository> delegates;

	public DefaultKnowledgeBaseRepository(SupportManager supportManager) {
		this.delegates = new ArrayList<>();
		this.delegates.add(new CachedKnowledgeBaseRepository(supportManager));
		this.delegates.add(new AssetKnowledgeBaseRepository(supportManager.getContext()));
	}

	@Override
	public void clearCachedData() {
		for (KnowledgeBaseRepository delegate : delegates) {
			delegate.clearCachedData();
		}
	}

	@Override
	public JSONObject getArticles(String section) throws Exception {
		for (KnowledgeBaseRepository delegate : delegates) {
			try {
				return delegate.getArticles(section);
			} catch (Exception ex) {
				Logger.warn(this, ex);
			}
		}
		// Reached only when each delegate threw; the individual causes are in the log.
		throw new RuntimeException("No delegate could fulfill the request");
	}

	@Override
	public JSONObject getSections() throws Exception {
		for (KnowledgeBaseRepository delegate : delegates) {
			try {
				return delegate.getSections();
			} catch (Exception ex) {
				Logger.warn(this, ex);
			}
		}
		throw new RuntimeException("No delegate could fulfill the request");
	}

	@Override
	public void refreshData(boolean force) {
		Logger.log(this, "Refreshing help data; force=" + force);
		for (KnowledgeBaseRepository delegate : delegates) {
			delegate.refreshData(force);
		}
	}
}
