/*
 * Robolectric tests run SupportManagerWrapper the way the game starts it, with local HTTP handlers
 * answering for the help desk, the remote config and the S3 knowledge-base bucket. The handlers
 * append every request to thread-safe lists, so assertions made after background work can check
 * paths, Authorization headers and bodies. The knowledge base is fetched for the device language
 * and falls back to English. It is stored encrypted in the cache directory, reused for a day, and
 * listed by the help screens. Tickets are sent from the new-issue screen, and their update status
 * is kept across launches.
 */
package com.eldatec.libs.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.eldatec.libs.core.Cipher;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.support.SupportConfig;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.testing.Loopback;
import com.localytics.android.LocalyticsSession;
import com.melnerix.helpstack.R;
import com.melnerix.helpstack.activities.HomeActivity;
import com.melnerix.helpstack.activities.NewIssueActivity;
import com.melnerix.helpstack.activities.SectionActivity;
import com.melnerix.helpstack.logic.TFGTicketUpdateStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.cpp.game.Game;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies activities, the main looper, toasts and logs on the JVM, so the help
 * screens are built from recorded intents and clicked without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportManagerWrapperTest {
    /**
     * Holds one section, "faq", shown as "Questions", with one article, "Saving". Tests compare
     * list rows and the decrypted cache against this exact string.
     */
    private static final String KB = "{\"faq\": {\"name\": \"Questions\", \"articles\": "
            + "{\"save\": {\"name\": \"Saving\", \"content\": \"Worlds save as you play.\"}}}}";

    /**
     * Each entry is "path Authorization" for one bucket request. Server threads append while the
     * test thread reads, hence the copy-on-write list.
     */
    private final List<String> kbRequests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is "METHOD URI Authorization body", so a Basic header takes two space-separated
     * tokens and the body is everything after them.
     */
    private final List<String> tickets = new CopyOnWriteArrayList<>();
    private HttpServer helpDesk;
    /**
     * Volatile because the remote config handler reads these three fields on a server thread at
     * request time. A test that changes one before setUpSupport therefore changes what the next
     * config reply carries.
     */
    private volatile String proxyUrl;
    private volatile String bucket = "kb-bucket";
    private volatile String kb = KB;
    private Activity activity;
    private File cache;
    private AnalyticsManagerWrapper analytics;
    private RemoteConfigWrapper remoteConfig;
    private BillingListenerWrapper billing;

    @Before
    public void setUp() throws Exception {
        // Game is static and shared between tests, so it is reset before any wrapper of this test
        // calls into it.
        Game.reset();
        // A GET, the ticket list, returns ticket 4711 with a later updated time than the reply to
        // any other method, the created ticket. That difference is what makes a later launch see
        // the ticket as updated.
        helpDesk = Loopback.http(exchange -> {
            tickets.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + Loopback.body(exchange));
            Loopback.reply(exchange, 200, exchange.getRequestMethod().equals("GET")
                    ? "{\"tickets\": [{\"id\": 4711, \"updated\": \"2024-05-02T08:00:00Z\"}]}"
                    : "{\"id\": 4711, \"updated\": \"2024-05-01T10:00:00Z\"}");
        });
        // An empty path gives the server's base URL, so ticket calls arrive as /tickets and
        // /tickets?email=...
        proxyUrl = Loopback.url(helpDesk, "");
        // The TFGCustomerSupport block hands support the help-desk URL, the bucket name and the
        // key pair that signs bucket requests. The string is rebuilt on every request, so it
        // reflects the current proxyUrl and bucket.
        Loopback.serve("rc-stag.remoteconfig.example", exchange -> Loopback.reply(exchange, 200,
                "{\"TFGCustomerSupport\": {\"proxyUrl\": \"" + proxyUrl + "\", \"kbBucket\": \"" + bucket
                        + "\", \"kbAccessKey\": \"AKID\", \"kbSecretKey\": \"kb-secret\"}}"));
        // Only /kb/en.json exists. Every other language path gets a 404 with an empty body, which
        // drives the English fallback.
        Loopback.serve("kb-bucket.s3.amazonaws.com", exchange -> {
            String path = exchange.getRequestURI().getPath();
            kbRequests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            Loopback.reply(exchange, path.equals("/kb/en.json") ? 200 : 404, path.equals("/kb/en.json") ? kb : "");
        });
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // Only the English file name is checked, because English is the only language the bucket
        // serves.
        cache = new File(activity.getCacheDir(), "support-cache-en.json");
        // The three wrappers are built here, but their sessions start only in
        // setUpSupport(boolean). Tests can therefore leave some of them unstarted, as the
        // precondition test does.
        analytics = new AnalyticsManagerWrapper(activity, true);
        remoteConfig = new RemoteConfigWrapper(activity, analytics, true);
        billing = new BillingListenerWrapper(activity, analytics, "public-key", true);
    }

    @After
    public void tearDown() {
        // Stops at once, without a grace period, so the next test starts its own help-desk server.
        helpDesk.stop(0);
    }

    /** The game's order: analytics, remote config and billing sessions, then support. */
    private SupportManagerWrapper setUpSupport(boolean payingUser) {
        analytics.startSession("flurry-id", "adjust-token");
        remoteConfig.startSession("campaign");
        // Blocks until remote config reports success, so the TFGCustomerSupport block is loaded
        // before support reads it.
        Game.await("notifySuccess");
        // The paying flag given here decides whether the help screen offers "report issue", as
        // reportIssueIsOfferedToPayingUsersOnly shows.
        billing.startSession("player-7", payingUser);
        return setUpSupport();
    }

    /**
     * Used on its own to act as a later launch: it builds a new wrapper over the sessions and
     * singletons already started, without starting them again.
     */
    private SupportManagerWrapper setUpSupport() {
        SupportManagerWrapper support = new SupportManagerWrapper(activity, remoteConfig, analytics, billing);
        support.setup("kb/", "agent@help.example", "api-token", "player-7");
        // Runs the work that setup posted to the main looper. Downloads on other threads still
        // need awaitDownload.
        shadowOf(Looper.getMainLooper()).idle();
        return support;
    }

    private void awaitDownload() throws InterruptedException {
        File temp = new File(activity.getCacheDir(), "support-cache-temp.json");
        // Waits for the cache file to exist and for the temp file beside it to be gone, so the
        // cache is read only after writing has ended.
        Game.awaitTrue(() -> cache.exists() && !temp.exists());
    }

    private static LocalyticsSession.Event last(String name) {
        List<LocalyticsSession.Event> named = LocalyticsSession.getEvents(name);
        // Returns the latest recorded event with that name, or null when none was recorded, so
        // callers that read attributes need one to have happened.
        return named.isEmpty() ? null : named.get(named.size() - 1);
    }

    /**
     * showHelp only asks for HomeActivity to start. Robolectric records the intent, and the screen
     * is built from it here because nothing starts it otherwise.
     */
    private HomeActivity openHelp(SupportManagerWrapper support, String campaign) {
        support.showHelp(campaign);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static ListView listed(Activity screen) throws InterruptedException {
        ListView list = screen.findViewById(android.R.id.list);
        // The adapter fills in after a background load, so this waits for at least one row before
        // callers read position 0.
        Game.awaitTrue(() -> list.getCount() > 0);
        return list;
    }

    @Test
    public void setupBuildsTheManagerOnTheConfigAndKeepsThePlayerId() {
        setUpSupport(false);
        // The repo, user and key come from the setup arguments, while the proxy URL and bucket
        // come from the remote config reply.
        SupportConfig config = SupportManager.getInstance().getConfig();
        assertEquals(proxyUrl, config.getProxyUrl());
        assertEquals("kb-bucket", config.getKbBucket());
        assertEquals("kb/", config.getKbRepo());
        assertEquals("agent@help.example", config.getProxyUser());
        assertEquals("api-token", config.getProxyKey());
        assertEquals("player-7", PlayerInfo.getInstance().getId());
    }

    @Test
    public void setupNeedsTheRemoteConfigSessionAndARepoName() {
        analytics.startSession("flurry-id", "adjust-token");
        // Only analytics has started, so the remote config session that setup requires is missing.
        SupportManagerWrapper support = new SupportManagerWrapper(activity, remoteConfig, analytics, billing);
        try {
            support.setup("kb/", "agent@help.example", "api-token", "player-7");
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("RemoteConfig is required"));
        }
        remoteConfig.startSession("campaign");
        try {
            // The remote config session now exists, so an empty repository name is the failing
            // precondition.
            support.setup("", "agent@help.example", "api-token", "player-7");
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Repository name is required"));
        }
    }

    @Test
    public void knowledgeBaseIsDownloadedCachedAndReadBackInsideItsLifetime() throws Exception {
        setUpSupport(false);
        awaitDownload();
        // Never true, so it simply waits 300 ms, letting any extra bucket request arrive before
        // the count is taken.
        Game.until(() -> false, 300);
        int downloads = kbRequests.size();
        // The first request is for the English file and carries an AWS SigV4 header made with the
        // access key from remote config.
        assertTrue(kbRequests.get(0), kbRequests.get(0).startsWith("/kb/en.json AWS4-HMAC-SHA256 Credential=AKID/"));
        byte[] stored = Files.readAllBytes(cache.toPath());
        // The stored bytes are not the plain JSON, yet decrypting them with Cipher's decrypt mode
        // gives KB back exactly.
        assertNotEquals(KB, new String(stored, StandardCharsets.UTF_8));
        assertEquals(KB, new String(Cipher.getCipher(javax.crypto.Cipher.DECRYPT_MODE).doFinal(stored), StandardCharsets.UTF_8));

        // The next launch reads the cache and fetches nothing.
        SupportManagerWrapper next = setUpSupport();
        assertEquals("Questions", listed(openHelp(next, "menu")).getItemAtPosition(0));
        // An unchanged count shows that the second launch read the cache without any request.
        assertEquals(downloads, kbRequests.size());

        // A cache older than a day is fetched again.
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        setUpSupport();
        Game.awaitTrue(() -> kbRequests.size() > downloads);
    }

    @Test
    public void otherLanguagesFallBackToEnglish() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally to keep other tests in
        // English.
        Locale.setDefault(Locale.FRENCH);
        try {
            SupportManagerWrapper support = setUpSupport(false);
            awaitDownload();
            // French is tried first and gets a 404, then the last request is English, whose
            // content is what the list shows.
            assertTrue(kbRequests.get(0).startsWith("/kb/fr.json "));
            assertTrue(kbRequests.get(kbRequests.size() - 1).startsWith("/kb/en.json "));
            assertEquals("Questions", listed(openHelp(support, "menu")).getItemAtPosition(0));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void withoutNetworkTheBundledCopyIsShown() throws Exception {
        // Remote config now names a bucket host that has no handler, so every knowledge-base
        // download fails.
        bucket = "offline-bucket";
        SupportManagerWrapper support = setUpSupport(false);
        // The section shown comes from the copy bundled with the app, because nothing was
        // downloaded.
        assertEquals("Help", listed(openHelp(support, "menu")).getItemAtPosition(0));
        // The refresh has ended once English, the last language that it tries, has failed.
        Game.awaitTrue(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("downloading content for language: en")));
        // No cache file is written when every language fails.
        assertFalse(cache.exists());
    }

    @Test
    public void showHelpListsTheSectionsAndASectionOpensItsArticles() throws Exception {
        SupportManagerWrapper support = setUpSupport(false);
        awaitDownload();
        HomeActivity home = openHelp(support, "settings");
        // The FAQOpen source attribute is the campaign string passed to showHelp.
        assertEquals("settings", last("FAQOpen").attributes.get("source"));
        ListView sections = listed(home);
        assertEquals("Questions", sections.getItemAtPosition(0));

        // Clicking row 0 records a SectionActivity intent. Its action bar shows the section name,
        // and its list holds the article names.
        shadowOf(sections).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();
        assertEquals("Questions", section.getHelpStackActionBar().getTitle());
        assertEquals("Saving", listed(section).getItemAtPosition(0));
    }

    @Test
    public void aSectionWithoutArticlesOpensAnEmptyList() throws Exception {
        // This section has an empty article map, so the section screen has nothing to list.
        kb = "{\"faq\": {\"name\": \"Questions\", \"articles\": {}}}";
        SupportManagerWrapper support = setUpSupport(false);
        awaitDownload();
        HomeActivity home = openHelp(support, "settings");
        shadowOf(listed(home)).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, intent).setup().get();
        // False after 1000 ms without a toast, meaning an empty section raises no error message.
        assertFalse(Game.until(() -> ShadowToast.getTextOfLatestToast() != null, 1000));
        assertEquals(0, ((ListView) section.findViewById(android.R.id.list)).getCount());
    }

    /** The help screen's options menu, built as the action bar builds it. */
    private static Menu optionsMenu(HomeActivity home) {
        // Items are added in onCreateOptionsMenu and may be changed in onPrepareOptionsMenu, so
        // both run, in the order used before a menu is shown.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the new-issue screen from the help screen's "report issue" item and sends a ticket. */
    private NewIssueActivity sendTicket(SupportManagerWrapper support) {
        HomeActivity home = openHelp(support, "settings");
        MenuItem report = optionsMenu(home).findItem(HomeActivity.REPORT_ISSUE);
        // This fails the calling test at once when the menu lacks the item, which happens for
        // users set up as not paying.
        assertNotNull("report issue is offered to a paying user", report);
        // Returns true when the screen handles the item, which records the NewIssueActivity intent
        // read next.
        assertTrue(home.onOptionsItemSelected(report));
        Intent intent = shadowOf(home).getNextStartedActivity();
        NewIssueActivity issue = Robolectric.buildActivity(NewIssueActivity.class, intent).setup().get();
        ((EditText) issue.findViewById(android.R.id.text1)).setText("player@mail.example");
        ((EditText) issue.findViewById(android.R.id.text2)).setText("Lost world");
        ((EditText) issue.findViewById(android.R.id.message)).setText("My world is gone.");
        // button1 sends the email, subject and message typed into the three fields above.
        issue.findViewById(android.R.id.button1).performClick();
        return issue;
    }

    @Test
    public void newTicketGoesToTheHelpDeskWithItsCustomFields() throws Exception {
        SupportManagerWrapper support = setUpSupport(true);
        // Extra data added before sending travels with the ticket as a custom field.
        support.putExtraData("level", "12");
        NewIssueActivity issue = sendTicket(support);
        String created = activity.getString(R.string.hs_issue_created_raised);
        // Sending happens off the main thread, so this waits for the success toast before reading
        // the request.
        Game.awaitTrue(() -> created.equals(ShadowToast.getTextOfLatestToast()));

        // A limit of 5 gives method, URI, "Basic", the credentials token and the whole JSON body,
        // which can itself contain spaces.
        String[] request = tickets.get(0).split(" ", 5);
        assertEquals("POST /tickets", request[0] + " " + request[1]);
        // The Basic credentials are "user:token" from setup, Base64-encoded without line breaks.
        assertEquals("Basic " + android.util.Base64.encodeToString("agent@help.example:api-token".getBytes(),
                android.util.Base64.NO_WRAP), request[2] + " " + request[3]);
        JSONObject ticket = new JSONObject(request[4]);
        assertEquals("player@mail.example", ticket.getString("email"));
        assertEquals("Lost world", ticket.getString("subject"));
        assertEquals("My world is gone.", ticket.getString("message"));
        Map<String, Object> fields = new HashMap<>();
        JSONArray custom = ticket.getJSONArray("custom_fields");
        // Custom fields arrive as an array of id/value objects and are indexed by id here.
        for (int i = 0; i < custom.length(); i++) {
            fields.put(custom.getJSONObject(i).getString("id"), custom.getJSONObject(i).get("value"));
        }
        // The extra data appears pretty-printed with two-space indentation, the player id as a
        // JSON string, and the third field as the text "true".
        assertEquals("{\n  \"level\": \"12\"\n}", fields.get("35202068"));
        assertEquals("\"player-7\"", fields.get("78807787"));
        assertEquals("true", fields.get("35241027"));

        LocalyticsSession.Event submitted = last("FAQTicketSubmitted");
        // id_ticket comes from the help desk's reply, and source is the campaign the help screen
        // was opened with.
        assertEquals("4711", submitted.attributes.get("id_ticket"));
        assertEquals("settings", submitted.attributes.get("source"));
        assertTrue(issue.isFinishing());
    }

    @Test
    public void aTicketThatTheHelpDeskUpdatedKeepsItsUnseenCommentsAcrossLaunches() throws Exception {
        sendTicket(setUpSupport(true));
        // The ticket created by the POST is tracked and starts with no unseen comments.
        Game.awaitTrue(() -> TFGTicketUpdateStatus.getInstance().getListOfIDs().contains("4711"));
        assertFalse(TFGTicketUpdateStatus.getInstance().hasUnseenComments("4711"));

        // The next launch asks the help desk for the user's tickets; the updated one gets unseen comments.
        setUpSupport();
        Game.awaitTrue(() -> TFGTicketUpdateStatus.getInstance().hasUnseenComments("4711"));
        // The second request lists tickets by the email typed into the form, URL-encoded so "@"
        // becomes %40.
        assertTrue(tickets.get(1), tickets.get(1).startsWith("GET /tickets?email=player%40mail.example Basic "));
        // A restart reads the status back from its file.
        TFGTicketUpdateStatus.init(activity);
        assertTrue(TFGTicketUpdateStatus.getInstance().hasUnseenComments("4711"));
        // The kept timestamp is the later one from the GET reply, not the one from the creating
        // POST.
        assertEquals("2024-05-02T08:00:00Z", TFGTicketUpdateStatus.getInstance().lastTimestampOfTicket("4711"));
    }

    @Test
    public void theHelpDeskPinRefusesTheStandIn() throws Exception {
        // An HTTPS server that would accept any ticket and record its body.
        HttpServer https = Loopback.https(exchange -> {
            tickets.add(Loopback.body(exchange));
            Loopback.reply(exchange, 201, "{\"id\": 1}");
        });
        // setUpSupport runs after this, so remote config hands support the HTTPS URL.
        proxyUrl = Loopback.url(https, "");
        try {
            // Even inside withLoopbackTrusted, the pinned check rejects this server's public key.
            Loopback.withLoopbackTrusted(() -> {
                NewIssueActivity issue = sendTicket(setUpSupport(true));
                String failed = activity.getString(R.string.hs_error_reporting_issue);
                Game.awaitTrue(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
                String reason = last("FAQTicketFailed").attributes.get("reason");
                assertTrue(reason, reason.contains("Server public key not trusted"));
                // No body reached the server, so the request was stopped at the connection.
                assertTrue(tickets.isEmpty());
                // After the failure the screen stays open with its send button enabled.
                assertFalse(issue.isFinishing());
                assertTrue(issue.findViewById(android.R.id.button1).isEnabled());
            });
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            https.stop(0);
        }
    }

    @Test
    public void reportIssueIsOfferedToPayingUsersOnly() throws Exception {
        HomeActivity home = openHelp(setUpSupport(false), "settings");
        // A user set up as not paying gets no report-issue item at all, not a disabled one.
        assertNull(optionsMenu(home).findItem(HomeActivity.REPORT_ISSUE));
    }
}
