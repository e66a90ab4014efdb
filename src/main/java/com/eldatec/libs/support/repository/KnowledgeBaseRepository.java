/*
 * Both reads declare Exception, so callers must handle read or parse failures; what force does on
 * refresh is left to each implementation.
 */
package com.eldatec.libs.support.repository;

import org.json.JSONObject;

/**
 * Source of the help content: an object of sections by id, each with a "name" and an "articles"
 * object of articles by id, each with a "name" and a "content".
 */
public interface KnowledgeBaseRepository {
	void clearCachedData();

	JSONObject getArticles(String section) throws Exception;

	JSONObject getSections() throws Exception;

	void refreshData(boolean force);
}
