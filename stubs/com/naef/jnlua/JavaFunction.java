// Stand-in for JNLua's JavaFunction (Corona's Lua binding, not served by a registry).
package com.naef.jnlua;

/**
 * A Java function that Lua can call. The result is how many values it returns from the top of its
 * stack.
 */
public interface JavaFunction {
    int invoke(LuaState luaState);
}
