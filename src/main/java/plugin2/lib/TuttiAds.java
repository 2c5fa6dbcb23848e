/*
 * A single shared wrapper around the ApptuttiSDK singleton. It forwards lifecycle calls, runs init
 * and gates ad requests. The hasInit flag becomes true only when the SDK reports successful
 * initialization. Until then, showInterstitial and showReward return false, and they also return
 * false while the SDK says ads are disabled. SDK listener types are turned into the small
 * InitCallback and RewardCallback interfaces, so callers such as LuaLoader and GameAppication
 * depend only on this class.
 */
package plugin2.lib;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

import com.apptutti.sdk.ApptuttiSDK;
import com.apptutti.sdk.IAdsListener;
import com.apptutti.sdk.IInitListener;
import com.apptutti.sdk.UserInfo;

public class TuttiAds {
    /**
     * Created eagerly when the class loads. The same instance is reached from GameAppication at
     * process start and from LuaLoader at runtime.
     */
    private static final TuttiAds ourInstance = new TuttiAds();

    /**
     * Set only in onInitialized and never cleared, so a failed init leaves it false.
     */
    private boolean hasInit = false;

    public static TuttiAds getInstance() {
        return ourInstance;
    }

    private TuttiAds() {
    }

    /**
     * Returns the SDK's own singleton, which callers use for lifecycle calls this class does not
     * wrap, such as attaching the base context, new intents and terminate.
     */
    public ApptuttiSDK getSDK() {
        return ApptuttiSDK.getInstance();
    }

    public void init(final Activity activity, final InitCallback callback) {
        ApptuttiSDK.getInstance().init(activity, new IInitListener() {
            @Override
            public void onInitializeFailed(String s) {
                // Disabling ads on failure makes the isAdsEnabled checks in both show methods fail
                // as well.
                ApptuttiSDK.getInstance().setAdsEnabled(false);
                Log.d("Tutti", "Log initialzed failed");
                callback.fail();
            }

            @Override
            public void onInitialized(UserInfo userInfo) {
                hasInit = true;
                Log.d("Tutti", "Log initialzed succesfull");
                callback.success();
            }
        });
    }

    public void onActivityResult() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
        ApptuttiSDK.getInstance().onConfigurationChanged(newConfig);
    }

    public void onCreate() {
        ApptuttiSDK.getInstance().onCreate();
    }

    public void onDestroy() {
        ApptuttiSDK.getInstance().onDestroy();
    }

    public void onNewIntent() {
    }

    public void onPause() {
        ApptuttiSDK.getInstance().onPause();
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        ApptuttiSDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    public void onRestart() {
        ApptuttiSDK.getInstance().onRestart();
    }

    public void onResume() {
        ApptuttiSDK.getInstance().onResume();
    }

    public void onStart() {
        ApptuttiSDK.getInstance().onStart();
    }

    public void onStop() {
        ApptuttiSDK.getInstance().onStop();
    }

    public void onTerminate() {
        ApptuttiSDK.getInstance().onTerminate();
    }

    public boolean showInterstitial(final Activity activity) {
        // Either condition returns false before the activity is used.
        if (!hasInit || !ApptuttiSDK.getInstance().isAdsEnabled())
            return false;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ApptuttiSDK.getInstance().interstitialAd();
            }
        };
        // interstitialAd runs later on the UI thread, so true only means the request was queued.
        activity.runOnUiThread(runnable);

        return true;
    }

    /**
     * The checks mirror showInterstitial, but each refusal is logged separately. SDK events are
     * relayed: onAdsLoaded calls onLoaded and onAdsComplete calls success.
     */
    public boolean showReward(final RewardCallback callback) {
        if (!hasInit) {
            Log.d("Tutti", "Log not initialzed");
            return false;
        }

        if (!ApptuttiSDK.getInstance().isAdsEnabled()) {
            Log.d("Tutti", "Ads not disabled");
            return false;
        }

        ApptuttiSDK.getInstance().rewardedVideoAd(new IAdsListener() {
            @Override
            public void onAdsComplete() {
                callback.success();
            }

            @Override
            public void onAdsLoaded() {
                callback.onLoaded();
            }
        });

        return true;
    }

    /**
     * Relays the reward-video events from showReward: onLoaded when the ad has loaded, success
     * when it has completed.
     */
    public interface RewardCallback {
        void onLoaded();

        void success();
    }

    /**
     * Receives the result of init: exactly one of fail or success for each SDK answer.
     */
    public interface InitCallback {
        void fail();

        void success();
    }
}
