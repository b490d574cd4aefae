/*
 * Shows a banner ad in the banner container `mBac` through the murglar SDK. `init` applies
 * optional age targeting, initializes the SDK with the banner size's app key and requests a
 * banner. The `onRmAdReceived` callback then builds the `BannerView`, stores it in `adView` and
 * reports success, and `adToView` adds that view to `mBac`. `adView` is the shared state:
 * `loadNextAd` and a DESTROY update destroy it and set it to null, and `adToView` does nothing
 * while it is null.
 */
package co.welvito.adbanner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import co.welvito.common.WelviToContext;
import co.welvito.common.AdProviderDTO;
import co.welvito.common.ProviderUpdateAction;
import co.welvito.init.WelviTo;

import murglar.AdPlacement;
import murglar.BannerView;
import murglar.O0OO00O00O0O0O0;

public class ProviderRevMob extends BannerProviderBase implements AdPlacement.AdListener, AdPlacement.ClickListener
{
	/**
	 * The same placement id goes to both `loadBanner` and `getBanner`, so the banner that is
	 * fetched is the one that was requested.
	 */
	static final String REVMOB_PLACEMENT_ID = "";

	private BannerView adView;

	/**
	 * Looks the SDK class up by name, so a missing SDK gives false instead of a link error.
	 */
	static boolean isProviderInstalled() {
		try {
			Class.forName("murglar.O0OO00O00O0O0O0");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	ProviderRevMob(AdProviderDTO provider) {
		super(provider);
	}

	@Override
	void init(Context context)
	{
		// The same context lookup through `mBac.manager` is repeated in `onRmAdReceived` to get
		// the activity.
		WelviToContext welviToContext = WelviTo.getWelviToContextForBanner(mBac.manager);
		AdProviderDTO.BannerSize bannerSize = getBannerForView();

		String age = welviToContext.getTargetingParam("age");
		if (age != null) {
			// Integer.parseInt throws NumberFormatException on a non-numeric age; that age is
			// then not passed on, and the SDK is still initialized below.
			try {
				O0OO00O00O0O0O0.setUserAge(Integer.parseInt(age));
			} catch (NumberFormatException ignored) {
			}
		}

        // The SDK is initialized before `loadNextAd` sends the first banner request.
        O0OO00O00O0O0O0.init(welviToContext.getContext(), bannerSize.getAppKey());

		loadNextAd();
	}

	@Override
	void adToView()
	{
		if (adView == null) {
			return;
		}

		// Full container width; the height follows the banner's own content.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		mBac.addView(adView, layoutParams);
		mBac.invalidate();
	}

	@Override
	public void updateProviderSDK(ProviderUpdateAction action, Activity activity) {
		if (adView == null) {
			return;
		}

		// Only DESTROY is handled; pause and resume leave the banner alone. Setting `adView` to
		// null stops `adToView` from adding a destroyed view.
		if(action == ProviderUpdateAction.DESTROY) {
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public int getMinAndroidApiVer() {
		return 9;
	}

	@Override
	public void loadNextAd() {
		// Any earlier banner is destroyed first, so at most one view is held; the new one arrives
		// later through `onRmAdReceived`.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		O0OO00O00O0O0O0.loadBanner(REVMOB_PLACEMENT_ID, this);
	}

	// AdListener

	@Override
	public void onRmAdReceived() {
		// The view is built only once the SDK reports a received ad, and it is stored before
		// `loadSuccess` is reported.
		adView = (BannerView)O0OO00O00O0O0O0.getBanner(WelviTo.getWelviToContextForBanner(mBac.manager).getActivity(), REVMOB_PLACEMENT_ID, this);
		loadSuccess();
	}

	@Override
	public void onRmAdNotReceived(String id) {
		// The id string from the SDK becomes the failure reason.
		failLoad(id);
	}

	@Override
	public void onRmAdDisplayed() {

	}

	/**
	 * Only `onRmAdNotReceived` reports a load failure; this callback and the displayed and
	 * dismissed ones report nothing.
	 */
	@Override
	public void onRmAdFailed(String id) {

	}

	public void onRmAdDismissed() {

	}

	// ClickListener

	@Override
	public void onRmAdClicked() {
		click();
	}
}
