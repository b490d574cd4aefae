/*
 * Serves interstitial ads through the Avocarrot SDK and keeps one `InterstitialAd` per key in
 * `ads`. The provider's app key holds the ad for calls with no zone, and each zone's value holds
 * that zone's ad. `init` reloads the whole set when the activity changes or the map is empty, then
 * reloads any ad that is not ready. `getAd` turns a zone name into its key so that `isAvailable`
 * and `showAd` find the right ad. The SDK callbacks on this object forward load, open, click and
 * close events to the base class, and DESTROY or `stop` empties the map so the next `init` loads
 * again.
 */
package co.welvito.interstitialads;

import android.app.Activity;

import co.welvito.common.WelviToContext;
import co.welvito.common.AdProviderDTO;
import co.welvito.common.ProviderUpdateAction;
import co.welvito.common.TargetingParam;

import com.avocarrot.sdk.Avocarrot;
import com.avocarrot.sdk.interstitial.InterstitialAd;
import com.avocarrot.sdk.interstitial.InterstitialAdPool;
import com.avocarrot.sdk.interstitial.listeners.InterstitialAdCallback;
import com.avocarrot.sdk.mediation.Gender;
import com.avocarrot.sdk.mediation.ResponseStatus;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProviderAvocarrot extends InterstitialProviderBase implements InterstitialAdCallback {
    /**
     * Keys are the app key and the zone values, not the zone names.
     */
    private Map<String, InterstitialAd> ads;
    /**
     * Starts with an empty reference, so `get()` is null and the first `init` always loads.
     */
    protected WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

    public ProviderAvocarrot(String type, Map<String, AdProviderDTO> adProviders, InterstitialAdsManager interstitialAdsManager) {
        super (type, adProviders, interstitialAdsManager);
        ads = new HashMap<String, InterstitialAd>();
    }

    protected static boolean isProviderInstalled() {
        try {
            Class.forName("com.avocarrot.sdk.interstitial.InterstitialAd");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void init(Activity activity, String zone) {
        Activity prevActivity = mActivity.get();
        // Rebuilds in three cases: on the first call, when a different activity is passed, or
        // after `stop` or DESTROY emptied `ads`. A repeat call with the same activity and a filled
        // map skips to the reload checks below.
        if(prevActivity == null || !prevActivity.equals(activity) || ads.size() == 0) {
            mActivity = new WeakReference<Activity>(activity);

            getProvider().getAppId();
            String appKey = getProvider().getAppKey();

            // Targeting is set before any ad is loaded.
            setTargetingParams();

            InterstitialAd ad = InterstitialAdPool.load(activity, appKey, this);
            // Stored under the app key, which `getAd` falls back to when a zone has no mapping.
            ads.put(appKey, ad);

            Map<String, String> zoneKeys = getProvider().getZones();

            for (Map.Entry<String, String> pair:  zoneKeys.entrySet()) {
                InterstitialAd zoneAd = InterstitialAdPool.load(activity, pair.getValue(), this);
                // Zones that share one value share one map entry; the later `put` replaces the
                // earlier ad.
                ads.put(pair.getValue(), zoneAd);
            }

        }

        // Runs on every `init`, rebuilt or not. Any ad that `isAvailable` rejects is asked to load
        // again.
        if(!isAvailable(null)){
            getAd(null).reloadAd();
        }

        // Iterates zone names; `getAd` maps each name to its stored ad.
        for(Map.Entry<String, String> zoneEntry: getProvider().getZones().entrySet()) {
            if(!isAvailable(zoneEntry.getKey())){
                getAd(zoneEntry.getKey()).reloadAd();
            }
        }

    }

    /**
     * `getZone` turns the zone name into its key. Returns null when the map holds no entry for
     * that key, for example after `stop`.
     */
    private InterstitialAd getAd(String zone) {
        String activeAd = getProvider().getZone(zone);
        if(activeAd == null) {
            // no zone specified
            return ads.get(getProvider().getAppKey());
        }

        return ads.get(activeAd);
    }

    @Override
    public boolean isAvailable(String zone) {
        InterstitialAd ad = getAd(zone);
        // The null check comes before `isReady`, so a missing ad reads as unavailable.
        return super.isAvailable(zone) && ad != null && ad.isReady();
    }

    @Override
    public void showAd(String zone) {
        InterstitialAd ad = getAd(zone);
        // A missing ad is reported through `showFailed` rather than ignored.
        if (ad == null) {
            showFailed();
            return;
        }

        ad.showAd();
    }

    @Override
    public void updateProviderSDK(ProviderUpdateAction action, Activity activity) {
        if(ads.size() == 0) {
            return;
        }

        if(action.equals(ProviderUpdateAction.DESTROY)){
            // DESTROY only drops the references; the next `init` finds the map empty and loads
            // everything again.
            ads.clear();
            return;
        }

        for(Map.Entry<String, InterstitialAd> ad: ads.entrySet()){
            // Actions other than RESUME and PAUSE fall through without effect.
            switch (action){
                case RESUME:
                    ad.getValue().onActivityResumed();
                    break;
                case PAUSE:
                    ad.getValue().onActivityPaused();
                    break;
            }
        }
    }

    @Override
    public void stop() {
        if(ads.size() > 0){
            ads.clear();
        }
    }

    private void setTargetingParams() {
        WelviToContext welviToContext = interstitialAdsManager.getWelviToContext();
        String interests = welviToContext.getTargetingParam("interests");
        String gender = welviToContext.getTargetingParam("gender");
        String birthday = welviToContext.getTargetingParam("birthday");

        if (interests != null) {
            // Splits on commas without trimming. For example, `"sports, music"` gives `"sports"`
            // and `" music"`.
            Avocarrot.setUserInterests(Arrays.asList(interests.split(",")));
        }

        // An empty gender is skipped. The match is exact and case-sensitive, so a value such as
        // `"Male"` maps to OTHER.
        if (gender != null && gender.length() != 0) {
            switch (gender) {
                case "male":
                    Avocarrot.setUserGender(Gender.MALE);
                    break;
                case "female":
                    Avocarrot.setUserGender(Gender.FEMALE);
                    break;
                default:
                    Avocarrot.setUserGender(Gender.OTHER);
            }
        }

        if (birthday != null && birthday.length() != 0) {
            // An empty birthday is skipped; the string is converted by
            // `TargetingParam.birthdayToDate`.
            Avocarrot.setUserBirthday(TargetingParam.birthdayToDate(birthday));
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        // Success from any of the loaded ads is reported the same way; the ad argument is not
        // checked.
        loadSuccess();
    }

    @Override
    public void onAdFailed(InterstitialAd ad, ResponseStatus status) {
        // A null status is reported as "No fill".
        loadFail(status!=null ? status.toString() :"No fill");
    }

    @Override
    public void onAdOpened(InterstitialAd ad) {
        start();
    }

    @Override
    public void onAdClicked(InterstitialAd ad) {
        click();
    }

    @Override
    public void onAdClosed(InterstitialAd ad) {
        close();
    }
}
