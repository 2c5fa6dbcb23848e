// Stand-in for JNLua's LuaType (Corona's Lua binding, not served by a registry).
package com.naef.jnlua;

/**
 * Lua's value types, in the order of Lua's own type codes.
 */
public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
