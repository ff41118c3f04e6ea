/*
 * Connects the game's SUPERSONIC_ bundles to the LevelPlay ad mediation SDK for rewarded videos,
 * interstitials and a banner. onCreate registers the bridge and reads the app key and ad unit ids,
 * and a SUPERSONIC_INIT bundle then sets consent and metadata and starts SDK init. handleBundle
 * answers availability queries with NativeBindings.PostNativeResult and shows, loads, moves or
 * hides ads, while the ad listeners report start and close events back with
 * NativeBindings.SendNativeMessage. The ad fields are read by handleBundle and the listeners and
 * are written in onInitSuccess and onDestroy.
 */
package app.bridge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.NativeBindings;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import java.util.Objects;

import listeners.BundleListener;

    /**
     * Needs onCreate before any bundle or init call, because activity, the app key and the unit
     * ids all come from it; onPause, onResume and onDestroy then pass the activity lifecycle on to
     * the banner.
     */
    public class LevelPlayAdsBridge implements BundleListener {
        private HorqueActivity activity = null;
        /**
         * Starts as "", so an init with "" returns at once. init stores the id before the SDK
         * answers, so a repeat with the same id returns early whatever the init result was.
         */
        private String userId = "";
        private String appKey = "";

        private LevelPlayBannerAdView bannerView;
        private String bannerAdUnitId = "";

        private String rewardedAdUnitId = "";
        private LevelPlayRewardedAd rewardedAd = null;

        private String interstitialAdUnitId = "";
        private LevelPlayInterstitialAd interstitialAd = null;
        private LevelPlayInitListener initListener = new LevelPlayInitListener() {
            // Lives as long as the bridge and is never reset. The first failure makes it 1 and
            // retries, the second makes it 2 and retries, and the third makes it 3 and stops,
            // giving three attempts in all; a later init call that fails reaches 4 and gets no
            // retry.
            private int failureCount = 0;
            @Override
            public void onInitFailed(LevelPlayInitError error) {
                logError("LevelPlay initialization failed: " + error.toString());
                failureCount++;
                if (failureCount < 3)
                    initLevelPlay();
            }

            @Override
            public void onInitSuccess(LevelPlayConfiguration configuration) {
                logDebug("LevelPlay initialized successfully: " + configuration);

                // Ad objects are only created here. Until init succeeds, rewardedAd,
                // interstitialAd and bannerView stay null, both availability queries answer
                // false and the banner bundles do nothing. The banner is made once, hidden, over
                // the game view.
                loadRewardedAd();
                loadInterstitial();
                if (bannerView == null) {
                    bannerView = new LevelPlayBannerAdView(activity, bannerAdUnitId);
                    bannerView.setBannerListener(bannerListener);
                    bannerView.setVisibility(View.GONE);
                    ConstraintLayout bannerLayout = new ConstraintLayout(activity);
                    bannerLayout.addView(bannerView);
                    activity.rootLayout.addView(bannerLayout);
                }
            }
        };
        /**
         * A ready rewarded ad counts only when its placement is not capped, and with a null
         * placement the cap is not checked. For example, ready=true and capped=true gives false,
         * and with no rewardedAd yet both flags stay false.
         */
        private boolean isVideoAvailable(String placement)
        {
            boolean available = false;
            boolean capped = false;
            if (rewardedAd != null) {
                available = rewardedAd.isAdReady();
                if (placement != null)
                    capped = LevelPlayRewardedAd.isPlacementCapped(placement);
            }
            logDebug("Is Video Available: available=" + available + ", capped=" + capped);
            return available && !capped;
        }
        private LevelPlayBannerAdViewListener bannerListener = new LevelPlayBannerAdViewListener() {
            @Override
            public void onAdClicked(LevelPlayAdInfo adInfo) {
                LevelPlayBannerAdViewListener.super.onAdClicked(adInfo);
            }

            @Override
            public void onAdLoaded(LevelPlayAdInfo adInfo) {
                logDebug("onBannerAdLoaded:" + adInfo);
                // The banner becomes visible only once a load succeeds, so SUPERSONIC_SHOW_BANNER
                // shows nothing until this callback runs.
                bannerView.setVisibility(View.VISIBLE);
            }

            /**
             * Called after a banner ad has attempted to load an ad but failed.
             *
             * @param error An object containing details about the error.
             */
            @Override
            public void onAdLoadFailed(LevelPlayAdError error) {
                logError("onBannerAdLoadFailed: " + error.toString());
            }

            /**
             * Called after a banner has been displayed on the screen.
             *
             * @param adInfo The ad info object.
             */
            @Override
            public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                LevelPlayBannerAdViewListener.super.onAdDisplayed(adInfo);
            }

            /**
             * Called when a banner is expanded.
             *
             * @param adInfo The adInfo object.
             */
            @Override
            public void onAdExpanded(LevelPlayAdInfo adInfo) {
                LevelPlayBannerAdViewListener.super.onAdExpanded(adInfo);
            }

            /**
             * Called when a banner is collapsed.
             *
             * @param adInfo The adInfo object.
             */
            @Override
            public void onAdCollapsed(LevelPlayAdInfo adInfo) {
                LevelPlayBannerAdViewListener.super.onAdCollapsed(adInfo);
            }

            /**
             * Called when the banner fails to display an ad.
             *
             * @param adInfo The adInfo object.
             * @param error  An object containing details about the error.
             */
            @Override
            public void onAdDisplayFailed(LevelPlayAdInfo adInfo, LevelPlayAdError error) {
                LevelPlayBannerAdViewListener.super.onAdDisplayFailed(adInfo, error);
            }

            /**
             * Called when a user leaves the app.
             *
             * @param adInfo The adInfo object.
             */
            @Override
            public void onAdLeftApplication(LevelPlayAdInfo adInfo) {
                LevelPlayBannerAdViewListener.super.onAdLeftApplication(adInfo);
            }
        };
        
        private LevelPlayRewardedAdListener rewardedListener = new LevelPlayRewardedAdListener() {

            /**
             * Called after an ad has been successfully loaded.
             */
            @Override
            public void onAdLoaded(LevelPlayAdInfo adInfo) {
                logDebug("onAdLoaded:" + adInfo);
            }

            /**
             * Called when an ad request failed.
             *
             * @param adError object describing the error
             */
            @Override
            public void onAdLoadFailed(LevelPlayAdError adError) {
                logError("onAdLoadFailed:" + adError);
                // No bundle reloads a rewarded ad, so a failed load is tried again after 30 s.
                new Handler(Looper.getMainLooper()).postDelayed(() -> rewardedAd.loadAd(), 30000);
            }


            /**
             * Called after an ad has been displayed to the user.
             */
            @Override
            public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                logDebug("onAdDisplayed:" + adInfo);
                // The native side learns about the video only through this message and
                // SUPERSONIC_VIDEO_CLOSED; no other message is sent from the rewarded listener.
                NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_STARTED");
            }


            /**
             * Called after failure to display an ad.
             *
             * @param adError object describing the error
             */
            @Override
            public void onAdDisplayFailed(LevelPlayAdError adError, LevelPlayAdInfo adInfo) {
                logError("onAdDisplayFailed:" + adError);
            }

            /**
             * Called after an ad has been clicked by the user.
             */
            @Override
            public void onAdClicked(LevelPlayAdInfo adInfo) {
                logDebug("onAdClicked:" + adInfo);
            }

            /**
             * Called when an ad has been closed; the next rewarded ad is loaded.
             */
            @Override
            public void onAdClosed(LevelPlayAdInfo adInfo) {
                logDebug("onAdClosed:" + adInfo);
                NativeBindings.SendNativeMessage("SUPERSONIC_VIDEO_CLOSED");
                rewardedAd.loadAd();
            }

            /**
             * Called when a reward has been granted.
             */
            @Override
            public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo) {
                logDebug("onAdRewarded:" + reward);
            }

            /**
             * Called when the ad info has changed.
             */
            @Override
            public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
                logDebug("onAdInfoChanged:" + adInfo);
            }
        };
        private LevelPlayInterstitialAdListener interstitialListener = new LevelPlayInterstitialAdListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo adInfo) {
                logDebug("onAdLoaded: " + adInfo);
            }

            /**
             * Called when ad request failed.
             */
            @Override
            public void onAdLoadFailed(LevelPlayAdError adError) {
                // A failed interstitial load is only logged and nothing here retries it; the game
                // has to ask again with SUPERSONIC_LOAD_INTERSTITIAL.
                logDebug("onAdLoadFailed: " + adError);
            }

            /**
             * Called when ad is opened.
             */
            @Override
            public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_STARTED");
                logDebug("onAdDisplayed: " + adInfo);
            }

            @Override
            public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
                logDebug("onAdInfoChanged: " + adInfo);
            }

            /**
             * Called when failed to display interstitial ad.
             */
            @Override
            public void onAdDisplayFailed(LevelPlayAdError adError, LevelPlayAdInfo adInfo) {
                logDebug("onAdDisplayFailed: " + adError);
            }

            /**
             * Called when ad is clicked.
             */
            @Override
            public void onAdClicked(LevelPlayAdInfo adInfo) {
                logDebug("onAdClicked: " + adInfo);
            }

            /**
             * Called when ad is closed.
             */
            @Override
            public void onAdClosed(LevelPlayAdInfo adInfo) {
                // Unlike the rewarded listener, nothing is reloaded after a close, so the next
                // interstitial also waits for SUPERSONIC_LOAD_INTERSTITIAL.
                NativeBindings.SendNativeMessage("SUPERSONIC_INTERSTITIAL_CLOSED");
                logDebug("onAdClosed: " + adInfo);
            }
        };
        
        /**
         * Added to LevelPlay in init, once for each init call that gets past its checks.
         */
        private LevelPlayImpressionDataListener impressionListener = (impressionData) -> logDebug("onImpressionSuccess: " + impressionData);
        
        /**
         * Each SUPERSONIC_ case returns true even when the ad or banner is missing and nothing
         * happens, so the bundle is never passed on; only a null or unknown "what" returns false.
         */
        @Override
        public boolean handleBundle(Bundle bundle) {
            String type = bundle.getString("what");
            if(type == null){
                return false;
            }

            switch(type){
                case "SUPERSONIC_INIT":
                {
                    logDebug("Init");
                    // This local shadows the field, and init compares it with the stored id.
                    String userId = bundle.getString("arg0");
                    init(userId);
                }
                    return true;

                case "SUPERSONIC_IS_VIDEO_AVAILABLE":
                {
                    String placement = bundle.getString("arg0");
                    logDebug("Is Video Available: " + placement);
                    boolean available = isVideoAvailable(placement);
                    NativeBindings.PostNativeResult(available);
                }
                    return true;

                case "SUPERSONIC_IS_INTERSTITIAL_AVAILABLE":
                {
                    // Starts as capped, so a missing or unready interstitial is reported as
                    // unavailable. With no ad the result is !true, which is false, and with a
                    // ready ad it is the negation of the placement cap check.
                    boolean capped = true;
                    String placement = bundle.getString("arg0");
                    if (interstitialAd != null && interstitialAd.isAdReady())
                        capped = LevelPlayInterstitialAd.isPlacementCapped(placement);
                    logDebug("Is Interstitial Available: capped=" + capped);
                    NativeBindings.PostNativeResult(!capped);
                }
                    return true;

                case "SUPERSONIC_SHOW_VIDEO":
                {
                    String placement = bundle.getString("arg0");
                    logDebug("Show Video: " + placement);
                    // With no placement the ad is shown without one, which matches
                    // isVideoAvailable skipping the cap check in that case.
                    if (isVideoAvailable(placement)) {
                        if (placement == null) {
                            rewardedAd.showAd(activity);
                        } else {
                            rewardedAd.showAd(activity, placement);
                        }
                    }
                    else
                        logError("Tried to show Video when not available!");
                }
                    return true;

                case "SUPERSONIC_SHOW_INTERSTITIAL":
                {
                    String placement = bundle.getString("arg0");
                    logDebug("Show Interstitial: " + placement);
                    if (interstitialAd != null && interstitialAd.isAdReady()) {
                        if (placement == null) {
                            interstitialAd.showAd(activity);
                        } else {
                            interstitialAd.showAd(activity, placement);
                        }
                    }
                    else
                        logError("Tried to show Interstitial when not available!");
                }
                    return true;

                case "SUPERSONIC_LOAD_INTERSTITIAL": {
                    logDebug("Load Interstitial");
                    // Loads only when an interstitial object exists and is not ready, so before
                    // init succeeds this does nothing.
                    if (interstitialAd != null && !interstitialAd.isAdReady()) {
                        interstitialAd.loadAd();
                    }
                }
                    return true;

                case "SUPERSONIC_SHOW_BANNER": 
                {
                    String placement = bundle.getString("arg0");
                    // A missing arg1 or arg2 reads as 0 from getFloat, and the placement is only
                    // logged. The two values are set as ConstraintLayout biases, and the cast
                    // holds because onInitSuccess puts the banner inside a ConstraintLayout.
                    float posX = bundle.getFloat("arg1");
                    float posY = bundle.getFloat("arg2");
                    logDebug("Show banner: " + placement + ", position: " + posX + ", " + posY);

                    if (bannerView != null) {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bannerView.getLayoutParams();
                        params.horizontalBias = posX;
                        params.verticalBias = posY;
                        bannerView.setLayoutParams(params);
                        // Each show starts a fresh load, and the banner turns visible in
                        // bannerListener.onAdLoaded rather than here.
                        bannerView.loadAd();
                    }
                }
                    return true;

                case "SUPERSONIC_HIDE_BANNER": {
                    if (bannerView != null) {
                        // Hiding only changes visibility: the view stays in the layout, and the
                        // next show loads again.
                        bannerView.setVisibility(View.GONE);
                    }
                }
                    return true;
            }

            return false;
        }

        private void loadRewardedAd()
        {
            // Each call makes a new rewardedAd bound to rewardedListener, and the reloads in that
            // listener reuse this object through loadAd. Both loaders run only from onInitSuccess,
            // so a later successful init replaces the ad objects while the banner is kept.
            rewardedAd = new LevelPlayRewardedAd(rewardedAdUnitId);
            rewardedAd.setListener(rewardedListener);
            rewardedAd.loadAd();
        }
        
        private void loadInterstitial()
        {
            interstitialAd = new LevelPlayInterstitialAd(interstitialAdUnitId);
            interstitialAd.setListener(interstitialListener);
            interstitialAd.loadAd();
        }
        
        private void initLevelPlay()
        {
            // Reads appKey and userId as they stand at call time, so the retries from initListener
            // reuse the same key and id.
            LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(appKey)
                    .withUserId(userId)
                    .build();
            LevelPlay.init(activity, initRequest, initListener);
        }
        
        private void logError(String str)
        {
            Log.e("Horque-Supersonic", str);
        }
        
        private void logDebug(String str)
        {
            // Debug output is disabled.
        }

        public void init(String userId) {
            logDebug("Init()");

            // Objects.equals also matches two nulls, but a null id never equals the initial "", so
            // a first INIT without arg0 still goes ahead.
            if (Objects.equals(this.userId, userId)) {
                logDebug("Already initialized");
                return;
            }
            // init is public and could run before onCreate. Without an activity it returns before
            // it touches LevelPlay or userId.
            if (activity == null) {
                logDebug("Init() - FAILED mActivity == null");
                return;
            }

            // Consent and metadata are set before initLevelPlay on each call that gets this far.
            LevelPlay.setConsent(true);
            LevelPlay.setMetaData("do_not_sell", "true");
            LevelPlay.setMetaData("is_child_directed", "false");

            this.userId = userId;
            
            LevelPlay.addImpressionDataListener(impressionListener);

            initLevelPlay();
        }

        public void onCreate(HorqueActivity activity) {
            logDebug("OnCreate()");
            this.activity = activity;
            this.activity.addBundleListener(this);

            // These must be read before any init, because initLevelPlay uses appKey and
            // onInitSuccess builds the ads from the unit ids.
            appKey = NativeBindings.GetThirdpartyId("SUPERSONIC_APP_KEY");

            bannerAdUnitId = NativeBindings.GetThirdpartyId("LEVELPLAY_BANNER_AD_UNIT");

            rewardedAdUnitId = NativeBindings.GetThirdpartyId("LEVELPLAY_REWARDED_UNIT");

            interstitialAdUnitId = NativeBindings.GetThirdpartyId("LEVELPLAY_INTERSTITIAL_UNIT");
        }

        public void onDestroy() {
            if (bannerView != null) {
                // Set to null after destroy, so later banner bundles and onPause or onResume skip
                // it.
                bannerView.destroy();
                bannerView = null;
            }
            this.activity.removeBundleListener(this);
        }

        public void onPause() {
            // Before init succeeds there is no banner, so this does nothing; the same holds in
            // onResume.
            if (bannerView != null) {
                bannerView.pauseAutoRefresh();
            }
        }

        public void onResume() {
            if (bannerView != null) {
                bannerView.resumeAutoRefresh();
            }
        }
    }
