/*
 * Decides whether to show an interstitial or rewarded ad, and from which network, using limits and
 * network lists fetched from a remote JSON file or built-in defaults until that file is parsed.
 * loadAdSettings fills the static lists and limits, and showSomeAds reads them. It checks the
 * position rules, the gap since the last ad and the session count, then hands off to the first
 * network in configured order that reports a ready ad. The listener classes react to what each
 * network SDK reports. They stamp last_ad_showed_time and raise the session counter on
 * UTKApplication when an ad opens, and every event goes to analytics through trackAdView.
 */
package io.utk.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeBannerEventListener;
import com.adincube.sdk.AdinCubeInterstitialEventListener;
import com.adincube.sdk.AdinCubeRewardedEventListener;
import com.adincube.sdk.AdinCubeUserConsentEventListener;
import com.adincube.sdk.BannerView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.ui.activity.UTKActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUtils {


    /**
     * Networks from the remote settings, sorted with AdNetwork.sort. It stays null until a
     * successful load, and every reader treats null or empty as "use the hard-coded default
     * order".
     */
    private static ArrayList<AdNetwork> adNetworks;
    /**
     * Server entries parsed from the settings; initServerAds receives the context after they are
     * stored but does not read this list.
     */
    private static ArrayList<ServerAd> serverAds;
    /**
     * Per-position rules used by isAdPositionEnabled; null or empty means every position is
     * allowed.
     */
    private static ArrayList<AdPosition> adPositions;
    /**
     * Session cap compared with the application's adsShownThisSession counter; replaced by the
     * remote value once settings parse.
     */
    private static int max_ads_per_session = 10;
    /**
     * Minimum gap in seconds, multiplied by 1000 before it is compared with millisecond
     * timestamps.
     */
    private static int min_seconds_between_ads = 60;

    /**
     * The array index is the location number that callers pass to showSomeAds. The length also
     * sets the initial capacity of adMobAds.
     */
    public static final String[] AD_LOCATIONS = {
            "During Download",
            "After Upload",
            "Skin Apply",
            "Texture Pack Apply",
            "Skin Editor",
            "Texture Pack Editor",
            "Back Home from Skins",
            "Back Home from Texture Packs",
            "Skins List",
            "Texture Packs List",
            "During Upload",
            "During Resource Pack Convert",
            "During prepare Download",
    };

    /**
     * Epoch millis of the last ad that actually opened. Starting at 0 makes the first gap check
     * pass immediately.
     */
    private static long last_ad_showed_time = 0;


    /**
     * Fetches the settings asynchronously, so calls made before the callback fires still see the
     * defaults or the previous settings. Each successful parse replaces the lists wholesale rather
     * than merging them.
     */
    public static void loadAdSettings(final Context context) {
        Ion.with(context)
                .load(Constants.PROTOCOL + "api.sample-host.example/ad_settings.json")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        // A network error or an empty body returns before any field is touched, so
                        // the current limits and lists stay as they are.
                        if (e != null || TextUtils.isEmpty(result)) {
                            LogUtils.log(AdUtils.class, "Failed to load ad settings, falling back to default", e);
                            // fall back to default
                            return;
                        }
                        // The fields are assigned in order as parsing proceeds. If a later key is
                        // missing, the values already assigned keep their new contents, and a list
                        // whose loop broke keeps the entries added before the failure.
                        try {
                            JSONObject resp = new JSONObject(result);
                            max_ads_per_session = resp.getInt("max_ads_per_session");
                            min_seconds_between_ads = resp.getInt("min_seconds_between_ads");
                            // getJSONArray throws when "networks" is absent, which sends control
                            // to the catch below with the two limits already updated.
                            JSONArray networks = resp.getJSONArray("networks");
                            adNetworks = new ArrayList<>();
                            for (int i = 0; i < networks.length(); i++) {
                                JSONObject j = networks.getJSONObject(i);
                                adNetworks.add(new AdNetwork(
                                        j.getInt("id"),
                                        j.getString("name"),
                                        j.getString("key"),
                                        j.getInt("position"),
                                        j.getInt("position_video"),
                                        j.getInt("frequency"),
                                        j.getBoolean("enabled")
                                ));
                            }
                            // Sorting here sets the priority order that the loop in
                            // showSomeAdsInternal walks. The first enabled network with a ready ad
                            // wins.
                            Collections.sort(adNetworks, AdNetwork.sort);

                            // Positions are kept in file order. If one id appears twice, only the
                            // first entry is consulted.
                            JSONArray positions = resp.getJSONArray("positions");
                            adPositions = new ArrayList<>();
                            for (int i = 0; i < positions.length(); i++) {
                                JSONObject j = positions.getJSONObject(i);
                                adPositions.add(new AdPosition(
                                        j.getInt("id"),
                                        j.getInt("who"),
                                        j.getBoolean("enabled")
                                ));
                            }

                            JSONArray servers = resp.getJSONArray("servers");
                            serverAds = new ArrayList<>();
                            for (int i = 0; i < servers.length(); i++) {
                                JSONObject j = servers.getJSONObject(i);
                                serverAds.add(new ServerAd(
                                        j.getInt("id"),
                                        j.getString("name"),
                                        j.getString("host"),
                                        j.getInt("port"),
                                        j.getInt("who"),
                                        j.getBoolean("enabled")
                                ));
                            }
                            // Called only after all three arrays parsed without error.
                            initServerAds(context);
                        } catch (JSONException e1) {
                            // A parse failure is only logged; partially assigned state is left in
                            // place.
                            LogUtils.log(AdUtils.class, "Failed to parse ad settings, falling back to default", e1);
                        }

                    }
                });

    }


    /**
     * Checks only AdinCube's rewarded slot, whatever the network settings say.
     */
    @DebugLog
    public static boolean isRewardedVideoAvailable(Activity context, String tag) {
        if (AdinCube.Rewarded.isReady(context)) {
            return true;
        }
        return false;
    }



    @DebugLog
    public static boolean isAdPositionEnabled(int position){
        // With no rules loaded, the method allows every position, so ads are not blocked while the
        // settings are missing or failed to load.
        if (adPositions == null || adPositions.isEmpty()){
            return true;
        }
        // The first entry whose id matches decides the answer. An enabled match returns from the
        // country checks, and a disabled match returns false.
        for (AdPosition adPosition: adPositions){
            if (adPosition.getId() == position && adPosition.isEnabled()) {
                // The device locale's country is lowercased to match the entries in
                // ServerAd.who_one. Example: who=1 under locale "de" returns true, because "de" is
                // in the list, while who=1 under locale "br" returns false. Any who other than 1
                // or 2 is allowed everywhere.
                String country = Locale.getDefault().getCountry().toLowerCase();
                boolean isSpecial = Arrays.asList(AdUtils.ServerAd.who_one).contains(country);
                LogUtils.logv(AdUtils.class, "We're in locale " + country + " and special: " + isSpecial);
                // who == 2: only outside the special countries, who == 1: only inside them
                if (adPosition.getWho() == 2 && isSpecial){
                    return false;
                }
                if (adPosition.getWho() == 1 && !isSpecial){
                    return false;
                }
                LogUtils.logv(AdUtils.class, adPosition.toString() + " enabled for this locale.");
                return true;
            }
            if (adPosition.getId() == position && !adPosition.isEnabled()){
                LogUtils.log(AdUtils.class, "Position " + position + " is not enabled.");
                return false;
            }
        }
        // An id with no entry is allowed, the same as having no rules at all.
        LogUtils.log(AdUtils.class, "Position " + position + " not found in positions list.");
        return true;
    }


    /**
     * A read-only check that mirrors the gates in showSomeAdsInternal except the position rule.
     * AdMob is never consulted here, so a ready AdMob ad alone does not make this return true.
     */
    @DebugLog
    public static boolean isAdAvailable(Context context, @SuppressWarnings("unused") int adPlace) {
        // The comparison is strict, so with the default cap of 10 a session count of 10 still
        // passes.
        if (getAdsShownCount(context) > max_ads_per_session) {
            return false;
        }
        // The comparison is inclusive. With the default 60 s gap and an ad at t=1000 ms, calls up
        // to t=61000 are refused and t=61001 passes.
        if (System.currentTimeMillis() - last_ad_showed_time <= min_seconds_between_ads * 1000) {
            return false;
        }
        boolean ready;
        if (context instanceof Activity) {
            ready = isLeadboltAdAvailable() || isAdinCubeAdAvailable(context);
        } else {
            ready = isLeadboltAdAvailable() || isAdinCubeAdAvailable(context);
        }
        return ready;
    }

    /**
     * Besides checking readiness, it attaches a fresh AdMobCallbacks bound to this context, so the
     * listener of the latest check is the one that receives the open event and updates the
     * counters.
     */
    @DebugLog
    public static boolean isAdMobAdAvailable(Context context, int location) {
        // getAdNetwork returns an enabled default when id 4 is missing, so AdMob counts as enabled
        // without settings. The null check cannot trigger on the final, eagerly built list.
        if (!getAdNetwork(4).isEnabled() || adMobAds == null) {
            LogUtils.log(AdUtils.class, "AdMob ads disabled");
            return false;
        }
        // The list's capacity does not create elements, so every location is rejected until
        // InterstitialAd objects are added at matching indices.
        if (location < 0 || location >= adMobAds.size()) {
            LogUtils.log(AdUtils.class, "Invalid ad location for admob specified");
            return false;
        }
        if (adMobAds.get(location) == null){
            return false;
        }
        adMobAds.get(location).setAdListener(new AdMobCallbacks(context));
        // Only a fully loaded ad counts as available.
        return adMobAds.get(location).isLoaded();
    }

    /**
     * Readiness is asked for the "inapp" placement, the same name showSomeAdsInternal loads.
     */
    @DebugLog
    public static boolean isLeadboltAdAvailable() {
        // SDK 26 and above always reports Leadbolt as unavailable, before the settings are even
        // consulted.
        if (Build.VERSION.SDK_INT >= 26) {
            return false;
        }
        if (!getAdNetwork(1).isEnabled()) {
            LogUtils.log(AdUtils.class, "Leadbolt ads disabled");
            return false;
        }
        // The NullPointerException from AppTracker is turned into "not ready" so callers never see
        // it.
        try {
            return AppTracker.isAdReady("inapp");
        } catch (NullPointerException e) {
            LogUtils.log(AdUtils.class, "Failed to check if ad is ready", e);
            return false;
        }
    }

    /**
     * A plain non-Activity Context always yields false, because the AdinCube interstitial check
     * needs an Activity.
     */
    @DebugLog
    public static boolean isAdinCubeAdAvailable(Context context) {
        if (!getAdNetwork(6).isEnabled()) {
            LogUtils.log(AdUtils.class, "AdinCube ads disabled");
            return false;
        }
        if (context instanceof Activity) {
            return AdinCube.Interstitial.isReady((Activity) context);
        }
        return false;
    }

    /**
     * Returns true when something was shown. Only AdinCube (id 6) can satisfy the request, and the
     * loop only orders the attempt. Unlike showSomeAds, no gap, session or position checks apply.
     */
    @DebugLog
    public static boolean showRewardedVideo(Activity context, String tag) {
        // Without network settings, it falls back to an AdinCube interstitial instead of a
        // rewarded ad.
        if (adNetworks == null || adNetworks.isEmpty()) {
            if (AdinCube.Interstitial.isReady(context)) {
                AdinCube.Interstitial.show(context);
                return true;
            }
        } else {
            // Sorting a copy leaves adNetworks in its interstitial order, which
            // showSomeAdsInternal depends on.
            ArrayList<AdNetwork> tmp = new ArrayList<>(adNetworks);
            Collections.sort(tmp, AdUtils.AdNetwork.sortVideoPositon);
            for (AdNetwork network : tmp) {
                if (!network.isEnabled()) {
                    continue;
                }
                // Every other enabled network is passed over, so the order by video position
                // matters only when several entries share id 6.
                if ( network.getId() == 6) {
                    if (AdinCube.Rewarded.isReady(context)) {
                        AdinCube.Rewarded.show(context);
                        return true;
                    } else {
                        LogUtils.log(AdUtils.class, "Wanted to show AdinCube video but AdinCube is not ready yet.");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Swallows any Throwable from the ad SDKs or the settings, so a failed ad never propagates to
     * the calling screen.
     */
    @DebugLog
    public static void showSomeAds(Context context, int location) {
        try {
            showSomeAdsInternal(context, location);
        } catch (Throwable e){
            LogUtils.log(AdUtils.class, "Failed to show ad at location " + location, e);
        }

    }

    /**
     * The gates run cheapest first: null context, position rule, time gap, then session cap. Only
     * after those does it look for a network, and at most one ad request is made per call.
     */
    private static void showSomeAdsInternal(Context context, int location){
        if (context == null){
            return;
        }
        // A disabled position returns before the time and count checks, so nothing about the gap
        // or the cap is logged for it.
        if (!isAdPositionEnabled(location)) {
            return;
        }
        // Example: an ad opened 45 s ago with the default 60 s gap logs "45 seconds ago" and
        // returns.
        if (System.currentTimeMillis() - last_ad_showed_time <= min_seconds_between_ads * 1000) {
            long ago = (System.currentTimeMillis() - last_ad_showed_time) / 1000;
            LogUtils.log(AdUtils.class, "Ads last shown " + ago + " seconds ago, not showing anything now.");
            return;
        }

        // Outside an Activity, getAdsShownCount returns 0, so the session cap never blocks a plain
        // Context.
        if (getAdsShownCount(context) > max_ads_per_session) {
            LogUtils.log(AdUtils.class, "Trying to show ad No " + getAdsShownCount(context) + ", that's too much (max: " + max_ads_per_session + ")");
            return;
        }

        // Fixed fallback priority when no settings are loaded: Leadbolt, then AdMob, then AdinCube
        // (Activity only).
        if (adNetworks == null || adNetworks.isEmpty()) {
            if (isLeadboltAdAvailable()) {
                trackAdView(context, new AdNetwork("Leadbolt"), "Attempt at " + location);
                AppTracker.loadModule(context.getApplicationContext(), "inapp");
            } else if (isAdMobAdAvailable(context, location)) {
                trackAdView(context, new AdNetwork("AdMob"), "Attempt at " + location);
                showSomeAdMobAds(context, location);
            } else if (context instanceof Activity && isAdinCubeAdAvailable(context)) {
                trackAdView(context, new AdNetwork("AdinCube"), "Attempt at " + location);
                AdinCube.Interstitial.show((Activity) context);
            } else {
                LogUtils.log(AdUtils.class, "No ad available to show");
            }
        } else {
            // Walks networks in position order and stops at the first one that starts an ad. Ids
            // other than 1, 4 and 6 are ignored. An "Attempt" event is sent before showing, while
            // the counters move only when a listener reports the ad opened.
            for (AdNetwork network : adNetworks) {
                if (!network.isEnabled()) {
                    continue;
                }
                // Leadbolt's ad is started through loadModule on the application context.
                // LeadboltCallbacks.onModuleLoaded then records it as shown.
                if (network.getId() == 1 && isLeadboltAdAvailable()) {
                    trackAdView(context, network, "Attempt at " + location);
                    AppTracker.loadModule(context.getApplicationContext(), "inapp");
                    break;
                }
                if (network.getId() == 4 && isAdMobAdAvailable(context, location)) {
                    trackAdView(context, network, "Attempt at " + location);
                    showSomeAdMobAds(context, location);
                    break;
                }
                if (network.getId() == 6 && context instanceof Activity && isAdinCubeAdAvailable(context)) {
                    trackAdView(context, network, "Attempt at " + location);
                    AdinCube.Interstitial.show((Activity) context);
                    break;
                }
            }
        }
    }

    /**
     * Rechecks readiness, which also rebinds the listener, and then shows. Immediately afterwards
     * it requests the next ad for the same slot, so the slot can become ready again for a later
     * call.
     */
    private static void showSomeAdMobAds(Context context, int location) {
        if (!isAdMobAdAvailable(context, location)) {
            LogUtils.log(AdUtils.class, "No AdMob available for this location");
            return;
        }
        adMobAds.get(location).show();
        adMobAds.get(location).loadAd(new AdRequest.Builder().build());
    }

    /**
     * The counter lives on UTKApplication, so it persists across activities for the process
     * lifetime. Any Context that is not an Activity reads as 0.
     */
    @DebugLog
    private static int getAdsShownCount(Context context) {
        // UTKActivity is checked first and reads its utkApplication field directly instead of
        // calling getApplication.
        if (context instanceof UTKActivity) {
            return ((UTKActivity) context).utkApplication.adsShownThisSession;
        } else if (context instanceof Activity) {
            Activity a = (Activity) context;
            if (a.getApplication() instanceof UTKApplication) {
                return ((UTKApplication) a.getApplication()).adsShownThisSession;
            }
        }
        return 0;
    }

    /**
     * Uses the same lookup as getAdsShownCount. The two must stay in step, or the session cap
     * would read a different counter from the one being raised.
     */
    @DebugLog
    private static void incrementAdCounter(Context context) {
        if (context instanceof UTKActivity) {
            ((UTKActivity) context).utkApplication.adsShownThisSession++;
        } else {
            if (context instanceof Activity) {
                Activity a = (Activity) context;
                if (a.getApplication() instanceof UTKApplication) {
                    ((UTKApplication) a.getApplication()).adsShownThisSession++;
                    return;
                }
            }
            // Reached for non-Activity contexts and for activities whose application is not
            // UTKApplication; in that case the show is not counted.
            LogUtils.log(AdUtils.class, "Failed to increment ads shown counter");
        }
    }


    /**
     * Listener for Leadbolt modules. Only onModuleLoaded advances the gap timer and the session
     * counter; the other callbacks just send analytics.
     */
    public static class LeadboltCallbacks implements AppModuleListener {

        private Context context;

        public LeadboltCallbacks(Context context) {
            this.context = context;
        }

        @DebugLog
        @Override
        public void onModuleLoaded(String s) {
            // The time is stamped before the counter is raised, and both happen before
            // trackAdView, so the event value carries the new count.
            last_ad_showed_time = System.currentTimeMillis();
            incrementAdCounter(context);
            trackAdView(context, new AdNetwork("Leadbolt"), null);
        }

        @DebugLog
        @Override
        public void onModuleFailed(String s, String s1, boolean isActive) {
            trackAdView(context, new AdNetwork("Leadbolt"), "Error: " + s1);
        }

        @DebugLog
        @Override
        public void onModuleClosed(String s, boolean isActive) {
            trackAdView(context, new AdNetwork("Leadbolt"), "Closed");
        }

        @DebugLog
        @Override
        public void onModuleCached(String s) {
            LogUtils.log(AdUtils.class, "Leadbolt ad cached");
        }

        @DebugLog
        @Override
        public void onModuleClicked(String s) {
            trackAdView(context, new AdNetwork("Leadbolt"), "Click");
        }
    }

    /**
     * Sends one analytics event. An empty or null action marks an impression under action
     * "Interstitial" with the network name as the label; any other action uses the network name as
     * the action and the text as the label. The value is the current session count.
     */
    private static void trackAdView(Context context, AdNetwork network, String action) {
        if (context.getApplicationContext() instanceof UTKApplication) {
            UTKApplication application = (UTKApplication) context.getApplicationContext();
            // TextUtils.isEmpty treats null and "" alike, so the listeners pass null to log an
            // impression.
            if (TextUtils.isEmpty(action)) {
                application.sendTrackerEvent(new HitBuilders.EventBuilder()
                        .setCategory("Ads")
                        .setAction("Interstitial")
                        .setLabel(network.getName())
                        .setValue(getAdsShownCount(context))
                        .build());
            } else {
                application.sendTrackerEvent(new HitBuilders.EventBuilder()
                        .setCategory("Ads")
                        .setAction(network.getName())
                        .setLabel(action)
                        .setValue(getAdsShownCount(context))
                        .build());
            }
        } else {
            // Reached when the application is not UTKApplication; the event is dropped and only
            // logged.
            LogUtils.log(AdUtils.class, "Can't get Google Analytics, because context doesn't resolve to UTKApplication");
        }
    }

    /**
     * Reports the outcome of AdinCube's consent dialog as analytics events without touching any ad
     * limits.
     */
    public static class AdinCubeUserConsentCallbacks implements AdinCubeUserConsentEventListener {

        private Context context;

        public AdinCubeUserConsentCallbacks(Context context) {
            this.context = context;
        }

        @Override
        public void onAccepted() {
            trackAdView(context, new AdNetwork("AdinCube User Consent"), "Accepted");
        }

        @Override
        public void onDeclined() {
            trackAdView(context, new AdNetwork("AdinCube User Consent"), "Declined");
        }

        @Override
        public void onError(String error) {
            trackAdView(context, new AdNetwork("AdinCube User Consent"), "Error: " + error);
        }
    }

    /**
     * Banner events are tracked only. They never update last_ad_showed_time or the session
     * counter, so banners do not count toward either limit.
     */
    public static class AdinCubeBannerCallbacks implements AdinCubeBannerEventListener {

        private Context context;

        public AdinCubeBannerCallbacks(Context context) {
            this.context = context;
        }

        @DebugLog
        @Override
        public void onAdLoaded(BannerView view) {
            trackAdView(context, new AdNetwork("AdinCube Banner"), "Loaded");
        }

        @DebugLog
        @Override
        public void onLoadError(BannerView view, String error) {
            trackAdView(context, new AdNetwork("AdinCube Banner"), "LoadError: " + error);
        }

        @DebugLog
        @Override
        public void onAdShown(BannerView view) {
            trackAdView(context, new AdNetwork("AdinCube Banner"), null);
        }

        @DebugLog
        @Override
        public void onError(BannerView view, String error) {
            trackAdView(context, new AdNetwork("AdinCube Banner"), "Error: " + error);
        }

        @DebugLog
        @Override
        public void onAdClicked(BannerView view) {
            trackAdView(context, new AdNetwork("AdinCube Banner"), "Clicked");
        }
    }

    /**
     * Rewarded-video events call through to the superclass listener first and then track. Like
     * banners, they leave the gap timer and the session counter alone.
     */
    public static class AdinCubeRewardedCallbacks extends AdinCubeRewardedEventListener {

        private Context context;

        public AdinCubeRewardedCallbacks(Context context) {
            this.context = context;
        }

        @DebugLog
        @Override
        public void onAdCompleted() {
            trackAdView(context, new AdNetwork("AdinCube Rewarded"), "Completed");
        }

        @DebugLog
        @Override
        public void onAdHidden() {
            super.onAdHidden();
            trackAdView(context, new AdNetwork("AdinCube Rewarded"), "Hidden");
        }

        @DebugLog
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            trackAdView(context, new AdNetwork("AdinCube Rewarded"), "Clicked");
        }

        @DebugLog
        @Override
        public void onError(String error) {
            super.onError(error);
            trackAdView(context, new AdNetwork("AdinCube Rewarded"), "Error: " + error);
        }

        @DebugLog
        @Override
        public void onAdShown() {
            super.onAdShown();
            trackAdView(context, new AdNetwork("AdinCube Rewarded"), null);
        }

        @DebugLog
        @Override
        public void onAdFetched() {
            super.onAdFetched();
            LogUtils.log(AdUtils.class, "AdinCube Rewarded ad fetched");
        }
    }

    /**
     * Interstitial listener for AdinCube. Only onAdShown feeds the gap timer and the session cap.
     */
    public static class AdinCubeCallbacks implements AdinCubeInterstitialEventListener {

        private Context context;

        public AdinCubeCallbacks(Context context) {
            this.context = context;
        }

        @DebugLog
        @Override
        public void onAdCached() {
            LogUtils.log(AdUtils.class, "AdinCube ad cached");
        }

        @DebugLog
        @Override
        public void onAdShown() {
            // The gap timer and the session counter advance only when an ad is actually shown, not
            // when showing is attempted. This method, LeadboltCallbacks.onModuleLoaded and
            // AdMobCallbacks.onAdOpened are the only places that update them.
            last_ad_showed_time = System.currentTimeMillis();
            incrementAdCounter(context);
            trackAdView(context, new AdNetwork("AdinCube"), null);
        }

        @DebugLog
        @Override
        public void onError(String error) {
            trackAdView(context, new AdNetwork("AdinCube"), "Error: " + error);
        }

        @DebugLog
        @Override
        public void onAdClicked() {
            trackAdView(context, new AdNetwork("AdinCube"), "Clicked");
        }

        @DebugLog
        @Override
        public void onAdHidden() {
            trackAdView(context, new AdNetwork("AdinCube"), "Hidden");
        }
    }

    /**
     * Looks a network up by id. When nothing is loaded or the id is absent, it returns a new
     * enabled default, so callers treat an unknown network as switched on.
     */
    private static AdNetwork getAdNetwork(int id) {
        if (adNetworks == null || adNetworks.isEmpty()) {
            LogUtils.log(AdUtils.class, "No AdNetworks found");
            return AdNetwork.getDefault();
        }
        for (AdNetwork network : adNetworks) {
            if (network.getId() == id) {
                return network;
            }
        }
        LogUtils.log(AdNetwork.class, "No AdNetwork with id " + id + " found.");
        return AdNetwork.getDefault();
    }

    /**
     * Indexed by ad location, the same numbers used in AD_LOCATIONS and Keys.AdMob.getAdUnit. The
     * constructor only reserves capacity, so the list starts with size 0.
     */
    public static final ArrayList<InterstitialAd> adMobAds = new ArrayList<>(AD_LOCATIONS.length);

    /**
     * Receives the context once server entries are parsed, but only writes a log line.
     */
    @DebugLog
    private static void initServerAds(Context context) {
        LogUtils.log(AdUtils.class, "Not main utk app, aborting server ads");
    }

    public static final class Keys {

        public static final class AdMob {
            /**
             * Maps a location index to an AdMob unit string. Locations 4 and 5 share one unit, and
             * any index outside 0 to 9 gets the same string as location 0.
             */
            public static String getAdUnit(int placement) {
                if (placement == 0) {
                    return "ADMOB_AD_UNIT_ID_0";
                } else if (placement == 1) {
                    return "ADMOB_AD_UNIT_ID_1";
                } else if (placement == 2) {
                    return "ADMOB_AD_UNIT_ID_2";
                } else if (placement == 3) {
                    return "ADMOB_AD_UNIT_ID_3";
                } else if (placement == 4 || placement == 5) {
                    return "ADMOB_AD_UNIT_ID_4";
                } else if (placement == 6) {
                    return "ADMOB_AD_UNIT_ID_6";
                } else if (placement == 7) {
                    return "ADMOB_AD_UNIT_ID_7";
                } else if (placement == 8) {
                    return "ADMOB_AD_UNIT_ID_8";
                } else if (placement == 9) {
                    return "ADMOB_AD_UNIT_ID_9";
                } else {
                    return "ADMOB_AD_UNIT_ID_0";
                }
            }
        }
    }

    /**
     * onAdOpened updates last_ad_showed_time and the session counter, so ads shown through AdMob
     * count toward both limits.
     */
    private static class AdMobCallbacks extends AdListener {

        /**
         * Captured context used for counting and analytics. It is the context from the most recent
         * isAdMobAdAvailable call for this slot.
         */
        private Context context;

        public AdMobCallbacks(Context context) {
            this.context = context;
        }


        @DebugLog
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            trackAdView(context, new AdNetwork("AdMob"), "Closed");
        }

        @DebugLog
        @Override
        public void onAdFailedToLoad(int errno) {
            super.onAdFailedToLoad(errno);
            trackAdView(context, new AdNetwork("AdMob"), "Error: " + errno);
        }

        @DebugLog
        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            trackAdView(context, new AdNetwork("AdMob"), "Click");
        }

        @DebugLog
        @Override
        public void onAdOpened() {
            super.onAdOpened();
            last_ad_showed_time = System.currentTimeMillis();
            incrementAdCounter(context);
            trackAdView(context, new AdNetwork("AdMob"), null);
        }

        @DebugLog
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            LogUtils.log(AdUtils.class, "AdMob ad loaded.");
        }
    }

    /**
     * One row from the "networks" settings array, also built with only a name to label analytics
     * events. Only id, name, position, positionVideo and enabled are read by the logic above.
     */
    public static class AdNetwork {
        private int id;
        private String name;
        private String key;
        private int position;
        private int positionVideo;
        private int frequency;
        private boolean enabled;


        /**
         * Orders networks by positionVideo for showRewardedVideo, comparing the two values through
         * Helper.compare.
         */
        public static Comparator<AdNetwork> sortVideoPositon = new Comparator<AdNetwork>() {
            @Override
            public int compare(AdNetwork lhs, AdNetwork rhs) {
                return Helper.compare(lhs.getPositionVideo(), rhs.getPositionVideo());
            }
        };

        /**
         * Orders networks by position for the main list sorted in loadAdSettings.
         */
        public static Comparator<AdNetwork> sort = new Comparator<AdNetwork>() {
            @Override
            public int compare(AdNetwork lhs, AdNetwork rhs) {
                return Helper.compare(lhs.getPosition(), rhs.getPosition());
            }
        };

        /**
         * Label-only instance for trackAdView. It has id 0, so it never matches a configured
         * network, and it is enabled.
         */
        public AdNetwork(String name) {
            this.id = 0;
            this.name = name;
            this.key = "";
            this.position = 0;
            this.positionVideo = 0;
            this.frequency = 0;
            this.enabled = true;
        }

        public AdNetwork(int id, String name, String key, int position, int positionVideo, int frequency, boolean enabled) {
            this.id = id;
            this.name = name;
            this.key = key;
            this.position = position;
            this.positionVideo = positionVideo;
            this.frequency = frequency;
            this.enabled = enabled;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns a new object on each call, enabled and with id 0, so changing it has no effect
         * on later lookups.
         */
        public static AdNetwork getDefault() {
            return new AdNetwork(0, "Default", "", 0, 0, 0, true);
        }

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }

        public int getPositionVideo() {
            return positionVideo;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return "AdNetwork{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", key='" + key + '\'' +
                    ", position=" + position +
                    ", positionVideo=" + positionVideo +
                    ", frequency=" + frequency +
                    ", enabled=" + enabled +
                    '}';
        }
    }

    /**
     * One row from the "positions" array. The id is the location number, and who selects the
     * country rule applied in isAdPositionEnabled.
     */
    public static class AdPosition {
        private int id;
        private int who;
        private boolean enabled;

        public AdPosition(int id, int who, boolean enabled) {
            this.id = id;
            this.who = who;
            this.enabled = enabled;
        }

        public int getId() {
            return id;
        }

        public int getWho() {
            return who;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return "AdPosition{" +
                    "id=" + id +
                    ", who=" + who +
                    ", enabled=" + enabled +
                    '}';
        }
    }

    /**
     * One row from the "servers" array. Its who_one list doubles as the country set that
     * isAdPositionEnabled checks against.
     */
    public static class ServerAd {

        /**
         * Lowercase ISO country codes, matched against the lowercased
         * Locale.getDefault().getCountry().
         */
        public static final String[] who_one = {
                "us", "de", "ru", "gb", "it", "kr",
                "fr", "ca", "nl", "pl", "ua", "at",
                "sa", "cz", "au", "jp", "hu", "gr",
                "be", "sg", "za", "ie", "nz", "ae",
                "il", "ch", "hr", "lv", "lt", "hk",
                "sk", "fi", "no", "se", "tw", "ee",
                "dk", "qa", "sl", "kw", "bh", "om",
                "lu", "mt", "is", "li",
        };

        private int id;
        private String name;
        private String host;
        private int port;
        private int who;
        private boolean enabled;

        public ServerAd(int id, String name, String host, int port, int who, boolean enabled) {
            this.id = id;
            this.name = name;
            this.host = host;
            this.port = port;
            this.who = who;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return "ServerAd{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", host='" + host + '\'' +
                    ", port=" + port +
                    ", who=" + who +
                    ", enabled=" + enabled +
                    '}';
        }
    }
}
