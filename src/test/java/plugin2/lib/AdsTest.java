/*
 * Tests the ads plug-in module from Lua. It covers init reporting success or failure to its
 * listener, and ads refused before init, after a failed init or while disabled. It also checks
 * that lifecycle calls from the loader, the activity and the proxy application reach the SDK, read
 * back from messages logged under the SDK's tag, and that show adds a web view to the activity's
 * overlay.
 */
package plugin2.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeListener;
import com.apptutti.sdk.ApptuttiSDK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import host.CoronaHost;
import host.LuaTestBase;

public class AdsTest extends LuaTestBase {
    /**
     * record collects every event into the global events table so later chunks can count and
     * inspect them.
     */
    private static final String START = "ads = require 'plugin2.lib'\n"
            + "events = {}\n"
            + "function record(event) events[#events + 1] = event end\n";

    /**
     * A new process: TuttiAds has not been initialised and the SDK does not fail.
     */
    @Before
    public void newProcess() throws Exception {
        // Clears hasInit on the instance getInstance returns, so each test begins as if init had
        // never run.
        Field hasInit = TuttiAds.class.getDeclaredField("hasInit");
        hasInit.setAccessible(true);
        hasInit.set(TuttiAds.getInstance(), false);
        // null means init will succeed; afterAFailedInitNoAdIsShown sets a message instead.
        ApptuttiSDK.getInstance().setInitFailure(null);
    }

    /**
     * Messages are kept in logging order, which theLifecycleReachesTheSdk reads by position.
     */
    private static List<String> sdkLog() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApptuttiSDK")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The plug-in's loader, which require made and the runtime tells of the lifecycle.
     */
    private LuaLoader loader() {
        // Requiring the module is expected to register its LuaLoader as a runtime listener; the
        // first LuaLoader found is returned.
        lua(START);
        for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
            if (listener instanceof LuaLoader) {
                return (LuaLoader) listener;
            }
        }
        throw new AssertionError("require made no LuaLoader");
    }

    @Test
    public void initTellsTheListenerOfSuccess() {
        lua(START + "ads.init(record)");
        // Exactly one event, named after the SDK wrapper and marking success.
        lua("assert(#events == 1 and events[1].name == 'TuttiAds' and events[1].success == true)");
    }

    @Test
    public void anInterstitialIsAskedForOnlyAfterInit() {
        // Before init showInterstitial returns false and the SDK logs nothing; after init it
        // returns true and the SDK logs the shown interstitial.
        lua(START + "assert(ads.showInterstitial() == false)\nads.init(record)");
        assertTrue(!sdkLog().contains("interstitialAd shown"));
        lua("assert(ads.showInterstitial() == true)");
        assertTrue(sdkLog().contains("interstitialAd shown"));
    }

    @Test
    public void aCompletedRewardedVideoTellsItsListener() {
        // showReward returns true at once, and the completed video's event goes to the listener
        // given to showReward, not the one given to init.
        lua(START + "ads.init(function() end)\nassert(ads.showReward(record) == true)");
        lua("assert(#events == 1 and events[1].name == 'TuttiAds' and events[1].success == true)");
    }

    @Test
    public void afterAFailedInitNoAdIsShown() {
        // A non-null message makes the SDK's init fail, so the listener gets success false and
        // both ad kinds stay refused.
        ApptuttiSDK.getInstance().setInitFailure("no network");
        lua(START + "assert(ads.showReward(record) == false)\nads.init(record)");
        lua("assert(#events == 1 and events[1].success == false)\n"
                + "assert(ads.showInterstitial() == false and ads.showReward(record) == false)");
    }

    @Test
    public void withAdsDisabledNoAdIsShown() {
        lua(START + "ads.init(record)");
        // Disabled after a successful init, so the refusal comes from the setting, not from init.
        ApptuttiSDK.getInstance().setAdsEnabled(false);
        lua("assert(ads.showInterstitial() == false and ads.showReward(record) == false)");
    }

    @Test
    public void theLifecycleReachesTheSdk() {
        LuaLoader loader = loader();
        loader.onLoaded(activity.getRuntime());
        loader.onStarted(activity.getRuntime());
        activity.onRequestPermissionsResult(7, new String[]{"p"}, new int[]{0});
        controller.newIntent(new Intent("open"));
        GameAppication application = new GameAppication();
        application.onProxyAttachBaseContext(activity);
        application.onProxyCreate();
        application.onProxyConfigurationChanged(activity.getResources().getConfiguration());
        application.onTerminate();
        List<String> log = sdkLog();
        // onLoaded is expected to log nothing, since the first entry is from onStarted. Next come
        // the permission result with its request code 7 and the new intent. The proxy
        // application's four calls follow in the order they were made.
        assertEquals("onStart", log.get(0));
        assertEquals("onRequestPermissionResult 7", log.get(1));
        assertTrue(log.get(2).startsWith("onNewIntent Intent { act=open"));
        assertEquals(List.of("onAppAttachBaseContext", "onCreate", "onConfigurationChanged", "onTerminate"),
                log.subList(3, 7));
    }

    @Test
    public void theProxyApplicationAttachesBeforeAnyActivity() throws Exception {
        // Clearing the static activity recreates process start, before any CoronaActivity exists.
        // The attach must then still log its one message and nothing else.
        Field coronaActivity = CoronaEnvironment.class.getDeclaredField("coronaActivity");
        coronaActivity.setAccessible(true);
        coronaActivity.set(null, null);
        new GameAppication().onProxyAttachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        assertEquals(List.of("onAppAttachBaseContext"), sdkLog());
    }

    @Test
    public void showAddsAWebViewWithTheWordsDictionaryPage() {
        // The word is pushed first because show reads its argument from the Lua stack.
        activity.getRuntime().getLuaState().pushString("hello");
        loader().show(activity.getRuntime().getLuaState());
        // Idling lets the view be added on the main looper before it is read.
        CoronaHost.idle();
        View view = activity.getOverlayView().getChildAt(0);
        // The loaded address is the dictionary page base with the pushed word appended.
        assertEquals("http://dictionary.reference.com/browse/hello", shadowOf((WebView) view).getLastLoadedUrl());
    }
}
