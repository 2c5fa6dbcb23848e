// Stand-in for the Corona runtime (the host program): its process-wide environment.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
    private static final List<CoronaRuntimeListener> runtimeListeners = new ArrayList<CoronaRuntimeListener>();
    private static CoronaActivity coronaActivity;

    private CoronaEnvironment() {
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        runtimeListeners.add(listener);
    }

    /**
     * The listeners that the host tells of the runtime's lifecycle.
     */
    public static List<CoronaRuntimeListener> getRuntimeListeners() {
        return runtimeListeners;
    }

    public static CoronaActivity getCoronaActivity() {
        return coronaActivity;
    }

    static void setCoronaActivity(CoronaActivity activity) {
        coronaActivity = activity;
    }

    public static Context getApplicationContext() {
        return coronaActivity.getApplicationContext();
    }
}
