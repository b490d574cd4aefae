/*
 * Serves video ads through Woobi using one `WoobiVidgetAd`, `wpa`, built per activity. `init`
 * returns early when the same activity already has `wpa`. Otherwise it clears the ready flag,
 * initializes Woobi with this as event listener, creates `wpa`, registers the points listener and
 * applies age and gender targeting. For ad types other than "reward" it also requests a
 * non-incentivized video. `onInitialized` sets the ready flag and reports success; `isAvailable`
 * and `showAd` need both `wpa` and that flag. `stop` drops `wpa`, so the next `init` rebuilds it.
 */
package co.welvito.interstitialads;

import android.app.Activity;

import co.welvito.common.WelviToContext;
import co.welvito.common.AdProviderDTO;
import co.welvito.common.ProviderUpdateAction;
import co.welvito.common.Utilities;
import co.welvito.logger.AdsATALog;

import com.woobi.Woobi;
import com.woobi.WoobiError;
import com.woobi.WoobiEventListener;
import com.woobi.WoobiGetPointsListener;
import com.woobi.WoobiVidgetAd;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Map;

public class ProviderWoobi extends InterstitialProviderBase implements WoobiEventListener, WoobiGetPointsListener {

    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
    /**
     * False after each rebuild in `init` and set to true in `onInitialized`.
     */
    private Boolean isWoobiProAdReady = false;
    private WoobiVidgetAd wpa;

    public ProviderWoobi(String type, Map<String, AdProviderDTO> adProviders, InterstitialAdsManager interstitialAdsManager) {
        super(type, adProviders, interstitialAdsManager);
    }

    static boolean isProviderInstalled() {
        try {
            Class.forName("com.woobi.Woobi");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void showAd(String zone) {
        // Without both a widget and the ready flag, the call is reported as `showFailed`.
        if(wpa != null && isWoobiProAdReady ){
            wpa.getAndShow();
        }else{
            showFailed();
        }
    }

    @Override
    public boolean isAvailable(String zone) {
        return super.isAvailable(zone) && wpa != null && isWoobiProAdReady;
    }

    @Override
    protected void init(Activity activity, String zone) {
        Activity prevActivity = mActivity.get();
        // Skips setup only when all three hold: the same activity is still alive and `wpa` exists.
        if(prevActivity != null && prevActivity.equals(activity) && wpa != null) {
            return; /* already set */
        } else {
            mActivity = new WeakReference<Activity>(activity);

            isWoobiProAdReady = false;

            String appId = getProvider().getAppId();
            String appKey = getProvider().getAppKey();

            Woobi.init(activity, appId, this);
            wpa = Woobi.getWoobiVidgetAd(activity, appId);

            // The client id is the current time in milliseconds as text, so each rebuild gets a
            // new id.
            String clientId = String.valueOf((new Date()).getTime());
            wpa.setClientId(clientId);
            // The app key is registered along with the points listener.
            wpa.setGetPointsListener(this, appKey);

            WelviToContext welviToContext  = interstitialAdsManager.getWelviToContext();
            String age = welviToContext.getTargetingParam("age");
            String gender = welviToContext.getTargetingParam("gender");

            // Age is passed on only when `Utilities.tryParseInt` accepts it.
            if ((age != null) && (Utilities.tryParseInt(age))) {
                wpa.setUserAge(Integer.parseInt(age));
            }

            if (gender != null){
                // Gender is passed through as the raw string.
                wpa.setUserGender(gender);
            }

            // For example, an "interstitial" type requests a non-incentivized video, while
            // "reward" skips the request.
            if(!getAdType().equals("reward")) {
                wpa.requestNonIncentVideo(true, appId);
            }
        }
    }

    @Override
    public void stop() {
        // With `wpa` null, `isAvailable` is false and the next `init` runs the full setup.
        wpa = null;
    }

    @Override
    public void onInitialized() {
        AdsATALog.i(String.format("#PROVIDER =WOOBI=(%s) AD INITIALIZED", getAdType()));
        // The flag is set before `loadSuccess`, so an availability check made after success sees
        // it.
        isWoobiProAdReady = true;
        loadSuccess();

        if(wpa != null) {
            wpa.setAppId(getProvider().getAppId());
        }
    }

    @Override
    public void onPointsRetrieved(double d) {
        // Only a positive point total counts as a reward; zero or less is ignored.
        if (d > 0.0) {
            rewardComplete();
        }
    }

    @Override
    public void onError(WoobiError w) {
        // The Woobi error's text becomes the failure reason.
        loadFail(w.toString());
    }

    @Override
    public void onShowVidget() {
        start();
    }

    @Override
    public void onCloseVidget() {
        close();
    }

    @Override
    public void onVideoReward(double arg, double dd) {
        // Reports a reward regardless of the two amounts passed in.
        rewardComplete();
    }

    /**
     * Display, splash, carousel, board and dialog events are not forwarded.
     */
    @Override
    public void onShowDisplay() {

    }

    @Override
    public void onCloseDisplay() {

    }

    @Override
    public void onShowSplash() {

    }

    @Override
    public void onCloseSplash() {

    }

    @Override
    public void onShowCarousel() {
    }

    @Override
    public void onCloseCarousel() {
    }

    @Override
    public void onShowWoobiBoard() {
    }

    @Override
    public void onCloseWoobiBoard() {
    }

    @Override
    public void onShowWoobProDialog() {
    }

    @Override
    public void onCloseWoobProDialog() {
    }

    @Override
    public void updateProviderSDK(ProviderUpdateAction action, Activity activity) {

    }
}
