/*
 * Connects AdColony interstitial callbacks to the VideoAd listener. cache requests an ad for the
 * current zone. The fill callback stores that ad by zone and records whether it is ready,
 * isAvailable reads that record, and show posts to the main thread to play the stored ad or report
 * a no-show. The tag and reward mode saved by the latest show are what the open and close
 * callbacks report, and the activity passed to onActivityCreate must be present for show to do
 * anything.
 */
package com.eldatec.libs.ads.networks.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.ads.videoad.VideoAdProvider;

import java.util.HashMap;
import java.util.Map;

public class AdColonyVideoAdProvider extends VideoAdProvider<AdColonyAdNetwork> implements VideoAd {
    private Activity activity;
    /**
     * Holds the tag of the latest show. The callbacks report this tag, so a second show before a
     * close relabels the events of the earlier ad.
     */
    private String currentTag = "";
    /**
     * Holds one filled ad per zone id. A newer fill replaces the older one, and show removes an ad
     * as it plays it, so each stored ad is shown at most once.
     */
    private Map<String, AdColonyInterstitial> availableInterstitials = new HashMap<>();
    private boolean useReward;

    private final AdColonyInterstitialListener adColonyInterstitialListener =
            new AdColonyInterstitialListener() {

                @Override
                public void onClosed(AdColonyInterstitial ad) {
                    super.onClosed(ad);
                    // After an ad closes, its zone's availability is recorded as whether that ad
                    // object is not expired.
                    zoneAvailability.put(ad.getZoneID(), !ad.isExpired());
                    boolean shouldGiveReward = true; // force true
                    Log.v(LOG_TAG, "adColonyListener.onClosed");

                    // The reward mode saved by the latest show decides between the reward callback
                    // and the plain finish callback.
                    if (useReward) {
                        if (shouldGiveReward) {
                            videoListener.onVideoAdFinishWithReward(AdColonyVideoAdProvider.this, currentTag);
                        } else {
                            videoListener.onVideoAdFail(AdColonyVideoAdProvider.this, currentTag);
                        }
                    } else {
                        if (shouldGiveReward) {
                            videoListener.onVideoAdFinish(AdColonyVideoAdProvider.this, currentTag, true);
                        } else {
                            videoListener.onVideoAdFinish(AdColonyVideoAdProvider.this, currentTag, false);
                        }
                    }
                }

                @Override
                public void onOpened(AdColonyInterstitial ad) {
                    super.onOpened(ad);
                    // Reports the start under the tag saved by the latest show.
                    videoListener.onVideoAdStart(AdColonyVideoAdProvider.this, currentTag);
                }

                @Override
                public void onRequestFilled(AdColonyInterstitial ad) {
                    availableInterstitials.put(ad.getZoneID(), ad);
                    String zoneId = ad.getZoneID();
                    boolean isReady = !ad.isExpired();
                    Log.v(LOG_TAG, "Zone: " + zoneId + " Available: " + isReady);
                    // Availability is keyed by the zone id the ad reports, matching the key
                    // getZoneId returns for the same mode.
                    zoneAvailability.put(zoneId, isReady);
                }
            };

    /**
     * Holds one flag per zone. A missing entry means no fill has been recorded yet: isAvailable
     * treats it as false, while show reports a no-show only for an explicit false.
     */
    private Map<String, Boolean> zoneAvailability;

    public AdColonyVideoAdProvider(AdColonyAdNetwork network) {
        super(network);
        zoneAvailability = new HashMap<>(2);
    }

    /**
     * Re-reads the network's setup on each call, so the zone follows the current crossPromoInUse
     * mode.
     */
    private String getZoneId() {
        String field;

        if (crossPromoInUse) {
            field = AdColonyAdNetwork.FIELD_XP_ZONE_ID;
        } else {
            field = AdColonyAdNetwork.FIELD_ZONE_ID;
        }

        return adNetwork.getConfig().get(field);
    }

    @Override
    public void cache(final String tag, final String placement, boolean reward) {
        // Tag, placement and reward are not used. The request depends only on the zone, and its
        // result arrives in onRequestFilled.
        AdColony.requestInterstitial(getZoneId(), adColonyInterstitialListener); //Request a new ad
    }

    @Override
    public boolean isAvailable(String placementId, boolean reward) {
        final String zoneId = getZoneId();
        Boolean result = zoneAvailability.get(zoneId);
        
        // A null entry counts as unavailable.
        return Boolean.TRUE.equals(result);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null!");
        }

        // Called on every activity creation. After the first successful init the base init returns
        // false, so later activities do not reconfigure the SDK.
        adNetwork.init(activity);

        this.activity = activity;
    }

    @Override
    public void onActivityDestroy() {
        this.activity = null;
    }

    @Override
    public void show(final String tag, String placement, boolean useReward) {
        // Without a live activity, nothing happens, including listener callbacks.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        currentTag = tag;
        this.useReward = useReward;
        videoListener.onVideoAdRequest(this, tag);

        // The zone is captured before posting, so the runnable uses the mode in effect when show
        // was called.
        final String zoneId = getZoneId();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // An explicit false reports a no-show. Otherwise the stored ad is shown if one
                // exists. If the zone has no stored ad, no callback follows the request.
                if (Boolean.FALSE.equals(zoneAvailability.get(zoneId))) {
                    videoListener.onVideoAdNoShow(AdColonyVideoAdProvider.this, tag);
                } else if (availableInterstitials.containsKey(zoneId)) {
                    availableInterstitials.remove(zoneId).show();
                }
            }
        });
    }
}
