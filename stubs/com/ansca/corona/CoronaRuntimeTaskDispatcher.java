// Stand-in for the Corona runtime (the host program): hands tasks to the runtime's thread.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts each task to the main looper, where it runs with the runtime.
 */
public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    public void send(final CoronaRuntimeTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.executeUsing(runtime);
            }
        });
    }
}
