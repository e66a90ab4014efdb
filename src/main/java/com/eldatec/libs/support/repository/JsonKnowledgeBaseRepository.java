/*
 * Reads the whole stream a subclass provides into a string, parses it once into a JSONObject and
 * keeps it. Later getSections and getArticles calls reuse the parsed tree until clearCachedData
 * drops it.
 */
package com.eldatec.libs.support.repository;

import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for a JSON-based help content
 */
public abstract class JsonKnowledgeBaseRepository implements KnowledgeBaseRepository {

	private static final String LOG_TAG = JsonKnowledgeBaseRepository.class.getSimpleName();

	protected abstract InputStream getInputStream() throws Exception;
	private JSONObject content;

	/**
	 * Synchronized so that concurrent first calls parse the stream only once; the second caller
	 * finds content already set.
	 */
	private synchronized JSONObject getContent() throws Exception {
		if (content == null) {
			Log.v(LOG_TAG, "Loading content from stream");
			InputStream inputStream = getInputStream();
			StringBuilder sb = new StringBuilder();
			try {
				Reader reader = new InputStreamReader(inputStream);
				char[] buffer = new char[1024];
				while (true) {
					int length = reader.read(buffer);
					if (length < 0) {
						break;
					}
					sb.append(buffer, 0, length);
				}
			} finally {
				// Closed even when reading fails, and before parsing begins.
				inputStream.close();
			}
			try {
				content = new JSONObject(sb.toString());
				Log.v(LOG_TAG, "Loading completed");
			} catch (JSONException e) {
				Log.w(LOG_TAG, "Invalid JSON content", e);
				throw e;
			}
		}
		return content;
	}

	@Override
	public void clearCachedData() {
		content = null;
	}

	@Override
	public JSONObject getArticles(String sectionKey) throws Exception {
		// getJSONObject throws JSONException when the section or its articles key is missing, so
		// DefaultKnowledgeBaseRepository moves on to its next delegate.
		return getContent().getJSONObject(sectionKey).getJSONObject("articles");
	}

	@Override
	public JSONObject getSections() throws Exception {
		return getContent();
	}
}
