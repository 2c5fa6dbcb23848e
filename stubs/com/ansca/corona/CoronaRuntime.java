// Stand-in for the Corona runtime (the host program): one Lua state that can require plug-ins.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

import java.util.HashMap;

/**
 * require "name" finds the plug-in class name.LuaLoader and calls its invoke with the module name
 * as argument 1. As in Corona, one LuaLoader a plug-in is made for the life of the process.
 */
public class CoronaRuntime {
    private static final HashMap<String, JavaFunction> loaders = new HashMap<String, JavaFunction>();
    private final LuaState luaState = new LuaState();

    public CoronaRuntime() {
        LuaTable searchers = luaState.getGlobals().get("package").get("searchers").checktable();
        searchers.set(searchers.length() + 1, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue name) {
                try {
                    return luaState.toLuaFunction(loader(name.tojstring()));
                } catch (ReflectiveOperationException e) {
                    return valueOf("\n\tno plug-in class '" + name + ".LuaLoader'");
                }
            }
        });
    }

    private static JavaFunction loader(String moduleName) throws ReflectiveOperationException {
        JavaFunction loader = loaders.get(moduleName);
        if (loader == null) {
            loader = (JavaFunction) Class.forName(moduleName + ".LuaLoader").getConstructor().newInstance();
            loaders.put(moduleName, loader);
        }
        return loader;
    }

    public LuaState getLuaState() {
        return luaState;
    }
}
