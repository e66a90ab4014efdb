/*
 * Under Robolectric these bodies take the place of the wrapper's methods, so no C++ code runs.
 * Each getter returns what a run set with Game.answer under its own name, or else null, false, 0
 * or the shared empty NONE array, and each callback only adds to Game's record.
 */
package org.cocos2dx.cpp.game;

import com.eldatec.libs.jni.AdsManagerWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The C++ game's side of AdsManagerWrapper (see Game): the config getters that startSession reads
 * (ids null, switches off, lists empty until a run answers them) and the three callbacks.
 */
@Implements(AdsManagerWrapper.class)
public class ShadowAdsManagerWrapper {

    private static final String[] NONE = {};

    @Implementation
    protected String getAdColonyAppId() {
        return Game.answerFor("getAdColonyAppId", (String) null);
    }

    @Implementation
    protected String getAdColonyZoneId() {
        return Game.answerFor("getAdColonyZoneId", (String) null);
    }

    @Implementation
    protected String getAdColonyPayingUserZoneId() {
        return Game.answerFor("getAdColonyPayingUserZoneId", (String) null);
    }

    @Implementation
    protected String getChartboostId() {
        return Game.answerFor("getChartboostId", (String) null);
    }

    @Implementation
    protected String getChartboostSignature() {
        return Game.answerFor("getChartboostSignature", (String) null);
    }

    @Implementation
    protected String getUnityAdsAppId() {
        return Game.answerFor("getUnityAdsAppId", (String) null);
    }

    @Implementation
    protected String getVungleAppId() {
        return Game.answerFor("getVungleAppId", (String) null);
    }

    @Implementation
    protected boolean getEnabled() {
        return Game.answerFor("getEnabled", false);
    }

    @Implementation
    protected boolean getBannerEnabled() {
        return Game.answerFor("getBannerEnabled", false);
    }

    @Implementation
    protected boolean getInterstitialEnabled() {
        return Game.answerFor("getInterstitialEnabled", false);
    }

    @Implementation
    protected boolean getInterstitialEnabledOnFirstSession() {
        return Game.answerFor("getInterstitialEnabledOnFirstSession", false);
    }

    @Implementation
    protected boolean getVideoEnabled() {
        return Game.answerFor("getVideoEnabled", false);
    }

    @Implementation
    protected boolean getVideoEnabledOnFirstSession() {
        return Game.answerFor("getVideoEnabledOnFirstSession", false);
    }

    @Implementation
    protected boolean getCrossPromoEnabled() {
        return Game.answerFor("getCrossPromoEnabled", false);
    }

    @Implementation
    protected int getMinInterstitialIntervalInSec() {
        return Game.answerFor("getMinInterstitialIntervalInSec", 0);
    }

    @Implementation
    protected String[] getBannerProviders() {
        return Game.answerFor("getBannerProviders", NONE);
    }

    @Implementation
    protected String[] getInterstitialProviders() {
        return Game.answerFor("getInterstitialProviders", NONE);
    }

    @Implementation
    protected String[] getVideoProviders() {
        return Game.answerFor("getVideoProviders", NONE);
    }

    @Implementation
    protected String[] getCrossPromoBannerProviders() {
        return Game.answerFor("getCrossPromoBannerProviders", NONE);
    }

    @Implementation
    protected String[] getCrossPromoInterstitialProviders() {
        return Game.answerFor("getCrossPromoInterstitialProviders", NONE);
    }

    @Implementation
    protected String[] getCrossPromoVideoProviders() {
        return Game.answerFor("getCrossPromoVideoProviders", NONE);
    }

    @Implementation
    protected void notifyInterstitialViewed(String location, boolean clicked, boolean closed) {
        Game.record("notifyInterstitialViewed", location, clicked, closed);
    }

    @Implementation
    protected void notifyVideoFailed(String location) {
        Game.record("notifyVideoFailed", location);
    }

    @Implementation
    protected void notifyVideoWatched(String location, boolean finished) {
        Game.record("notifyVideoWatched", location, finished);
    }
}
