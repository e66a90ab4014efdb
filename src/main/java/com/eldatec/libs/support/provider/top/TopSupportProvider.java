/*
 * Supplies the support UI through HelpStack. The constructor wires it to a custom HTTP stack, an
 * analytics listener and an HSTopGear that reads from a DefaultKnowledgeBaseRepository. When a new
 * SupportConfig arrives, onConfigReady refreshes the repository, installs a fresh gear built from
 * the updated config, and checks through that gear whether the user's tickets have updates.
 * showHelp opens the help screen. The inner listener turns HelpStack events into analytics events,
 * remembering the last help location and the last opened article so that ticket events can report
 * where they came from.
 */
package com.eldatec.libs.support.provider.top;

import android.app.Activity;
import android.text.TextUtils;

import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.HelpStackListener;
import com.melnerix.helpstack.logic.HSGear;
import com.melnerix.helpstack.logic.TFGTicketMediator;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.support.SupportConfig;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.support.SupportManagerBuilder;
import com.eldatec.libs.support.SupportProvider;
import com.eldatec.libs.support.repository.DefaultKnowledgeBaseRepository;
import com.eldatec.libs.support.repository.KnowledgeBaseRepository;

import java.util.HashMap;
import java.util.Map;

public class TopSupportProvider implements SupportProvider {
    private HSHelpStack helpStack;
    private KnowledgeBaseRepository repository;
    private SupportManager supportManager;
    private SupportManagerBuilder.NewIssueReplyCallback issueReplyCallback;
    private final PlayerInfo playerInfo;

    public TopSupportProvider(SupportManager supportManager, PlayerInfo playerInfo,
                              SupportManagerBuilder.NewIssueReplyCallback issueReplyCallback) {
        this.supportManager = supportManager;
        this.repository = new DefaultKnowledgeBaseRepository(supportManager);

        this.helpStack = HSHelpStack.getInstance(supportManager.getContext(),
                new TopHttpStack(supportManager.getContext()));
        // This listener is the one showHelp later fetches with getListener to record the location
        // the help screen was opened from.
        this.helpStack.setListener(new AnalyticsHelpStackListener());
        this.helpStack.setGear(new HSTopGear(supportManager, repository, playerInfo));

        this.issueReplyCallback = issueReplyCallback;
        this.playerInfo = playerInfo;
    }

    private void checkIfThereAreUpdatesOnTickets() {
        // The check needs an email known to the ticket mediator. With no mediator instance or no
        // email yet, nothing is requested and the callback is never called.
        String userEmail = null;
        if (TFGTicketMediator.getInstance() != null) {
            userEmail = TFGTicketMediator.getInstance().getUserEmail();
        }

        if (userEmail != null) {
            helpStack.getGear().checkIfThereAreUpdatesOnTickets(new HSGear.TicketsUpdateCallback() {
                @Override
                public void onUpdateFinished(int ticketsWithUpdate) {
                    // The callback is optional in the builder, so when it is null the count is
                    // simply dropped.
                    if (issueReplyCallback != null) {
                        issueReplyCallback.onFoundTicketsWithUnseenUpdates(ticketsWithUpdate);
                    }
                }
            }, helpStack.getRequestQueue(), userEmail);
        }
    }

    @Override
    public void clearCachedData() {
        repository.clearCachedData();
    }

    @Override
    public void onConfigReady(SupportConfig config) {
        boolean kbConfigChanged = config.isKbConfigChanged();
        // Rebuilding the gear after the refresh picks up any changed proxy URL, user or key, since
        // HSTopGear passes them to its parent only in its constructor. The update check runs last
        // so that it goes through the new gear.
        repository.refreshData(kbConfigChanged);
        this.helpStack.setGear(new HSTopGear(supportManager, repository, playerInfo));

        checkIfThereAreUpdatesOnTickets();
    }

    @Override
    public void showHelp(Activity activity, String location) {
        BillingManager billingManager = supportManager.getBillingManager();
        // Without a billing manager, the report-issue option keeps whatever HelpStack already had.
        // With one, only paying users see it.
        if (billingManager != null) {
            helpStack.setShowReportIssue(billingManager.isPayingUser());
        }

        // The listener is invoked before the screen opens, so lastLocation is already set for
        // every event that follows.
        helpStack.getListener().onOpenHelp(location);
        helpStack.showHelp(activity);
    }

    private class AnalyticsHelpStackListener extends HelpStackListener {
        /**
         * These values are shared across events. lastLocation lasts until the next onOpenHelp, and
         * lastArticle lasts until the article is closed, so a ticket submitted after closing an
         * article reports "undefined" as its article.
         */
        String lastLocation, lastArticle;

        @Override
        public void onCloseArticle(String articleId) {
            lastArticle = null;
        }

        @Override
        public void onCloseHelp() {
            supportManager.getAnalyticsManager().sendEvent("FAQExit");
        }

        @Override
        public void onFailedToSubmitTicket(Exception exception) {
            Map<String, String> params = new HashMap<>();
            params.put("source", orUndefined(lastLocation));
            params.put("id_article", orUndefined(lastArticle));
            // String.valueOf gives the exception's toString, or "null" when no exception was
            // passed.
            params.put("reason", String.valueOf(exception));
            supportManager.getAnalyticsManager().sendEvent("FAQTicketFailed", params);
        }

        @Override
        public void onOpenHelp(String location) {
            lastLocation = location;

            Map<String, String> params = new HashMap<>();
            params.put("source", orUndefined(lastLocation));
            supportManager.getAnalyticsManager().sendEvent("FAQOpen", params);
        }

        @Override
        public void onReviewArticle(String articleId, boolean articleWasHelpful) {
            Map<String, String> params = new HashMap<>();
            params.put("source", orUndefined(lastLocation));
            params.put("id_article", orUndefined(articleId));
            params.put("helpful", String.valueOf(articleWasHelpful));
            supportManager.getAnalyticsManager().sendEvent("FAQReviewArticle", params);
        }

        @Override
        public void onTicketSubmitted(String ticketId) {
            Map<String, String> params = new HashMap<>();
            params.put("source", orUndefined(lastLocation));
            params.put("id_article", orUndefined(lastArticle));
            params.put("id_ticket", orUndefined(ticketId));
            supportManager.getAnalyticsManager().sendEvent("FAQTicketSubmitted", params);
        }

        /**
         * Called when the user has opened an article.
         *
         * @param articleId ID of the article being seen.
         */
        @Override
        public void onViewArticle(String articleId) {
            lastArticle =  articleId;

            Map<String, String> params = new HashMap<>();
            params.put("source", orUndefined(lastLocation));
            params.put("id_article", orUndefined(lastArticle));
            supportManager.getAnalyticsManager().sendEvent("FAQViewArticle", params);

        }

        /**
         * Null and empty values both become "undefined", so no analytics parameter is ever missing
         * or blank.
         */
        private String orUndefined(String value) {
            return TextUtils.isEmpty(value) ? "undefined" : value;
        }
    }
}
