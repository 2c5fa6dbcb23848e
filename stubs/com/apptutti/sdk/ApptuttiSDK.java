// Stand-in for the Apptutti ad SDK (an ad service, not rebuilt): no ad is fetched or shown; each
// call is written to Android's log, so a run shows what reached the SDK.
package com.apptutti.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public class ApptuttiSDK {
    private static final String TAG = "ApptuttiSDK";
    private static final ApptuttiSDK instance = new ApptuttiSDK();
    private boolean adsEnabled = true;
    private String initFailure;

    public static ApptuttiSDK getInstance() {
        return instance;
    }

    /**
     * For tests: a reason makes init report that failure; null lets init succeed.
     */
    public void setInitFailure(String reason) {
        initFailure = reason;
    }

    /**
     * Reports success with a user and turns ads on, unless a test has asked for a failure.
     */
    public void init(Activity activity, IInitListener listener) {
        Log.d(TAG, "init");
        if (initFailure != null) {
            listener.onInitializeFailed(initFailure);
            return;
        }
        adsEnabled = true;
        listener.onInitialized(new UserInfo());
    }

    public void setAdsEnabled(boolean enabled) {
        Log.d(TAG, "setAdsEnabled " + enabled);
        adsEnabled = enabled;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public void interstitialAd() {
        Log.d(TAG, "interstitialAd shown");
    }

    /**
     * Reports the video loaded, then watched to the end.
     */
    public void rewardedVideoAd(IAdsListener listener) {
        Log.d(TAG, "rewardedVideoAd shown");
        listener.onAdsLoaded();
        listener.onAdsComplete();
    }

    public void onAppAttachBaseContext(Application application, Context context) {
        Log.d(TAG, "onAppAttachBaseContext");
    }

    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onRestart() {
        Log.d(TAG, "onRestart");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    public void onTerminate() {
        Log.d(TAG, "onTerminate");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionResult " + requestCode);
    }
}
