// Stand-in for JNLua's LuaState, the Lua binding of the Corona runtime, which no registry serves.
// It hands the work to LuaJ.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;

/**
 * A Lua state with the stack of Lua's C API. Each call from Lua into a JavaFunction gets a stack
 * frame of its own: index 1 is the first argument and a negative index counts from the top.
 */
public class LuaState {
    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

    /**
     * The globals, through which the host loads and runs Lua code.
     */
    public Globals getGlobals() {
        return globals;
    }

    /**
     * Lua's registry, where CoronaLua keeps its references.
     */
    public LuaTable getRegistry() {
        return registry;
    }

    private int position(int index) {
        return index > 0 ? index - 1 : stack.size() + index;
    }

    private boolean isValid(int index) {
        int position = position(index);
        return position >= 0 && position < stack.size();
    }

    /**
     * The value at index, or nil where the index is outside the frame.
     */
    public LuaValue toValue(int index) {
        return isValid(index) ? stack.get(position(index)) : LuaValue.NIL;
    }

    public void push(LuaValue value) {
        stack.add(value);
    }

    /**
     * A Lua function that runs function in a new frame holding the call's arguments, and returns
     * as many values from the top of that frame as function says.
     */
    public LuaValue toLuaFunction(final JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                ArrayList<LuaValue> caller = stack;
                stack = new ArrayList<LuaValue>();
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                try {
                    int count = function.invoke(LuaState.this);
                    LuaValue[] results = new LuaValue[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = toValue(i - count);
                    }
                    return LuaValue.varargsOf(results);
                } finally {
                    stack = caller;
                }
            }
        };
    }

    private LuaError argumentError(int index, String expected) {
        String got = isValid(index) ? toValue(index).typename() : "no value";
        return new LuaError("bad argument #" + index + " (" + expected + " expected, got " + got + ")");
    }

    public String toString(int index) {
        LuaValue value = toValue(index);
        return value.isstring() ? value.tojstring() : null;
    }

    public String checkString(int index) {
        if (!isString(index)) {
            throw argumentError(index, "string");
        }
        return toString(index);
    }

    public int checkInteger(int index) {
        if (!isNumber(index)) {
            throw argumentError(index, "number");
        }
        return (int) toNumber(index);
    }

    public boolean isString(int index) {
        return toValue(index).isstring();
    }

    public boolean isNumber(int index) {
        return toValue(index).isnumber();
    }

    public boolean isBoolean(int index) {
        return toValue(index).isboolean();
    }

    public boolean toBoolean(int index) {
        return toValue(index).toboolean();
    }

    public double toNumber(int index) {
        return toValue(index).tonumber().todouble();
    }

    /**
     * The type of the value at index, or null where the index is outside the frame.
     */
    public LuaType type(int index) {
        return isValid(index) ? LuaType.values()[toValue(index).type()] : null;
    }

    public void pushBoolean(boolean value) {
        push(LuaValue.valueOf(value));
    }

    public void pushString(String value) {
        push(value == null ? LuaValue.NIL : LuaValue.valueOf(value));
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pop(int count) {
        for (int i = 0; i < count; i++) {
            stack.remove(stack.size() - 1);
        }
    }

    /**
     * Sets table[key] = top value for the table at index, and pops the value.
     */
    public void setField(int index, String key) {
        toValue(index).set(key, toValue(-1));
        pop(1);
    }

    /**
     * Pops a key and pushes the next key and value of the table at index; at the end it pushes
     * nothing and returns false.
     */
    public boolean next(int index) {
        Varargs entry = toValue(index).next(toValue(-1));
        pop(1);
        if (entry.arg1().isnil()) {
            return false;
        }
        push(entry.arg1());
        push(entry.arg(2));
        return true;
    }

    /**
     * Puts the functions into the module's table, package.loaded[moduleName], and leaves that table
     * on the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaValue loaded = globals.get("package").get("loaded");
        LuaValue module = loaded.get(moduleName);
        if (!module.istable()) {
            module = new LuaTable();
            loaded.set(moduleName, module);
        }
        for (NamedJavaFunction function : functions) {
            module.set(function.getName(), toLuaFunction(function));
        }
        push(module);
    }
}
