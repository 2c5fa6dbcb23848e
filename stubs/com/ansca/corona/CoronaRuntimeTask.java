// Stand-in for the Corona runtime (the host program): a task run with the runtime.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
