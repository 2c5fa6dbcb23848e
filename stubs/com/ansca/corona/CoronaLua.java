// Stand-in for the Corona runtime (the host program): its Lua helpers for listeners and events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * A listener is a Lua function, or a table with a function field named after the event. An event
 * is a table whose name field is the event name.
 */
public class CoronaLua {
    public static final int REFNIL = -1;

    public static boolean isListener(LuaState L, int index, String eventName) {
        LuaValue value = L.toValue(index);
        return value.isfunction() || (value.istable() && value.get(eventName).isfunction());
    }

    /**
     * Keeps the value at index in the registry under the first free reference.
     */
    public static int newRef(LuaState L, int index) {
        LuaTable registry = L.getRegistry();
        int ref = 1;
        while (!registry.get(ref).isnil()) {
            ref++;
        }
        registry.set(ref, L.toValue(index));
        return ref;
    }

    public static void deleteRef(LuaState L, int ref) {
        L.getRegistry().set(ref, LuaValue.NIL);
    }

    public static void newEvent(LuaState L, String eventName) {
        LuaTable event = new LuaTable();
        event.set("name", eventName);
        L.push(event);
    }

    /**
     * Pops the event and calls the listener with it: a table listener's function field named after
     * the event is called with the table and the event. Every caller asks for no results.
     */
    public static void dispatchEvent(LuaState L, int listenerRef, int resultCount) {
        LuaValue event = L.toValue(-1);
        L.pop(1);
        LuaValue listener = L.getRegistry().get(listenerRef);
        if (listener.istable()) {
            listener.get(event.get("name")).call(listener, event);
        } else {
            listener.call(event);
        }
    }
}
