// Stand-in for the Apptutti ad SDK (an ad service, not rebuilt): what its proxy application calls.
package com.apptutti.sdk;

import android.content.Context;
import android.content.res.Configuration;

public interface IApplicationListener {
    void onProxyAttachBaseContext(Context context);

    void onProxyConfigurationChanged(Configuration newConfig);

    void onProxyCreate();

    void onTerminate();
}
