/*
 * Gives the parent repository a stream over one bundled asset file, and has no refresh work to do.
 */
package com.eldatec.libs.support.repository;

import android.content.Context;

import java.io.InputStream;

/**
 * The help content bundled with the app, used when none has been downloaded.
 */
class AssetKnowledgeBaseRepository extends JsonKnowledgeBaseRepository {

	/**
	 * The path is relative to the assets folder, as AssetManager.open expects.
	 */
	private static final String ASSET_FILE = "support/en.json";

	private final Context context;

	AssetKnowledgeBaseRepository(Context context) {
		this.context = context;
	}

	@Override
	protected InputStream getInputStream() throws Exception {
		// Opens a new stream on each call, and the caller must close it.
		return context.getAssets().open(ASSET_FILE);
	}

	@Override
	public void refreshData(boolean force) {
		// The bundled content never changes.
	}
}
