package plugin2.lib;

import android.content.Context;
import android.content.res.Configuration;

import com.ansca.corona.CoronaEnvironment;
import com.apptutti.sdk.IApplicationListener;

/**
 * Receives application lifecycle calls from the Apptutti proxy application and hands each one to
 * the SDK, either directly or through the TuttiAds singleton.
 */
public class GameAppication implements IApplicationListener {
    @Override
    public void onProxyAttachBaseContext(Context context) {
        TuttiAds.getInstance().getSDK().onAppAttachBaseContext(CoronaEnvironment.getCoronaActivity().getApplication(), context);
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
