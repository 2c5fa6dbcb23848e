/*
 * Keeps one process-wide map from event names to Lua listener references and delivers plugin
 * events to them. Callers register a reference first. emit, sendMessage and log then look it up
 * and send a task to the Corona runtime dispatcher. That task builds a Lua event named by
 * EVENT_NAME and calls the listener on the runtime's own thread. An event name with no registered
 * reference is dropped without notice, and log serves only the sendMessage listener.
 */
package plugin.webrtc;

import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Set;

class MessageHandlers {
    private final static MessageHandlers ourInstance = new MessageHandlers();
    private String EVENT_NAME = "webrtc";

    /**
     * A later register call for the same name replaces the stored reference.
     */
    private HashMap<String, Integer> listeners = new HashMap<>();

    private MessageHandlers() {}

    public static MessageHandlers getInstance() {
        return ourInstance;
    }

    public void register(String eventName, int listener) {
        listeners.put(eventName, listener);
    }

    public void emit(String eventName, String message) {
        Log.d("MESSAGE_HANDLER", "TRYING TO MESSAGE " + eventName);
        if (listeners.containsKey(eventName)) {
            dispatchEvent(listeners.get(eventName), message);
        }
    }

    public void sendMessage(String eventName, String message) {
        this.emit(eventName, message);
    }

    public void sendMessage(String eventName, final HashMap<String, String> data) {
        if (listeners.containsKey(eventName)) {
            dispatchEvent(listeners.get(eventName), data);
        }
    }

    /**
     * The message travels as a single jsonData field, and the task runs later, so the listener
     * receives it asynchronously.
     */
    private void dispatchEvent(int listener, final String message) {
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime coronaRuntime) {

                LuaState L = coronaRuntime.getLuaState();

                CoronaLua.newEvent(L, EVENT_NAME);

                L.pushString(message);
                L.setField(-2, "jsonData");

                try {
                    // Errors thrown while dispatching are swallowed, so a failing listener ends
                    // only this task.
                    CoronaLua.dispatchEvent(L, listener, 0);
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void log(final String uid, final String message) {
        if (listeners.containsKey("sendMessage")) {
            // This is a substring test, so a text such as DISCONNECTED passes too, while a text
            // without it sends nothing.
            if (message.contains("CONNECTED")) {
                CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime coronaRuntime) {

                        LuaState L = coronaRuntime.getLuaState();

                        CoronaLua.newEvent(L, EVENT_NAME);

                        L.pushString(message);
                        L.setField(-2, "message");

                        L.pushString(uid);
                        L.setField(-2, "of");

                        L.pushString("true");
                        L.setField(-2, "log");

                        try {
                            CoronaLua.dispatchEvent(L, listeners.get("sendMessage"), 0);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }
    }

    private void dispatchEvent(final int listener, final HashMap<String, String> data) {
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime coronaRuntime) {
                try {
                    // An empty map produces no event; otherwise each entry becomes a string field
                    // of the event, and any failure only prints its stack trace.
                    if (!data.isEmpty()) {
                        LuaState L = coronaRuntime.getLuaState();

                        CoronaLua.newEvent(L, EVENT_NAME);

                        Set<String> keys = data.keySet();

                        for (String key : keys) {
                            L.pushString(data.get(key));
                            L.setField(-2, key);
                        }

                        CoronaLua.dispatchEvent(L, listener, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
