/*
 * Holds ad settings in nullable wrapper fields, so a setting that was never supplied stays
 * distinct from one set to false or zero. Gson can fill the fields from JSON, or the setters and
 * the package-private constructor can set them. Getters turn null into defaults: false, 0, a
 * 10-second timeout, ROUND_ROBIN, or shared empty arrays and maps. mergeData overlays every
 * non-null field of an incoming config onto this one, so a partial update changes only what it
 * carries. Provider names per ad type live in two nested ProvidersByAdType objects, one regular
 * and one cross-promo, and per-provider setup maps are keyed by lowercased provider name.
 */
package com.eldatec.libs.ads;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.eldatec.libs.ads.network.AdNetwork;
import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.eldatec.libs.ads.AdsController.SwitchingPolicy.PRIORITY;
import static com.eldatec.libs.ads.AdsController.SwitchingPolicy.ROUND_ROBIN;

/**
 * Implementing RemoteConfigCustomDataType lets this type be merged through mergeData, which
 * depends on every setting being nullable.
 */
public class AdsConfig implements RemoteConfigCustomDataType<AdsConfig> {

  /**
   * Timeout returned by getCrossPromoOpeningOneTimeAdTimeoutInSec while no timeout has been set or
   * merged.
   */
  private static final float DEFAULT_CROSS_PROMO_OPENING_ONE_TIME_AD_TIMEOUT = 10;
  /**
   * Zero length, so one instance can be handed out by every provider getter without one caller's
   * writes reaching another.
   */
  private static final String[] EMPTY_PROVIDERS = {};
  /**
   * Returned for a null provider group; its three arrays are null, so each of its getters yields
   * EMPTY_PROVIDERS.
   */
  private static final ProvidersByAdType EMPTY_PROVIDERS_BY_TYPE = new ProvidersByAdType();

  /**
   * Wrapper types on purpose: null means "not supplied", which mergeData skips and the getters
   * replace with a default.
   */
  private Boolean enable;
  private Boolean debug;

  private Boolean bannersEnable;
  private Boolean bannersAllowFirstSession;
  private Boolean bannersShowForPayingUser;

  private Boolean intersitialsEnable;
  private Boolean intersitialsAllowFirstSession;
  private Boolean interstitialsShowForPayingUser;

  private Boolean videosEnable;
  private Boolean videosAllowFirstSession;
  private Boolean videosShowForPayingUser;

  private Boolean surveyEnable;

  private Boolean crossPromoEnable;
  private Boolean crossPromoIsPriority;
  private Boolean crossPromoOpeningOneTimeAdEnable;
  private String crossPromoOpeningOneTimeAdCurrentCampaign;
  private Float crossPromoOpeningOneTimeAdTimeoutInSec;

  private Integer interstitialsMinIntervalSec;
  private Integer interstitialsMaxImpressionsPerSession;

  private Integer surveysMinIntervalInHours;
  private Integer surveysMaxPerSession;

  private Boolean useInterstitialPriorityList;
  private Boolean useBannerPriorityList;
  private Boolean useVideoAdPriorityList;

  /**
   * Outer key is the lowercased provider name that setProviderSetup writes; the inner map is that
   * provider's key/value setup.
   */
  private Map<String, Map<String,String>> providersSetup;

  /**
   * Gson reads the JSON key "providers" into this field instead of one named after the field.
   */
  @SerializedName("providers")
  private ProvidersByAdType regularProviders;
  private ProvidersByAdType crossPromoProviders;

  public AdsConfig() { }

  /**
   * Builds a config with every ad type disabled and the given lists as regular providers; enable
   * and debug stay null, so isEnabled and isDebug report false until set.
   */
  AdsConfig(AdsController.SwitchingPolicy interstitialPolicy, AdsController.SwitchingPolicy bannerPolicy,
      AdsController.SwitchingPolicy videoPolicy, List<String> interstitialProviders, List<String> bannerProviders,
      List<String> videoProviders) {
    // ProvidersByAdType takes banners first and interstitials second, unlike this constructor's
    // parameter order, so the lists are reordered here.
    regularProviders = new ProvidersByAdType(bannerProviders, interstitialProviders, videoProviders);
    // Empty lists leave every cross-promo array null, so hasCrossPromoProviders returns false for
    // each type.
    crossPromoProviders = new ProvidersByAdType(Collections.<String>emptyList(), Collections.<String>emptyList(),
        Collections.<String>emptyList());
    providersSetup = new HashMap<>();
    // Any policy other than PRIORITY, including null, stores false, which
    // getInterstitialSwitchingPolicy reports as ROUND_ROBIN.
    useInterstitialPriorityList = interstitialPolicy == PRIORITY;
    useBannerPriorityList = bannerPolicy == PRIORITY;
    useVideoAdPriorityList = videoPolicy == PRIORITY;
    intersitialsEnable = false;
    bannersEnable = false;
    videosEnable = false;
    bannersShowForPayingUser = false;
    interstitialsShowForPayingUser = false;
    // Set explicitly even though isVideoEnabledForPayingUser already treats null as true, so the
    // stored value does not rely on that default.
    videosShowForPayingUser = true;
    surveyEnable = false;
  }

  /**
   * The shared zero-length array that stands for an absent provider list.
   */
  static String[] getDefaultProviders() {
    return EMPTY_PROVIDERS;
  }

  /**
   * Null and false both give false.
   */
  public boolean isEnabled() {
    return Boolean.TRUE.equals(enable);
  }

  public boolean isDebug() {
    return Boolean.TRUE.equals(debug);
  }

  public boolean isBannerEnabled() {
    return Boolean.TRUE.equals(bannersEnable);
  }

  public void setBannersEnabled(boolean value) {
    bannersEnable = value;
  }

  public boolean isBannersAllowedOnFirstSession() {
    return Boolean.TRUE.equals(bannersAllowFirstSession);
  }

  public void setBannersAllowedOnFirstSession(boolean value) {
    bannersAllowFirstSession = value;
  }

  /**
   * Unset counts as hidden for paying users, the opposite of the video default.
   */
  public boolean isBannerEnabledForPayingUser() {
    return bannersShowForPayingUser != null && Boolean.TRUE.equals(bannersShowForPayingUser);
  }

  public void setBannersEnabledForPayingUser(boolean show) {
    bannersShowForPayingUser = show;
  }

  public boolean isInterstitialEnabled() {
    return Boolean.TRUE.equals(intersitialsEnable);
  }

  public void setIntersitialsEnabled(boolean value) {
    this.intersitialsEnable = value;
  }

  public boolean isInterstitialsAllowedOnFirstSession() {
    return Boolean.TRUE.equals(intersitialsAllowFirstSession);
  }

  public void setIntersitialsAllowedOnFirstSession(boolean value) {
    this.intersitialsAllowFirstSession = value;
  }

  public boolean isInterstitialEnabledForPayingUser() {
    return interstitialsShowForPayingUser != null && Boolean.TRUE.equals(interstitialsShowForPayingUser);
  }

  public void setInterstitialsShowForPayingUser(boolean enabled) {
    interstitialsShowForPayingUser = enabled;
  }

  public boolean isVideoAdEnabled() {
    return Boolean.TRUE.equals(videosEnable);
  }

  public void setVideoAdEnabled(boolean value) {
    videosEnable = value;
  }

  public boolean isVideosAllowedOnFirstSession() {
    return Boolean.TRUE.equals(videosAllowFirstSession);
  }

  public void setVideosAllowedOnFirstSession(boolean value) {
    this.videosAllowFirstSession = value;
  }

  /**
   * Only an explicit false hides videos from paying users; banners and interstitials need an
   * explicit true instead.
   */
  public boolean isVideoEnabledForPayingUser() {
    // defaults to true when unset
    return videosShowForPayingUser == null || Boolean.TRUE.equals(videosShowForPayingUser);
  }

  public void setVideoEnabledForPayingUser(boolean enabled) {
    videosShowForPayingUser = enabled;
  }

  public boolean isCrossPromoEnabled() {
    return Boolean.TRUE.equals(crossPromoEnable);
  }

  public boolean isSurveyEnabled() {
    return Boolean.TRUE.equals(surveyEnable);
  }

  public void setSurveyEnabled(boolean enabled) {
    surveyEnable = enabled;
  }

  /**
   * An unset limit reads as 0 here; callers cannot tell it apart from an explicit 0.
   */
  public int getSurveysMaxPerSession() {
    return surveysMaxPerSession == null ? 0 : surveysMaxPerSession;
  }

  public void setSurveysMaxPerSession(int numberOfAdsPerSession) {
    this.surveysMaxPerSession = numberOfAdsPerSession;
  }

  public int getSurveysMinIntervalInHours() {
    return surveysMinIntervalInHours == null ? 0 : surveysMinIntervalInHours;
  }

  /**
   * Takes Integer, so passing null clears the value and the getter goes back to 0.
   */
  public void setSurveysMinIntervalInHours(Integer minAdIntervalInHours) {
    this.surveysMinIntervalInHours = minAdIntervalInHours;
  }

  public int getInterstitialsMinIntervalSec() {
    return interstitialsMinIntervalSec == null ? 0 : interstitialsMinIntervalSec;
  }

  public void setInterstitialsMinIntervalSec(int intervalInSec) {
    interstitialsMinIntervalSec = intervalInSec;
  }

  public int getInterstitialsMaxImpressionsPerSession() {
    return interstitialsMaxImpressionsPerSession == null ? 0 : interstitialsMaxImpressionsPerSession;
  }

  public void setInterstitialsMaxImpressionsPerSession(int maxImpressionsPerSession) {
    interstitialsMaxImpressionsPerSession = maxImpressionsPerSession;
  }

  /**
   * Only an explicit true selects PRIORITY; null or false gives ROUND_ROBIN.
   */
  public AdsController.SwitchingPolicy getInterstitialSwitchingPolicy() {
    return Boolean.TRUE.equals(useInterstitialPriorityList) ? PRIORITY : ROUND_ROBIN;
  }

  public void setUseInterstitialPriorityList(boolean usePriorityList) {
    useInterstitialPriorityList = usePriorityList;
  }

  public AdsController.SwitchingPolicy getBannerSwitchingPolicy() {
    return Boolean.TRUE.equals(useBannerPriorityList) ? PRIORITY : ROUND_ROBIN;
  }

  public void setUseBannerPriorityList(boolean usePriorityList) {
    useBannerPriorityList = usePriorityList;
  }

  public AdsController.SwitchingPolicy getVideoAdSwitchingPolicy() {
    return Boolean.TRUE.equals(useVideoAdPriorityList) ? PRIORITY : ROUND_ROBIN;
  }

  public void setUseVideoAdPriorityList(boolean usePriorityList) {
    useVideoAdPriorityList = usePriorityList;
  }

  public void setEnabled(boolean enabled) {
    enable = enabled;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Never null; an absent group is reported as the shared empty ProvidersByAdType.
   */
  @NonNull public ProvidersByAdType getRegularProviders() {
    return regularProviders == null ? EMPTY_PROVIDERS_BY_TYPE : regularProviders;
  }

  public void setRegularProviders(ProvidersByAdType regularProviders) {
    this.regularProviders = regularProviders;
  }

  /**
   * Falls back to the same empty group as getRegularProviders, so it does not return null either.
   */
  public ProvidersByAdType getCrossPromoProviders() {
    return crossPromoProviders == null ? EMPTY_PROVIDERS_BY_TYPE : crossPromoProviders;
  }

  public void setCrossPromoProviders(ProvidersByAdType crossPromoProviders) {
    this.crossPromoProviders = crossPromoProviders;
  }

  /**
   * Lowercases with Locale.US so the key matches what setProviderSetup stored whatever the device
   * locale, then looks it up with the String overload.
   */
  @NonNull public Map<String, String> getProviderSetup(AdNetwork provider) {
    String providerName = provider.getProviderName().toLowerCase(Locale.US);
    return getProviderSetup(providerName);
  }

  /**
   * Does no lowercasing, so the name must already be in the stored form. Returns an immutable
   * empty map when nothing is stored; otherwise it returns the stored map itself, so edits to it
   * change this config.
   */
  @NonNull public Map<String, String> getProviderSetup(String providerName) {
    if (providersSetup == null) {
      return Collections.emptyMap();
    }
    Map<String, String> setup = providersSetup.get(providerName);
    return setup != null ? setup : Collections.<String, String>emptyMap();
  }

  /**
   * Stores under getProviderName() lowercased with Locale.US, the key getProviderSetup looks up.
   */
  public void setProviderSetup(AdNetwork provider) {
    // Created on demand because the field stays null after the no-arg constructor or Gson input
    // without setups.
    if (providersSetup == null) {
      providersSetup = new HashMap<>();
    }
    // A second call for the same lowercased name replaces the earlier setup.
    providersSetup.put(provider.getProviderName().toLowerCase(Locale.US), provider.getConfig());
  }

  /**
   * Get all custom and tfg providers
   *
   * @return a Set of Strings that identifies the unique providers
   */
  @NonNull public Set<String> getAllProviders() {
    Set<String> allProviders = new LinkedHashSet<>();

    // The survey provider is not in any provider list, so it is added by name and comes first.
    if (isSurveyEnabled()) {
      allProviders.add("tfgsurvey");
    }

    // Reads the fields directly; a null group adds nothing, which gives the same result as the
    // empty fallbacks.
    if (regularProviders != null) {
      Collections.addAll(allProviders, regularProviders.getBannerProviders());
      Collections.addAll(allProviders, regularProviders.getInterstitialProviders());
      Collections.addAll(allProviders, regularProviders.getVideoProviders());
    }

    if (crossPromoProviders != null) {
      Collections.addAll(allProviders, crossPromoProviders.getBannerProviders());
      Collections.addAll(allProviders, crossPromoProviders.getInterstitialProviders());
      Collections.addAll(allProviders, crossPromoProviders.getVideoProviders());
    }
    return allProviders;
  }

  /**
   * Get all custom and tfg providers that supports the given ad type
   *
   * @return a Set of Strings that identifies the unique providers
   */
  @NonNull public Set<String> getAllProviders(AdType adType) {
    Set<String> providers = new LinkedHashSet<>();
    switch (adType) {
      case BANNER:
        Collections.addAll(providers, getRegularProviders().getBannerProviders());
        Collections.addAll(providers, getCrossPromoProviders().getBannerProviders());
        break;
      case INTERSTITIAL:
        Collections.addAll(providers, getRegularProviders().getInterstitialProviders());
        Collections.addAll(providers, getCrossPromoProviders().getInterstitialProviders());
        break;
      case VIDEO:
        if (isSurveyEnabled()) {
          providers.add("tfgsurvey");
        }
        Collections.addAll(providers, getRegularProviders().getVideoProviders());
        Collections.addAll(providers, getCrossPromoProviders().getVideoProviders());
        break;
    }
    return providers;
  }

  /**
   * False when there is no cross-promo group or when the type's array is empty; for example,
   * interstitials [x] with no videos gives true for INTERSTITIAL and false for VIDEO.
   */
  public boolean hasCrossPromoProviders(AdType adType) {
    if (crossPromoProviders == null) {
      return false;
    }
    switch (adType) {
      case INTERSTITIAL:
        return crossPromoProviders.getInterstitialProviders().length > 0;
      case VIDEO:
        return crossPromoProviders.getVideoProviders().length > 0;
      case BANNER:
        return crossPromoProviders.getBannerProviders().length > 0;
    }
    return false;
  }

  public boolean isCrossPromoPriority() {
    return Boolean.TRUE.equals(crossPromoIsPriority);
  }

  public void setCrossPromoIsPriority(boolean isPriority) {
    crossPromoIsPriority = isPriority;
  }

  public boolean isCrossPromoOpeningOneTimeAdEnable() {
    return Boolean.TRUE.equals(crossPromoOpeningOneTimeAdEnable);
  }

  public void setCrossPromoOpeningOneTimeAdEnable(boolean enable) {
    this.crossPromoOpeningOneTimeAdEnable = enable;
  }

  public String getCrossPromoOpeningOneTimeAdCurrentCampaign() {
    return crossPromoOpeningOneTimeAdCurrentCampaign;
  }

  public void setCrossPromoOpeningOneTimeAdCurrentCampaign(String currentCampaign) {
    this.crossPromoOpeningOneTimeAdCurrentCampaign = currentCampaign;
  }

  public float getCrossPromoOpeningOneTimeAdTimeoutInSec() {
    return crossPromoOpeningOneTimeAdTimeoutInSec == null ?
        DEFAULT_CROSS_PROMO_OPENING_ONE_TIME_AD_TIMEOUT : crossPromoOpeningOneTimeAdTimeoutInSec;
  }

  public void setCrossPromoOpeningOneTimeAdTimeoutInSec(Float timeOutInSec){
    this.crossPromoOpeningOneTimeAdTimeoutInSec = timeOutInSec;
  }

  public void setCrossPromoEnabled(boolean enabled){
    crossPromoEnable = enabled;
  }

  /**
   * Copies each non-null incoming field over this one; null fields leave current values alone. For
   * example, current bannersEnable true with incoming null stays true, and incoming false turns it
   * false. incomingConfig must not be null. References are shared with incomingConfig, not copied.
   */
  @Override public void mergeData(AdsConfig incomingConfig) {

    if (incomingConfig.enable != null) {
      enable = incomingConfig.enable;
    }
    if (incomingConfig.debug != null) {
      debug = incomingConfig.debug;
    }

    if (incomingConfig.bannersEnable != null) {
      bannersEnable = incomingConfig.bannersEnable;
    }
    if (incomingConfig.bannersAllowFirstSession != null) {
      bannersAllowFirstSession = incomingConfig.bannersAllowFirstSession;
    }
    if (incomingConfig.bannersShowForPayingUser != null) {
      bannersShowForPayingUser = incomingConfig.bannersShowForPayingUser;
    }

    if (incomingConfig.intersitialsEnable != null) {
      intersitialsEnable = incomingConfig.intersitialsEnable;
    }
    if (incomingConfig.intersitialsAllowFirstSession != null) {
      intersitialsAllowFirstSession = incomingConfig.intersitialsAllowFirstSession;
    }
    if (incomingConfig.interstitialsShowForPayingUser != null) {
      interstitialsShowForPayingUser = incomingConfig.interstitialsShowForPayingUser;
    }
    if (incomingConfig.interstitialsMinIntervalSec != null) {
      interstitialsMinIntervalSec = incomingConfig.interstitialsMinIntervalSec;
    }
    if (incomingConfig.interstitialsMaxImpressionsPerSession != null) {
      interstitialsMaxImpressionsPerSession = incomingConfig.interstitialsMaxImpressionsPerSession;
    }

    if (incomingConfig.videosEnable != null) {
      videosEnable = incomingConfig.videosEnable;
    }
    if (incomingConfig.videosAllowFirstSession != null) {
      videosAllowFirstSession = incomingConfig.videosAllowFirstSession;
    }
    if (incomingConfig.videosShowForPayingUser != null) {
      videosShowForPayingUser = incomingConfig.videosShowForPayingUser;
    }

    if (incomingConfig.crossPromoEnable != null) {
      crossPromoEnable = incomingConfig.crossPromoEnable;
    }
    if (incomingConfig.surveyEnable != null) {
      surveyEnable = incomingConfig.surveyEnable;
    }
    if (incomingConfig.surveysMaxPerSession != null) {
      surveysMaxPerSession = incomingConfig.surveysMaxPerSession;
    }
    if (incomingConfig.surveysMinIntervalInHours != null) {
      surveysMinIntervalInHours = incomingConfig.surveysMinIntervalInHours;
    }

    if (incomingConfig.useBannerPriorityList != null) {
      useBannerPriorityList = incomingConfig.useBannerPriorityList;
    }
    if (incomingConfig.useInterstitialPriorityList != null) {
      useInterstitialPriorityList = incomingConfig.useInterstitialPriorityList;
    }
    if (incomingConfig.useVideoAdPriorityList != null) {
      useVideoAdPriorityList = incomingConfig.useVideoAdPriorityList;
    }

    // Replaces the whole group; lists are not combined, so a provider missing from the incoming
    // group is gone afterwards.
    if (incomingConfig.regularProviders != null) {
      regularProviders = incomingConfig.regularProviders;
    }
    if (incomingConfig.crossPromoProviders != null) {
      crossPromoProviders = incomingConfig.crossPromoProviders;
    }

    // Replaces the map wholesale, which drops setups stored by setProviderSetup that the incoming
    // map lacks.
    if (incomingConfig.providersSetup != null) {
      providersSetup = incomingConfig.providersSetup;
    }

    if (incomingConfig.crossPromoOpeningOneTimeAdEnable != null){
      crossPromoOpeningOneTimeAdEnable = incomingConfig.crossPromoOpeningOneTimeAdEnable;
    }
    if (incomingConfig.crossPromoOpeningOneTimeAdCurrentCampaign != null){
      crossPromoOpeningOneTimeAdCurrentCampaign = incomingConfig.crossPromoOpeningOneTimeAdCurrentCampaign;
    }
    if (incomingConfig.crossPromoOpeningOneTimeAdTimeoutInSec != null){
      crossPromoOpeningOneTimeAdTimeoutInSec = incomingConfig.crossPromoOpeningOneTimeAdTimeoutInSec;
    }

    if (incomingConfig.crossPromoIsPriority != null) {
      crossPromoIsPriority = incomingConfig.crossPromoIsPriority;
    }
  }

  /**
   * Three name arrays, one per ad type; a null array stands for "none" and the getters report it
   * as EMPTY_PROVIDERS.
   */
  public static class ProvidersByAdType {

    private String[] banners;
    private String[] interstitials;
    private String[] videos;

    /**
     * Leaves all three arrays null, so every getter reports no providers until Gson or a caller
     * fills them.
     */
    public ProvidersByAdType() { }

    /**
     * A null or empty list leaves its array null, so it reads exactly like a missing one.
     */
    public ProvidersByAdType(List<String> banners, List<String> interstitials, List<String> videos) {
      if (banners != null && !banners.isEmpty()) {
        this.banners = banners.toArray(new String[banners.size()]);
      }
      if (interstitials != null && !interstitials.isEmpty()) {
        this.interstitials = interstitials.toArray(new String[interstitials.size()]);
      }
      if (videos != null && !videos.isEmpty()) {
        this.videos = videos.toArray(new String[videos.size()]);
      }
    }

    /**
     * Returns the stored array itself when present, so writes into it change this group.
     */
    @NonNull public String[] getBannerProviders() {
      return banners == null ? EMPTY_PROVIDERS : banners;
    }

    @NonNull public String[] getInterstitialProviders() {
      return interstitials == null ? EMPTY_PROVIDERS : interstitials;
    }

    @NonNull public String[] getVideoProviders() {
      return videos == null ? EMPTY_PROVIDERS : videos;
    }

    /**
     * Starts from the empty array so an ad type outside the three cases matches nothing and
     * returns false.
     */
    public boolean isRegistered(String providerName, AdType adType) {
      String[] providers = AdsConfig.EMPTY_PROVIDERS;
      switch (adType) {
        case BANNER:
          providers = getBannerProviders();
          break;
        case INTERSTITIAL:
          providers = getInterstitialProviders();
          break;
        case VIDEO:
          providers = getVideoProviders();
          break;
        default:
          break;
      }

      // Matching ignores case: "Foo" is registered if the list holds "foo". providerName must not
      // be null when the array is non-empty.
      for (String registered: providers) {
        if (providerName.equalsIgnoreCase(registered)) {
          return true;
        }
      }
      return false;
    }
  }


}
