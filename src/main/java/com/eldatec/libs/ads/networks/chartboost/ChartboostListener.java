/*
 * Receives Chartboost SDK callbacks and passes them on to the framework's interstitial or video-ad
 * listeners, using the providers held by the network. The events do not report the SDK's location;
 * they report the screen tag most recently stored by a provider. There is one interstitial tag and
 * one video tag, so a later fetch or show overwrites the tag for any request still pending. A
 * completion flag is reset when a video is about to display, set when it completes, and passed on
 * when it is dismissed.
 */
package com.eldatec.libs.ads.networks.chartboost;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.eldatec.libs.ads.interstitial.InterstitialListeners;
import com.eldatec.libs.ads.videoad.VideoAdListeners;
import com.eldatec.libs.core.Logger;

public class ChartboostListener extends ChartboostDelegate {

	private final ChartboostAdNetwork chartboostAdNetwork;
	/**
	 * True only if didCompleteRewardedVideo fired since the last willDisplayVideo; it is read when
	 * the video is dismissed.
	 */
	private boolean videoCompleted;
	/**
	 * Screen of the last interstitial fetch or show; it is null until a provider sets it.
	 */
	private String interstitialTag;
	private String videoTag;

	public ChartboostListener( ChartboostAdNetwork chartboostAdNetwork ) {
		this.chartboostAdNetwork = chartboostAdNetwork;
	}

	private InterstitialListeners getInterstitialListener() {
		// Looks up the listeners on every call, so it always uses whatever interstitial the
		// network currently holds.
		return chartboostAdNetwork.getInterstitial().getListeners();
	}

	private VideoAdListeners getVideoAdListener() {
		return chartboostAdNetwork.getVideoAd().getListeners();
	}

	@Override
	public void didCacheInterstitial(String location) {
		Logger.log( this, "didCacheInterstitial; location=" + location );
		getInterstitialListener().onInterstitialCache(chartboostAdNetwork.getInterstitial(), interstitialTag);
	}

	@Override
	public void didCacheRewardedVideo(String location) {
		Logger.log( this, "didCacheRewardedVideo; location=" + location );
		getVideoAdListener().onVideoAdCache(chartboostAdNetwork.getVideoAd(), videoTag);
	}

	@Override
	public void didClickInterstitial(String location) {
		Logger.log( this, "didClickInterstitial; location=" + location );
		getInterstitialListener().onInterstitialClick(chartboostAdNetwork.getInterstitial(), interstitialTag);
	}

	@Override
	public void didClickRewardedVideo(String location) {
		Logger.log( this, "didClickRewardedVideo; location=" + location );
		getVideoAdListener().onVideoAdClick(chartboostAdNetwork.getVideoAd(), videoTag);
	}

	@Override
	public void didCloseInterstitial(String location) {
		Logger.log( this, "didCloseInterstitial; location=" + location );
		getInterstitialListener().onInterstitialClose(chartboostAdNetwork.getInterstitial(), interstitialTag);
	}

	@Override
	public void didCloseRewardedVideo(String location) {
		Logger.log( this, "didCloseRewardedVideo; location=" + location );
		getVideoAdListener().onVideoAdClose(chartboostAdNetwork.getVideoAd(), videoTag);
	}

	@Override
	public void didCompleteRewardedVideo(String location, int reward) {
		Logger.log( this, "didCompleteRewardedVideo; location=" + location );
		// The flag is set before the reward is reported, so the later dismiss event sees
		// completed=true.
		this.videoCompleted = true;
		getVideoAdListener().onVideoAdFinishWithReward(chartboostAdNetwork.getVideoAd(), videoTag);
	}

	@Override
	public void didDismissInterstitial(String location) {
		// Only logs; closing is reported by didCloseInterstitial instead.
		Logger.log( this, "didDismissInterstitial; location=" + location );
	}

	@Override
	public void didDismissRewardedVideo(String location) {
		Logger.log( this, "didDismissRewardedVideo; location=" + location );
		// Reports the finish with the completion flag. If the video was dismissed before
		// didCompleteRewardedVideo, the flag stays false from willDisplayVideo.
		getVideoAdListener().onVideoAdFinish(chartboostAdNetwork.getVideoAd(), videoTag, videoCompleted );
	}

	@Override
	public void didDisplayInterstitial(String location) {
		Logger.log( this, "didDisplayInterstitial; location=" + location );
		getInterstitialListener().onInterstitialView(chartboostAdNetwork.getInterstitial(), interstitialTag);
	}

	@Override
	public void didDisplayRewardedVideo(String location) {
		Logger.log( this, "didDisplayRewardedVideo; location=" + location );
		getVideoAdListener().onVideoAdStart(chartboostAdNetwork.getVideoAd(), videoTag);
	}

	@Override
	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
		Logger.warn(this, "didFailToLoadInterstitial; location=" + location + ", error=" + error );
		// Load failures for any placement are reported under the current interstitial tag.
		getInterstitialListener().onInterstitialFail(chartboostAdNetwork.getInterstitial(), interstitialTag);
	}

	@Override
	public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
		Logger.log( this, "didFailToLoadRewardedVideo; location=" + location + ", error=" + error );
		getVideoAdListener().onVideoAdFail(chartboostAdNetwork.getVideoAd(), videoTag);
	}

	/**
	 * Providers call this before each fetch or show. Later callbacks carry this value instead of
	 * the SDK's location.
	 */
	public void setInterstitialTag( String screen ) {
		interstitialTag = screen;
	}

	public void setVideoTag( String screen ) {
		videoTag = screen;
	}

	@Override
	public boolean shouldDisplayInterstitial(String location) {
		// The SDK may always display the interstitial; no filter is applied here.
		return true;
	}

	@Override
	public boolean shouldDisplayRewardedVideo(String location) {
		return true;
	}

	@Override
	public void willDisplayVideo(String location) {
		Logger.log( this, "willDisplayVideo; location=" + location );
		// The flag is cleared before each video display, so a completion from an earlier video
		// does not carry over.
		videoCompleted = false;
	}

	@Override
	public boolean shouldRequestInterstitial(String location) {
		// Interstitial requests are never blocked at this point.
		return true;

	}
}
