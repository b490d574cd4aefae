/*
 * Serves interstitial and rewarded ads through Chartboost, whose SDK takes one global delegate. A
 * shared `ListenerAdapter` holds that delegate and turns each SDK event into the adapter's
 * inherited load, show, close, click and reward events. `init` registers this provider for load
 * events and `showAd` registers it for show events, and the `On...` callbacks pass each event on
 * to the base class. `init` also applies the GDPR restriction, starts the SDK, installs the
 * delegate, runs the create and start hooks and caches the default location plus every zone
 * location. `getAdLocation` chooses the location string for each call.
 */
package co.welvito.interstitialads;

import android.app.Activity;

import co.welvito.common.AdProviderDTO;
import co.welvito.common.GDPRUserConsent;
import co.welvito.common.ProviderUpdateAction;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.Map;

public class ProviderChartBoost extends InterstitialProviderBase implements SingleListenerAdapterBase.OnSingleListenerLoadEvents, SingleListenerAdapterBase.OnSingleListenerShowEvents {
    public static class ListenerAdapter extends SingleListenerAdapterBase {
        protected static SingleListenerAdapterBase instance;

        /**
         * Read by `shouldDisplayRewardedVideo`. Rewarded videos are refused until `rewardedInit`
         * sets it to true.
         */
        boolean isRewardedInitialized = false;

        protected ListenerAdapter() {
            super();
        }

        /**
         * Interstitial and rewarded events map to the same adapter events: cache to `loadSuccess`,
         * failure to `loadFail`, display to `start` and close/dismiss to `close`. Completion of a
         * rewarded video also triggers `rewardComplete`.
         */
        private ChartboostDelegate adListener = new ChartboostDelegate() {

            @Override
            public void didCacheInterstitial(String location) {
                loadSuccess();
            }

            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                // The impression error's text becomes the failure reason.
                loadFail(error.toString());
            }

            @Override
            public void didCloseInterstitial(String location) {
                close();
            }

            @Override
            public void didClickInterstitial(String location) {
                click();
            }

            @Override
            public void didDisplayInterstitial(String location) {
                start();
            }

            @Override
            public boolean shouldDisplayRewardedVideo(String location) {
                return isRewardedInitialized;
            }

            @Override
            public void didCacheRewardedVideo(String location) {
                loadSuccess();
            }

            @Override
            public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                loadFail(error.toString());
            }

            @Override
            public void didDismissRewardedVideo(String location) {
                close();
            }

            // Rewarded clicks and closes are not forwarded; a rewarded close is reported only
            // through `didDismissRewardedVideo`.
            @Override
            public void didClickRewardedVideo(String s) {

            }

            @Override
            public void didCloseRewardedVideo(String s) {

            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                rewardComplete();
            }

            @Override
            public void didDisplayRewardedVideo(String location) {
                start();
            }
        };

        public ChartboostDelegate getAdListener() {
            return adListener;
        }

        public void rewardedInit() {
            isRewardedInitialized = true;
        }
    }

    public static boolean isProviderInstalled() {
        try {
            Class.forName("com.chartboost.sdk.Chartboost");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    protected ProviderChartBoost(String type, Map<String, AdProviderDTO> adProviders, InterstitialAdsManager interstitialAdsManager) {
        super(type, adProviders, interstitialAdsManager);
    }

    @Override
    protected void init(Activity activity, String zone) {
        // Fetched the same way in `showAd`, which registers this provider for the show events.
        ListenerAdapter listener = ListenerAdapter.getInstance(ListenerAdapter.class);
        listener.addLoadEventsListener(this);

        if(interstitialAdsManager.getWelviToContext().isGDPRApplicable()) {
            // Applied only when GDPR applies. Collection is restricted just for NOT_CONSENT; any
            // other consent value passes false.
            Chartboost.restrictDataCollection(activity, interstitialAdsManager.getWelviToContext().getGdprUserConsent() == GDPRUserConsent.NOT_CONSENT);
        }

        Chartboost.startWithAppId(activity, getProvider().getAppId(),
                getProvider().getAppKey());

        // The delegate is installed before caching starts, so the cache callbacks below reach the
        // adapter.
        Chartboost.setDelegate(listener.getAdListener());
        // `init` runs the SDK's create and start hooks itself, so no RESUME update is needed after
        // it.
        Chartboost.onCreate(activity);
        Chartboost.onStart(activity);
        // Caches the location used for calls without a zone, then each zone's location.
        Chartboost.cacheInterstitial(getAdLocation(null));

        Map<String, String> zoneKeys = getProvider().getZones();

        for (Map.Entry<String, String> pair:  zoneKeys.entrySet()) {
            Chartboost.cacheInterstitial(pair.getValue());
        }
    }

    @Override
    public boolean isAvailable(String zone) {
        // Needs both the base checks and an ad already cached by the SDK at that location.
        return super.isAvailable(zone) && Chartboost.hasInterstitial(getAdLocation(zone));
    }

    @Override
    public void showAd(String zone) {

        // If an interstitial is already visible, reject the call.
        if (Chartboost.isAnyViewVisible()) {
            showFailed();
            return;
        }

        // Registers for show events before the show call is made.
        ListenerAdapter.getInstance(ListenerAdapter.class).show(this);
        Chartboost.showInterstitial(getAdLocation(zone));
    }

    @Override
    public void updateProviderSDK(ProviderUpdateAction action, Activity activity) {
        // No lifecycle call reaches the SDK while `initializationState` is 0.
        if(initializationState == 0) {
            return;
        }

        switch (action) {
            // PAUSE calls pause then stop, and RESUME calls start then resume, matching the order
            // of Android activity callbacks.
            case PAUSE:
                Chartboost.onPause(activity);
                Chartboost.onStop(activity);
                break;
            case RESUME:
                Chartboost.onStart(activity);
                Chartboost.onResume(activity);
                break;
            case DESTROY:
                Chartboost.onDestroy(activity);
                break;
        }
    }

    @Override
    public void stop() {
        // Uses the context's current activity, which may differ from the one passed to `init`. It
        // runs pause, stop and destroy in one step.
        Activity activity = interstitialAdsManager.getWelviToContext().getActivity();
        Chartboost.onPause(activity);
        Chartboost.onStop(activity);
        Chartboost.onDestroy(activity);
    }

    /**
     * A zone with a mapping uses that mapping. Otherwise the location is "Default" when there is
     * no manager or its ad type is "interstitial", and `mAdType` in every other case. The null
     * check runs before `equals`, so a missing manager cannot throw here.
     */
    private String getAdLocation(String zone) {
        String location = getProvider().getZone(zone);
        if(location == null) {
            if(interstitialAdsManager == null || interstitialAdsManager.getAdType().equals("interstitial")) {
                location = "Default";
            } else {
                location = mAdType;
            }
        }

        return location;
    }

    /**
     * The `On...` callbacks below relay the adapter's events into the base class unchanged.
     */
    @Override
    public void onLoadSuccess() {
        loadSuccess();
    }

    @Override
    public void onLoadFail(String error) {
        loadFail(error);
    }

    @Override
    public void onStart() {
        start();
    }

    @Override
    public void onClose() {
        close();
    }

    @Override
    public void onClick() {
        click();
    }

    @Override
    public void onRewardComplete() {
        rewardComplete();
    }

    @Override
    public void onShowFailed() {
        showFailed();
    }

    @Override
    public int getMinAndroidApiVer() {
        return 9;
    }
}
