package plugin2.lib;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.apptutti.sdk.IApplicationListener;

/**
 * Receives application lifecycle calls from the Apptutti proxy application and hands each one to
 * the SDK, either directly or through the TuttiAds singleton.
 */
public class GameAppication implements IApplicationListener {
    @Override
    public void onProxyAttachBaseContext(Context context) {
        // Called at process start, before any CoronaActivity exists, so the application comes from
        // the context that the proxy application hands in.
        TuttiAds.getInstance().getSDK().onAppAttachBaseContext((Application) context.getApplicationContext(), context);
    }

    @Override
    public void onProxyConfigurationChanged(Configuration newConfig) {
        TuttiAds.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onProxyCreate() {
        TuttiAds.getInstance().onCreate();
    }

    @Override
    public void onTerminate() {
        TuttiAds.getInstance().getSDK().onTerminate();
    }
}
