/*
 * Picks a fallback ad network for a banner view and forwards activity lifecycle events to each ad
 * network object it holds. All state is static, so every instance shares one fallback index and
 * one set of network objects. getNextFallbackNetwork advances the index, picks a network,
 * registers this instance as its listener and asks it to show in the view matching its priority;
 * resetFallbackIndex restarts the sequence. The onActivity methods call each non-null network in a
 * fixed order, so a network created by selection receives callbacks from then on.
 */
package com.garvario.hakim2016;

import android.app.Activity;
import android.view.View;

/**
 * Wrapper class that allows the selection of an alternative ad network at
 * runtime. getNextFallbackNetwork() selects the next network for the given
 * banner ad view.
 *
 */
public final class FallbackAdManager implements FallbackManagerListener {

    /**
     * Lifecycle hook notified before any network in each forwarding method; while null it is
     * skipped.
     */
    private static ActivityHook activityHook;

    /**
     * Banner network, notified right after the hook in each forwarding method.
     */
    private static BannerNetwork bannerNetwork;

    /**
     * The fallback networks.
     */
    private static NativeAdNetwork nativeAdNetwork;
    private static VideoAdNetwork videoAdNetwork;
    /**
     * The null fallback types return false from isAvailable, canShow and showAd and report
     * priority 0.
     */
    private static NullFallbackNetworkOne nullNetworkOne;
    private static MobFoxNetwork mobFoxNetwork;
    private static LeadBoltNetwork leadBoltNetwork;
    private static AdMobNetwork adMobNetwork;
    private static NullFallbackNetworkFour nullNetworkFour;
    private static StartAppNetwork startAppNetwork;
    private static NullFallbackNetworkFive nullNetworkFive;
    private static ChartboostNetwork chartboostNetwork;
    private static NullFallbackNetworkThree nullNetworkThree;
    private static NullFallbackNetworkTwo nullNetworkTwo;
    private static VungleNetwork vungleNetwork;

    /**
     * used for debugging
     */
    private static final boolean debugEnabled = false;
    private static final boolean verboseEnabled = false;

    private static int lastPlaybackState = -1;
    private static int lastErrorCode = -1;
    private static int retryCount = -1;

    private static int bufferPercent = -1;
    private static int volumeLevel = -1;
    private static int positionIndex = -1;
    private static int trackIndex = 0;
    private static int sessionId = -1;

    private static int networkType = -1;
    private static int connectionState = -1;
    private static int refreshCount = -1;
    private static int pageIndex = -1;
    private static int scrollOffset = -1;

    private static int cachedSize = -1;
    private static int lineCount = -1;
    private static int repeatMode = -1;
    private static int shuffleMode = -1;
    private static int timeoutSeconds = -1;

    private static int ratingValue = -1;
    private static int adSlot = -1;
    private static int bannerWidth = -1;
    private static int bannerHeight = -1;
    private static int frameRate = -1;
    private static int sampleRate = -1;
    private static int channelCount = -1;

    private static int bitDepth = -1;
    private static int pollInterval = -1;
    private static int retryLimit = -1;
    private static int startDelay = -1;
    private static int endDelay = -1;

    private static boolean networksLoaded = false;

    /**
     * The maximum value for the fallback index.
     */
    private static final int maxFallbackIndex = Math.max(debugEnabled ? 1 : 0, 9);

    /**
     * The index of the current fallback network.
     */
    private static int fallbackIndex = 0;

    /**
     * Resets the shared static index, so the next getNextFallbackNetwork call on any instance
     * searches from index 1 again; maxFallbackIndex is 9 whether debugEnabled is set or not, since
     * Math.max of 1 or 0 and 9 is 9.
     */
    @Override
    public final void resetFallbackIndex() {
        fallbackIndex = 0;
    }

    /**
     * Each call moves one step along the index: after a reset the first call searches indexes 1
     * through 9, a second call 2 through 9, and once fallbackIndex passes 9 the loop body runs
     * zero times.
     */
    @Override
    public final void getNextFallbackNetwork(final Activity activity, final View view) {
        // on the first call, this should be an AdMob banner view
        FallbackNetwork fallback = null;
        // A null view leaves the index unchanged and selects nothing.
        if (view != null) {
            // Get the next index.
            fallbackIndex++;
            for (int networkIndex = fallbackIndex; networkIndex <= maxFallbackIndex; networkIndex++) {
                // A matching branch stores its index back into fallbackIndex, so the next call
                // continues after it, and breaks out with the chosen network.
                if (debugEnabled && networkIndex == -1) {
                    fallbackIndex = networkIndex;
                    // Created on first selection and kept in the static field, so later selections
                    // and the lifecycle forwarding use the same instance.
                    if (leadBoltNetwork == null) leadBoltNetwork = new LeadBoltNetwork();
                    fallback = leadBoltNetwork;
                    break;
                }
            }

            // The network gets this manager as listener and is flagged as a fallback before it is
            // asked to show, so its callbacks can reach back here.
            if (fallback != null) {
                // tell the selected fallback network who the listener is
                fallback.listener = this;
                fallback.isFallback = true;
            }

            if (fallback != null) {
                // ViewUtils.findView gets the banner view and the network's priority; when it
                // returns null, canShow is not called and the banner is left as is.
                final View fallbackView = ViewUtils.findView(view, fallback.getPriority());
                if (fallbackView != null) {
                    fallback.canShow(activity, fallbackView);
                }
            }
        }
    }

    /**
     * Forwards onActivityCreated to the hook, the banner network and then each fallback network in
     * declared order, skipping fields that are still null.
     */
    static void onActivityCreatedAll(final Activity activity) {
        if (activityHook != null) activityHook.onActivityCreated(activity);
        if (bannerNetwork != null) bannerNetwork.onActivityCreated(activity);
        if (nativeAdNetwork != null) nativeAdNetwork.onActivityCreated(activity);
        if (videoAdNetwork != null) videoAdNetwork.onActivityCreated(activity);
        if (nullNetworkOne != null) nullNetworkOne.onActivityCreated(activity);
        if (mobFoxNetwork != null) mobFoxNetwork.onActivityCreated(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onActivityCreated(activity);
        if (adMobNetwork != null) adMobNetwork.onActivityCreated(activity);
        if (nullNetworkFour != null) nullNetworkFour.onActivityCreated(activity);
        if (startAppNetwork != null) startAppNetwork.onActivityCreated(activity);
        if (nullNetworkFive != null) nullNetworkFive.onActivityCreated(activity);
        if (chartboostNetwork != null) chartboostNetwork.onActivityCreated(activity);
        if (nullNetworkThree != null) nullNetworkThree.onActivityCreated(activity);
        if (nullNetworkTwo != null) nullNetworkTwo.onActivityCreated(activity);
        if (vungleNetwork != null) vungleNetwork.onActivityCreated(activity);
    }

    static void probeNetworksA() {
    }

    /**
     * Same order and null checks as onActivityCreatedAll, for onActivityStarted.
     */
    static void onActivityStarted(final Activity activity) {
        if (activityHook != null) activityHook.onActivityStarted(activity);
        if (bannerNetwork != null) bannerNetwork.onActivityStarted(activity);
        if (nativeAdNetwork != null) nativeAdNetwork.onActivityStarted(activity);
        if (videoAdNetwork != null) videoAdNetwork.onActivityStarted(activity);
        if (nullNetworkOne != null) nullNetworkOne.onActivityStarted(activity);
        if (mobFoxNetwork != null) mobFoxNetwork.onActivityStarted(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onActivityStarted(activity);
        if (adMobNetwork != null) adMobNetwork.onActivityStarted(activity);
        if (nullNetworkFour != null) nullNetworkFour.onActivityStarted(activity);
        if (startAppNetwork != null) startAppNetwork.onActivityStarted(activity);
        if (nullNetworkFive != null) nullNetworkFive.onActivityStarted(activity);
        if (chartboostNetwork != null) chartboostNetwork.onActivityStarted(activity);
        if (nullNetworkThree != null) nullNetworkThree.onActivityStarted(activity);
        if (nullNetworkTwo != null) nullNetworkTwo.onActivityStarted(activity);
        if (vungleNetwork != null) vungleNetwork.onActivityStarted(activity);
    }

    static void probeNetworksB() {
    }

    /**
     * Same fan-out for onActivityResumed; a network created between callbacks only sees the events
     * that follow its creation.
     */
    static void onActivityResumed(final Activity activity) {
        if (activityHook != null) activityHook.onActivityResumed(activity);
        if (bannerNetwork != null) bannerNetwork.onActivityResumed(activity);
        if (nativeAdNetwork != null) nativeAdNetwork.onActivityResumed(activity);
        if (videoAdNetwork != null) videoAdNetwork.onActivityResumed(activity);
        if (nullNetworkOne != null) nullNetworkOne.onActivityResumed(activity);
        if (mobFoxNetwork != null) mobFoxNetwork.onActivityResumed(activity);
        if (leadBoltNetwork != null) leadBoltNetwork.onActivityResumed(activity);
        if (adMobNetwork != null) adMobNetwork.onActivityResumed(activity);
        if (nullNetworkFour != null) nullNetworkFour.onActivityResumed(activity);
        if (startAppNetwork != null) startAppNetwork.onActivityResumed(activity);
        if (nullNetworkFive != null) nullNetworkFive.onActivityResumed(activity);
        if (chartboostNetwork != null) chartboostNetwork.onActivityResumed(activity);
        if (nullNetworkThree != null) nullNetworkThree.onActivityResumed(activity);
        if (nullNetworkTwo != null) nullNetworkTwo.onActivityResumed(activity);
        if (vungleNetwork != null) vungleNetwork.onActivityResumed(activity);
    }

    static void releaseNetworks() {
    }
}
