// Stand-in for the Apptutti ad SDK (an ad service, not rebuilt): how init reports back.
package com.apptutti.sdk;

public interface IInitListener {
    void onInitialized(UserInfo userInfo);

    void onInitializeFailed(String reason);
}
