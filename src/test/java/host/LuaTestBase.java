package host;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.luaj.vm2.Varargs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the host before each test and runs Lua chunks in the runtime of its activity; after the
 * test, the runtime exits, as Corona's does before the next activity's runtime loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LuaTestBase {
    protected ActivityController<CoronaActivity> controller;
    protected CoronaActivity activity;

    @Before
    public void startHost() {
        controller = CoronaHost.start();
        activity = controller.get();
    }

    @After
    public void exitRuntime() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.getRuntimeListeners()) {
            listener.onExiting(activity.getRuntime());
        }
    }

    /**
     * Runs the chunk, then lets the queued events reach the Lua listeners.
     */
    protected Varargs lua(String chunk) {
        Varargs results = activity.getRuntime().getLuaState().getGlobals().load(chunk).invoke();
        CoronaHost.idle();
        return results;
    }
}
