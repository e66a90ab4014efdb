/*
 * Keeps downloaded help JSON as encrypted per-language files in the app cache directory and serves
 * the file for currentLanguage through the parent's JSON parsing. refreshData starts a background
 * RefreshDataTask. For the device language and then English, that task either accepts a cache file
 * younger than one day or downloads a fresh copy to a temp file and encrypts it into place. The
 * first language that succeeds becomes currentLanguage, which getInputStream uses to pick the file
 * to decrypt. A refreshing flag shared with the task stops a second refresh from starting while
 * one is running.
 */
package com.eldatec.libs.support.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.support.SupportConfig;
import com.eldatec.libs.support.SupportManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Downloads remote help content and caches it for future use. Before doing that, it tries
 * to load an updated help content from cache instead of downloading it again.
 */
class CachedKnowledgeBaseRepository extends JsonKnowledgeBaseRepository {

	/**
	 * Maximum age of a cache file that isCacheGood accepts without downloading again: one day in
	 * milliseconds.
	 */
	private static final long UPDATE_TIME_INTERVAL = TimeUnit.DAYS.toMillis(1);
	private static final String SHARED_PREFS_NAME = "customer-support";
	private static final String CACHE_FILE = "support-cache-%s.json";
	private static final String TEMP_FILE = "support-cache-temp.json";

	private final SupportManager supportManager;
	private SharedPreferences sharedPrefs;
	/**
	 * Set by refreshData before it starts a task and cleared by the task when it finishes, so only
	 * one refresh runs at a time.
	 */
	private boolean refreshing;
	/**
	 * Language whose cache file getInputStream reads. It starts as the device language and is
	 * replaced by the language the last refresh settled on.
	 */
	private String currentLanguage;

	CachedKnowledgeBaseRepository(SupportManager supportManager) {
		this.supportManager = supportManager;
		this.sharedPrefs = supportManager.getContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		this.currentLanguage = Locale.getDefault().getLanguage();
	}

	private File getCachedFile(String lang) {
		// Locale.US keeps the formatting independent of the device locale; for "fr" the name is
		// support-cache-fr.json.
		String fileName = String.format(Locale.US, CACHE_FILE, lang);
		Context context = supportManager.getContext();
		return new File(context.getCacheDir(), fileName);
	}

	@Override
	public void clearCachedData() {
		super.clearCachedData();
		sharedPrefs.edit().clear().apply();
		// The prefix matches both the per-language cache files and the temp download file.
		for (File file : supportManager.getContext().getCacheDir().listFiles()) {
			if (file.getName().startsWith("support-cache")) {
				file.delete();
				Logger.log(this, "Deleted cache file: %s", file.getName());
			}
		}
	}

	@Override
	protected InputStream getInputStream() throws Exception {
		File file = getCachedFile(currentLanguage);
		try {
			Cipher cipher = com.eldatec.libs.core.Cipher.getCipher(Cipher.DECRYPT_MODE);
			return new CipherInputStream(new FileInputStream(file), cipher);
		} catch (FileNotFoundException e) {
			Logger.log(this, "Couldn't find cached file at: %s", file.getAbsolutePath());
			// Rethrown so the caller sees the missing cache, letting
			// DefaultKnowledgeBaseRepository fall through to its next delegate.
			throw e;
		}
	}

	@Override
	public void refreshData(boolean force) {
		if (refreshing) {
			Logger.log(this, "Refresh skipped: already refreshing");
		} else {
			this.refreshing = true;
			RefreshDataTask task = new RefreshDataTask(force);
			new Thread(task).start();
		}
	}


	/**
	 * Download help content for the device language, falling back to English if anything goes wrong.
	 */
	private class RefreshDataTask implements Runnable {

		private final boolean forceUpdate;
		private final Set<String> languageCodes;
		private final File tempDownloadFile;
		private final AmazonS3Downloader downloader;

		private RefreshDataTask(boolean forceUpdate) {
			this.forceUpdate = forceUpdate;
			this.languageCodes = new LinkedHashSet<>();
			// LinkedHashSet keeps the device language first and drops the duplicate when it is
			// already English: a German device gives [de, en], an English one just [en].
			this.languageCodes.add(Locale.getDefault().getLanguage());
			this.languageCodes.add(Locale.US.getLanguage());
			this.tempDownloadFile = new File(supportManager.getContext().getCacheDir(), TEMP_FILE);
			SupportConfig config = supportManager.getConfig();
			this.downloader = new AmazonS3Downloader(supportManager.getContext(), "us-east-1", config.getKbRepo(),
					config.getKbBucket(), config.getKbAccessKey(), config.getKbSecretKey());
		}

		private boolean fetchContent(String lang) {
			try {
				// Any exception from the download or the encryption is logged and reported as
				// false, so run moves on to the next language; the temp file is deleted in either
				// case.
				downloader.download(lang + ".json", tempDownloadFile);
				finalizeDownload(lang);
				return true;
			} catch (Exception ex) {
				Logger.warn(RefreshDataTask.this, "Couldn't finalize download for language: " + lang, ex);
				return false;
			} finally {
				tempDownloadFile.delete();
			}
		}

		/**
		 * JSON content is encrypted and saved into the cache folder.
		 */
		private void finalizeDownload(String lang) throws Exception {
			File target = getCachedFile(lang);
			// Leaving the block closes the CipherOutputStream first, which writes the final cipher
			// block. Without it the cached file is truncated.
			try (InputStream input = new FileInputStream(tempDownloadFile);
				 OutputStream file = new FileOutputStream(target);
				 OutputStream output = new CipherOutputStream(file, com.eldatec.libs.core.Cipher.getCipher(Cipher.ENCRYPT_MODE))) {
				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1 KB chunks through the encrypting stream until read reports the end
				// of the temp file.
				while ((length = input.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}
			}
		}

		private boolean isCacheGood(String lang) {
			if (forceUpdate) {
				return false;
			}
			File file = getCachedFile(lang);
			if (!file.exists()) {
				return false;
			}
			long lastModified = file.lastModified();
			long now = System.currentTimeMillis();
			// A file written 23 hours ago passes (23 h < 24 h); one written 25 hours ago fails and
			// triggers a download.
			return (now - lastModified < UPDATE_TIME_INTERVAL);
		}

		@Override
		public void run() {
			Logger.log(this, "Checking help data for languages: %s", languageCodes);
			// Stops at the first language with a fresh cache or a successful download; if every
			// language fails, currentLanguage keeps its previous value.
			for (String lang : languageCodes) {
				if (isCacheGood(lang)) {
					Logger.log(this, "Using cached help data for language: %s", lang);
					currentLanguage = lang;
					refreshing = false;
					break;
				}
				if (fetchContent(lang)) {
					Logger.log(this, "Using downloaded content for language: " + lang);
					currentLanguage = lang;
					refreshing = false;
					break;
				}
				Logger.warn(this, "Error while downloading content for language: " + lang);
			}
			refreshing = false;
		}
	}
}
