// Stand-in for the Apptutti ad SDK (an ad service, not rebuilt): how a rewarded video reports back.
package com.apptutti.sdk;

public interface IAdsListener {
    void onAdsLoaded();

    void onAdsComplete();
}
