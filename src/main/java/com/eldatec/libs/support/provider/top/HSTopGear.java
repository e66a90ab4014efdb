/*
 * Adapts the HelpStack Zendesk gear to this library. It takes its proxy URL, user and key from the
 * SupportManager config and adds custom fields to each new ticket. It also serves knowledge-base
 * sections and articles from a KnowledgeBaseRepository. createNewTicket gathers app, device,
 * locale, billing, extra metadata and player data on a new thread, then passes them as a JSON
 * array to the parent's overload. fetchKBArticle runs an AsyncTask that turns the repository's
 * JSON objects into HSKBItem arrays and reports the result or the failure to the HelpStack
 * listeners.
 */
package com.eldatec.libs.support.provider.top;

import android.os.AsyncTask;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnerix.helpstack.gears.HSZendeskGear;
import com.melnerix.helpstack.logic.OnFetchedArraySuccessListener;
import com.melnerix.helpstack.logic.OnNewTicketFetchedSuccessListener;
import com.melnerix.helpstack.model.HSKBItem;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;
import com.eldatec.libs.analytics.AnalyticsInfo;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.support.SupportMetaDataProvider;
import com.eldatec.libs.support.repository.KnowledgeBaseRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that implements all communications with Zendesk.
 */
public class HSTopGear extends HSZendeskGear {
    /**
     * Pretty printing means the metadata JSON stored in a ticket field is sent as indented,
     * multi-line text.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private final SupportManager supportManager;
    private final KnowledgeBaseRepository repository;
    private final PlayerInfo playerInfo;

    public HSTopGear(SupportManager supportManager, KnowledgeBaseRepository repository,
            PlayerInfo playerInfo) {
        // Proxy settings are read only once, here. TopSupportProvider creates a fresh gear after
        // each config update so that new values take effect.
        super(supportManager.getConfig().getProxyUrl(), supportManager.getConfig().getProxyUser(),
                supportManager.getConfig().getProxyKey());

        this.supportManager = supportManager;
        this.repository = repository;
        this.playerInfo = playerInfo;
    }

    /**
     * Builds the list as objects of the form {"id": fieldId, "value": value}, keyed by fixed
     * numeric field ids. For example, the platform entry becomes
     * {"id":35226827,"value":"Android"}. Because the ids sit in a HashMap, the order of the
     * entries in the array is not defined.
     */
    private JSONArray buildCustomFields(String lastSectionSeen, String lastArticleSeen) {
        AnalyticsManager analytics = supportManager.getAnalyticsManager();

        // Version and build are combined as "version (build)", e.g. "2.1 (45)", and language and
        // region as "language-region", e.g. "en-US". Locale.US keeps this formatting independent
        // of the device locale.
        String appVersion = String.format(Locale.US, "%s (%s)",
                analytics.getInfo(AnalyticsInfo.VERSION), analytics.getInfo(AnalyticsInfo.BUILD_NUMBER));
        String locale = String.format(Locale.US, "%s-%s",
                analytics.getInfo(AnalyticsInfo.LANGUAGE_CODE), analytics.getInfo(AnalyticsInfo.REGION_CODE));

        Map<Integer, Object> customFields = new HashMap<>();
        customFields.put(35201608, supportManager.getContext().getPackageName());
        customFields.put(35240587, appVersion);
        customFields.put(35226827, "Android");
        customFields.put(35190068, analytics.getInfo(AnalyticsInfo.DEVICE_MODEL));
        customFields.put(35240847, AnalyticsInfoRetriever.getFirstInstallId(supportManager.getContext()));
        customFields.put(35240867, AnalyticsInfoRetriever.getAdvertisingId(supportManager.getContext()));
        customFields.put(32717648, locale);
        customFields.put(35190028, analytics.getInfo(AnalyticsInfo.SYSTEM_VERSION));
        customFields.put(35202088, AnalyticsInfoRetriever.getActivationDate(supportManager.getContext()));
        customFields.put(56459447, lastSectionSeen);
        customFields.put(56790448, lastArticleSeen);

        // The paying-user field is sent only when a billing manager was configured, and then as
        // the string "true" or "false".
        BillingManager billingManager = supportManager.getBillingManager();
        if (billingManager != null) {
            customFields.put(35241027, billingManager.isPayingUser() ? "true" : "false");
        }

        // The provider fills an empty map with any extra data. That map is sent as one serialized
        // JSON string rather than as separate fields.
        SupportMetaDataProvider metaDataProvider = supportManager.getMetaDataProvider();
        if (metaDataProvider != null) {
            HashMap<String, Object> userData = new HashMap<>();
            metaDataProvider.onTicketExtraDataRequested(userData);
            customFields.put(35202068, GSON.toJson(userData));
        }

        // Serializing the id as JSON wraps it in quotes. An id abc is sent as "abc" with the quote
        // characters included, and a null id becomes just two quote characters.
        String playerId = playerInfo.getId();
        customFields.put(78807787, GSON.toJson(playerId != null ? playerId : ""));

        JSONArray fields = new JSONArray();
        for (Map.Entry<Integer, Object> entry : customFields.entrySet()) {
            Map<String, Object> field = new HashMap<>();
            field.put("id", entry.getKey());
            field.put("value", entry.getValue());

            fields.put(new JSONObject(field));
        }

        return fields;
    }

    @Override
    public void createNewTicket(final String cancelTag, final HSUser user, final String topic,
            final String message, final String lastSectionSeen, final String lastArticleSeen,
            final HSUploadAttachment[] attachments, final RequestQueue requestQueue,
            final OnNewTicketFetchedSuccessListener successListener, final Response.ErrorListener errorListener) {
        // Field collection runs on a new thread rather than the caller's. The parent overload is
        // invoked from that thread once the array is finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                createNewTicket(cancelTag, user, topic, message, attachments, requestQueue, successListener,
                        errorListener, buildCustomFields(lastSectionSeen, lastArticleSeen));
            }
        }).start();
    }

    @Override
    public void fetchKBArticle(String cancelTag, HSKBItem item, RequestQueue requestQueue,
            OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener) {
        // The cancel tag and request queue are not used here. Each call starts a new task, and
        // results arrive only through the two listeners.
        new FetchArticlesTask(successListener, errorListener).execute(item);
    }

    /**
     * Keeps the listeners and any exception thrown in the background. onPostExecute, which runs on
     * the main thread, uses them to choose which listener to call.
     */
    private class FetchArticlesTask extends AsyncTask<HSKBItem, Void, HSKBItem[]> {
        private final OnFetchedArraySuccessListener successListener;
        private final Response.ErrorListener errorListener;

        private Exception error;

        private FetchArticlesTask(OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener) {
            this.successListener = successListener;
            this.errorListener = errorListener;
        }

        @Override
        protected HSKBItem[] doInBackground(HSKBItem... params) {
            try {
                // A missing or null item, or one with a null id, asks for the top-level list of
                // sections. Otherwise the item's id names the section whose articles are loaded.
                String section = null;
                if (params != null && params.length > 0 && params[0] != null) {
                    section = params[0].getId();
                }

                HSKBItem[] items;
                if (section == null) {
                    // The sections object maps section ids to objects that hold a "name". Entries
                    // whose value is not an object are skipped, so the result can be shorter than
                    // data.length().
                    JSONObject data = repository.getSections();
                    List<HSKBItem> sections = new ArrayList<>(data.length());
                    JSONArray names = data.names();
                    for (int i = 0; names != null && i < names.length(); ++i) {
                        String sectionId = names.get(i).toString();

                        Object sectionData = data.get(sectionId);
                        if (sectionData instanceof JSONObject) {
                            sections.add(HSKBItem.createForSection(sectionId, ((JSONObject) sectionData).getString("name")));
                        }
                    }

                    items = sections.toArray(new HSKBItem[sections.size()]);
                } else {
                    JSONObject data = repository.getArticles(section);
                    // The array is sized from the object's length and filled by position in
                    // names(). Each article entry must be an object with "name" and "content"; if
                    // one is not, the exception aborts the whole list.
                    items = new HSKBItem[data.length()];

                    JSONArray names = data.names();
                    for (int i = 0; names != null && i < names.length(); i++) {
                        String articleId = names.get(i).toString();

                        JSONObject article = data.getJSONObject(articleId);
                        items[i] = HSKBItem.createForArticle(articleId, article.getString("name"),
                                article.getString("content"));
                    }
                }

                return items;
            } catch (Exception e) {
                // Any failure, from the repository or from JSON parsing, is stored and null is
                // returned. onPostExecute then wraps it in a VolleyError for the error listener.
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(HSKBItem[] items) {
            // A non-null array, even an empty one, goes to the success listener.
            if (items != null) {
                successListener.onSuccess(items);
            } else if (error != null) {
                errorListener.onErrorResponse(new VolleyError(error));
            }
        }
    }
}
