/*
 * Serves interstitial ads through the murglar SDK, which names each ad by a placement id. `init`
 * applies optional age targeting, initializes the SDK with the provider's app key, then requests
 * the default placement and each zone's placement with this object as listener. `getPlacement`
 * maps a zone to its placement for `isAvailable` and `showAd`. The listener callbacks forward
 * received, not-received, displayed, failed, dismissed and clicked events to the base class;
 * lifecycle updates and `stop` do nothing.
 */
package co.welvito.interstitialads;

import android.app.Activity;

import co.welvito.common.WelviToContext;
import co.welvito.common.AdProviderDTO;
import co.welvito.common.ProviderUpdateAction;

import java.util.Map;

import murglar.AdPlacement;
import murglar.O0OO00O00O0O0O0;

public class ProviderRevMob extends InterstitialProviderBase implements AdPlacement.InterstitialListener, AdPlacement.ClickListener {
	protected static boolean isProviderInstalled() {
		try {
			Class.forName("murglar.O0OO00O00O0O0O0");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	protected ProviderRevMob(String type, Map<String, AdProviderDTO> adProviders, InterstitialAdsManager interstitialAdsManager) {
		super(type, adProviders, interstitialAdsManager);
	}

	@Override
	protected void init(Activity activity, String zone) {
        WelviToContext welviToContext  = interstitialAdsManager.getWelviToContext();

        String age = welviToContext.getTargetingParam("age");
        if (age != null) {
            // A non-numeric age throws NumberFormatException here; that age is then not passed
            // on, and the SDK is still initialized below.
            try {
                O0OO00O00O0O0O0.setUserAge(Integer.parseInt(age));
            } catch (NumberFormatException ignored) {
            }
        }

        // The SDK is initialized before any interstitial is requested.
        O0OO00O00O0O0O0.init(welviToContext.getContext(), getProvider().getAppKey());
        O0OO00O00O0O0O0.loadInterstitial(REVMOB_PLACEMENT_ID, this);

        Map<String, String> zoneKeys = getProvider().getZones();

        for (Map.Entry<String, String> pair:  zoneKeys.entrySet()) {
            // Zone ads are requested under the zone values, which `getPlacement` returns for those
            // zones.
            O0OO00O00O0O0O0.loadInterstitial(pair.getValue(), this);
        }
	}

	/**
	 * Falls back to the default placement when `getZone` returns null.
	 */
	private String getPlacement(String zone) {
		String placementId = getProvider().getZone(zone);
		if(placementId == null) {
			placementId = REVMOB_PLACEMENT_ID;
		}

		return placementId;
	}

    @Override
    public boolean isAvailable(String zone) {
	    return super.isAvailable(zone) && O0OO00O00O0O0O0.isInterstitialReady(getPlacement(zone));
    }

	@Override
	public void showAd(String zone) {
		// Shows on the context's current activity, not the one given to `init`.
		O0OO00O00O0O0O0.showInterstitial(interstitialAdsManager.getWelviToContext().getActivity(), getPlacement(zone), this);
	}

	@Override
	public void stop() {

	}

    @Override
    public void updateProviderSDK(ProviderUpdateAction action, Activity activity) {

    }

    @Override
	public int getMinAndroidApiVer() {
		return 9;
	}

    @Override
    public void onRmAdReceived() {
	    loadSuccess();
    }

    @Override
    public void onRmAdNotReceived(String s) {
	    loadFail(s);
    }

    @Override
    public void onRmAdDisplayed() {
		start();
    }

    @Override
    public void onRmAdFailed(String s) {
	    // A failure while showing is reported as `showFailed`, while a failure to receive goes to
	    // `loadFail`.
	    showFailed();
    }

    @Override
    public void onRmAdDismissed() {
	    close();
    }

    @Override
    public void onRmAdClicked() {
	    click();
    }

	/**
	 * The default placement, used by `init` and by `getPlacement`'s fallback.
	 */
	static final String REVMOB_PLACEMENT_ID = "";
}
