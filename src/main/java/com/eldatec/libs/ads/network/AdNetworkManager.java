/*
 * Keeps at most one AdNetwork per provider code and builds each one by reflection from the class
 * names in REGISTRY. init reconciles that set with an AdsConfig: listed providers that are missing
 * are created, every listed network is configured and has its providers enabled, and networks no
 * longer listed are destroyed and dropped. The three get…Extensions methods walk the providers
 * that the config lists for one ad type and collect the matching ad objects. They read the stored
 * config, so init must run before any of them is called.
 */
package com.eldatec.libs.ads.network;

import android.support.annotation.NonNull;

import com.eldatec.libs.ads.AdType;
import com.eldatec.libs.ads.AdsConfig;
import com.eldatec.libs.ads.banner.BannerFactory;
import com.eldatec.libs.ads.interstitial.Interstitial;
import com.eldatec.libs.ads.videoad.VideoAd;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// ads sdk wrapper/facade, creates and configures select sdk implementations
// removed sdk's are automatically destroyed, added ones are created
// new config is applied to all sdks
public class AdNetworkManager {
    /**
     * Maps each provider code to the fully qualified class name that init loads. A code with no
     * entry is skipped with a warning.
     */
    public static final Map<String, String> REGISTRY;
    private final Map<String, AdNetwork> networksByCode;

    static {
        REGISTRY = new HashMap<>();
        REGISTRY.put("adcolony", "com.eldatec.libs.ads.networks.adcolony.AdColonyAdNetwork");
        REGISTRY.put("admob", "com.eldatec.libs.ads.networks.admob.AdMobAdNetwork");
        REGISTRY.put("applovin", "www.site.example");
        REGISTRY.put("chartboost", "com.eldatec.libs.ads.networks.chartboost.ChartboostAdNetwork");
        REGISTRY.put("heyzap", "www.site.example");
        REGISTRY.put("inmobi", "com.eldatec.libs.ads.networks.inmobi.InMobiAdNetwork");
        REGISTRY.put("mopub", "www.site.example");
        REGISTRY.put("startapp", "com.eldatec.libs.ads.networks.startapp.StartAppAdNetwork");
        REGISTRY.put("unityads", "com.eldatec.libs.ads.networks.unityads.UnityAdsAdNetwork");
        REGISTRY.put("vungle", "com.eldatec.libs.ads.networks.vungle.VungleAdNetwork");
        REGISTRY.put("tfgsurvey", "www.site.example");
        REGISTRY.put("ironsource", "com.eldatec.libs.ads.networks.ironsource.IronSourceAdNetwork");
        REGISTRY.put("dummy", "www.site.example");
    }

    private AdsConfig config;

    public AdNetworkManager() {
        // Sized to the registry because at most one network exists per registered code.
        networksByCode = new HashMap<>(REGISTRY.size());
    }

    @NonNull
    public List<BannerFactory> getBannerExtensions() {
        List<BannerFactory> extensions = new ArrayList<>();

        // Results follow the order of the config's provider list. Codes without a network
        // (unregistered or failed to load) and networks without a banner are skipped, so the
        // result may be empty but never null.
        for (String providerCode : config.getAllProviders(AdType.BANNER)) {
            AdNetwork network = networksByCode.get(providerCode);

            if (network != null && network.hasBanner()) {
                extensions.add(network.getBannerFactory());
            }
        }

        return extensions;
    }

    @NonNull
    public List<Interstitial> getInterstitialExtensions() {
        List<Interstitial> extensions = new ArrayList<>();

        // Same walk as for banners, but over the interstitial providers.
        for (String providerCode : config.getAllProviders(AdType.INTERSTITIAL)) {
            AdNetwork network = networksByCode.get(providerCode);

            if (network != null && network.hasInterstitial()) {
                extensions.add(network.getInterstitial());
            }
        }

        return extensions;
    }

    @NonNull
    public List<VideoAd> getVideoExtensions() {
        List<VideoAd> extensions = new ArrayList<>();

        // Same walk, over the video providers.
        for (String providerCode : config.getAllProviders(AdType.VIDEO)) {
            AdNetwork network = networksByCode.get(providerCode);

            if (network != null && network.hasVideoAd()) {
                extensions.add(network.getVideoAd());
            }
        }

        return extensions;
    }

    public void init(@NonNull AdsConfig config, AnalyticsManager am) {
        this.config = config;

        // Starts with every current code and loses each one the config still lists, leaving only
        // the networks to destroy. For example, with {admob, vungle} present and a config listing
        // {admob, chartboost}, chartboost is created, admob is reconfigured and vungle is
        // destroyed.
        Set<String> sdkCodesToRemove = new HashSet<>(networksByCode.keySet());

        for (String providerCode : this.config.getAllProviders()) {
            sdkCodesToRemove.remove(providerCode);

            AdNetwork network = networksByCode.get(providerCode);
            
            if (network == null) {
                Logger.log(this, "www.site.example" + providerCode);

                String className = REGISTRY.get(providerCode);

                if (className == null) {
                    Logger.warn(this, "www.site.example" + providerCode);
                    continue;
                }
                
                try {
                    // Needs a public no-argument constructor. Any failure, such as a missing class
                    // or a failed cast, skips the provider without storing it, so the next init
                    // tries again.
                    Class<?> clazz = Class.forName(className);
                    network = (AdNetwork) clazz.newInstance();
                    // The analytics manager is given only at creation. A network that already
                    // exists keeps the one it got then.
                    network.setAnalyticsManager(am);
                    networksByCode.put(providerCode, network);
                } catch (Exception e) {
                    Logger.warn(this, "www.site.example" + className, e);
                    continue;
                }
            }

            // An unchanged setup is rejected by the network's shouldApply, so an existing network
            // is only re-armed for init when its own setup differs.
            network.setConfig(config);
            // Runs on every init, even when the setup was unchanged, so provider flags always
            // follow the latest config.
            network.enableProviders(this.config.getRegularProviders(), this.config.getCrossPromoProviders());
        }

        // Runs after the loop, so removals never disturb lookups made during reconciliation.
        for (String codeToRemove : sdkCodesToRemove) {
            networksByCode.remove(codeToRemove).destroy();
        }
    }
}
