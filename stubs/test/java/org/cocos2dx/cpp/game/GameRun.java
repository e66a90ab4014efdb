/*
 * The run sets up only the backend hosts and the Play Store offers before the activity is built.
 * Each step then drives one manager through CoreActivity and prints the callbacks recorded since
 * the last step, and printed marks how far Game's record has been shown.
 */
package org.cocos2dx.cpp.game;

import com.android.vending.billing.InAppBillingService;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.jni.CoreActivity;
import com.eldatec.libs.testing.Device;
import com.eldatec.libs.testing.Loopback;

import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): Android, played by Robolectric, creates AppActivity; then the C++
 * game's part is played as the game does it, through the bridges that CoreActivity hands out, and
 * each native callback that comes back is printed. The backend's servers and the Play Store are
 * the stand-ins of the tests. Run on its own: mvn -q -B test -Dtest=GameRun
 */
@RunWith(RobolectricTestRunner.class)
public class GameRun {
    private int printed;

    /** Waits up to timeoutMs for the game to hear of one of the callbacks, then prints what came. */
    private void step(String title, long timeoutMs, String... awaited) {
        Game.until(() -> Game.calls().stream().skip(printed).anyMatch(call -> List.of(awaited).contains(call.name)), timeoutMs);
        System.out.println("== " + title);
        List<Game.Call> calls = Game.calls();
        for (Game.Call call : calls.subList(printed, calls.size())) {
            System.out.println("   game <- " + call);
            if (call.name.equals("notifyProductsLoaded")) {
                for (ProductInfo product : (ProductInfo[]) call.arg(0)) {
                    System.out.println("      " + product.getSku() + ": " + product.getName() + ", " + product.getPrice()
                            + " (" + product.getMicrosPrice() + " micros " + product.getCurrencyCode() + ")");
                }
            }
        }
        printed = calls.size();
    }

    @Test
    public void play() throws Exception {
        String config = "{\"coins\": 250, \"TFGABTests\": {\"tests\": [{\"name\": \"shop\", \"version\": 1, \"group\": \"B\"}]}}";
        for (String host : new String[]{"rc.remoteconfig.example", "rc-stag.remoteconfig.example"}) {
            Loopback.serve(host, exchange -> Loopback.reply(exchange, 200, config));
        }
        Loopback.serve("settings.example", exchange -> Loopback.reply(exchange, 200, "{\"global\": 100}"));
        InAppBillingService.offer("coins", "inapp", "Bag of coins", 990000, "USD");
        InAppBillingService.offer("noads", "inapp", "No ads", 2490000, "USD");

        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Device.installPlayStore(activity);
        System.out.println("== AppActivity created: " + activity.getClass().getName() + ", device "
                + CoreActivity.getDeviceModel() + ", year " + CoreActivity.getDeviceYear() + ", tablet " + CoreActivity.isTablet()
                + ", online " + CoreActivity.getNetwork().isConnected() + ", UDID " + CoreActivity.getSecurity().getUDID());

        CoreActivity.getAnalyticsManager().startSession("flurry-id", "adjust-token");
        CoreActivity.getAnalyticsManager().mapAttribute("level", "1");
        CoreActivity.getAnalyticsManager().sendEvent("GameStart");
        step("analytics session started", 0);

        CoreActivity.getRemoteConfig().mapInteger("coins", 100);
        CoreActivity.getRemoteConfig().mapBoolean("bonus", true);
        CoreActivity.getRemoteConfig().startSession("launch");
        step("remote config session", 15000, "notifySuccess", "notifyFailure");
        if (!Game.calls("notifyFailure").isEmpty()) {
            System.out.println("   (a release build: MainConfig.isDebug() is false, so the config is fetched over the pinned"
                    + " connection, which refuses the stand-in server; the game keeps its defaults)");
        }

        CoreActivity.getStoreKitManager().registerProduct("coins", true);
        CoreActivity.getStoreKitManager().registerProduct("noads", false);
        CoreActivity.getStoreKitManager().startSession("player-1", false);
        // The until call is an argument of step, so it waits up to 10 s for isStarted before step
        // begins its own wait for notifyProductsLoaded.
        step("billing session (started: " + Game.until(CoreActivity.getStoreKitManager()::isStarted, 10000) + ")",
                10000, "notifyProductsLoaded");

        Game.answer("getEnabled", true);
        Game.answer("getInterstitialEnabled", true);
        Game.answer("getInterstitialEnabledOnFirstSession", true);
        Game.answer("getVideoEnabled", true);
        Game.answer("getVideoEnabledOnFirstSession", true);
        Game.answer("getChartboostId", "chartboost-app");
        Game.answer("getChartboostSignature", "chartboost-signature");
        Game.answer("getInterstitialProviders", new String[]{"chartboost"});
        Game.answer("getVideoProviders", new String[]{"chartboost"});
        CoreActivity.getAdsManager().startSession(false);
        // The condition never holds, so this only idles the main looper for about 200 ms and lets
        // anything posted to it run before the ads are cached.
        Game.until(() -> false, 200);
        CoreActivity.getAdsManager().cacheInterstitial("menu");
        CoreActivity.getAdsManager().cacheVideo("reward");
        System.out.println("== ads session: interstitial available " + CoreActivity.getAdsManager().isInterstitialAvailable("menu")
                + ", video available " + CoreActivity.getAdsManager().isVideoAvailable("reward"));
        CoreActivity.getAdsManager().showInterstitial("menu");
        CoreActivity.getAdsManager().showVideo("reward");
        step("ads shown", 5000, "notifyVideoWatched", "notifyVideoFailed");

        CoreActivity.getNotificationManager().configure("player-1", "blockcraft", "1234567890");
        CoreActivity.getNotificationManager().scheduleLocalNotification("daily", "Your castle", "Come back and build", 3600);
        System.out.println("== notifications configured; one local notification scheduled in an hour");

        CoreActivity.getSupportManager().setup("kb/", "agent@help.example", "api-token", "player-1");
        CoreActivity.getSupportManager().putExtraData("level", "1");
        System.out.println("== support set up for player-1");
        printed = Game.calls().size();
    }
}
