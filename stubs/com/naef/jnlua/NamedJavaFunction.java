// Stand-in for JNLua's NamedJavaFunction (Corona's Lua binding, not served by a registry).
package com.naef.jnlua;

/**
 * A JavaFunction with the name under which LuaState.register puts it into a module's table.
 */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
