// Stand-in for the Corona runtime (the host program): the activity that holds the runtime.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the runtime when created, shows an overlay view for native views, and hands permission
 * results and new intents on to the handlers that plug-ins register.
 */
public class CoronaActivity extends Activity {
    public interface OnRequestPermissionsResultHandler {
        void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
    }

    public interface OnNewIntentResultHandler {
        void onHandleNewIntentResult(Intent intent);
    }

    private final List<OnRequestPermissionsResultHandler> permissionsResultHandlers = new ArrayList<OnRequestPermissionsResultHandler>();
    private final List<OnNewIntentResultHandler> newIntentResultHandlers = new ArrayList<OnNewIntentResultHandler>();
    private CoronaRuntime runtime;
    private CoronaRuntimeTaskDispatcher runtimeTaskDispatcher;
    private FrameLayout overlayView;
    private int nextRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlayView = new FrameLayout(this);
        setContentView(overlayView);
        runtime = new CoronaRuntime();
        runtimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        CoronaEnvironment.setCoronaActivity(this);
    }

    /**
     * The runtime, for the host that runs the Lua file and tells the listeners.
     */
    public CoronaRuntime getRuntime() {
        return runtime;
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return runtimeTaskDispatcher;
    }

    public ViewGroup getOverlayView() {
        return overlayView;
    }

    /**
     * Returns the request code that the handler's permission request is to use.
     */
    public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
        permissionsResultHandlers.add(handler);
        return nextRequestCode++;
    }

    public void unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
        permissionsResultHandlers.remove(handler);
    }

    public void registerNewIntentResultHandler(OnNewIntentResultHandler handler) {
        newIntentResultHandlers.add(handler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A copy, so that a handler may unregister itself when its result arrives.
        for (OnRequestPermissionsResultHandler handler : new ArrayList<OnRequestPermissionsResultHandler>(permissionsResultHandlers)) {
            handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (OnNewIntentResultHandler handler : newIntentResultHandlers) {
            handler.onHandleNewIntentResult(intent);
        }
    }
}
