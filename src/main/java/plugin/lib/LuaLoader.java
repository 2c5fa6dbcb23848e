package plugin.lib;

import android.os.Bundle;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Plugin entry point. One instance exists per process, and its Lua functions are registered again
 * each time require() runs.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private int fListener;

    /**
     * Creates a new Lua interface to this plugin.
     * <p>
     * Note that a new LuaLoader instance will not be created for every CoronaActivity instance.
     * That is, only one instance of this class will be created for the lifetime of the application process.
     * This gives a plugin the option to do operations in the background while the CoronaActivity is destroyed.
     */
    @SuppressWarnings("unused")
    public LuaLoader() {
        // Initialize member variables.
        fListener = CoronaLua.REFNIL;

        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * <p>
     * Note that this method will be called every time a new CoronaActivity has been launched.
     * This means that you'll need to re-initialize this plugin here.
     * <p>
     * Warning! This method is not called on the main UI thread.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions  = new NamedJavaFunction[]{
                new init(),
                new logEvent(),
                new setUserProperties(),
                new setCurrentScreen(),
                AlarmReceiver.getInstance().getNamedClass(),
                new setUserId(),
        };

        // Argument 1 of require() is the module name, and the functions are registered under that
        // name.
        String libName  = L.toString( 1 );
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    private class init implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return function name
         */
        @Override
        public String getName() {
            return "init";
        }
        /**
         * This method is executed when the Lua function is called.
         * <p>
         * Warning! This method is not called on the main UI thread.
         *
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState L) {
            System.out.println("THIS IS INIT OF FIREAASE1");
            CoronaEnvironment.getCoronaActivity();

            // Lua sees init() return true.
            L.pushBoolean(true);

            return 1;
        }
    }



    public class logEvent implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "logEvent";
        }

        @Override
        public int invoke(LuaState L) {

            // checkString raises a Lua error when argument 1 is neither a string nor a number.
            String event = L.checkString(1);
            if (event != null) {
                Bundle bundle = new Bundle();
                // Map the table in argument 2 (one level deep) into a Bundle.
                L.pushNil();
                // Argument 2 must be a table. next() pushes the key at -2 and the value at -1. The
                // pop(1) below removes only the value, so the key stays for the following next().
                while (L.next(2)) {
                    String key = getStringFrom(L, -2);
                    // Lua numbers arrive as doubles; whole ones are stored as longs
                    if (!L.isString(-1) || L.isNumber(-1)) {
                        // Values that are neither boolean nor number, such as tables or functions,
                        // are skipped.
                        if (L.isBoolean(-1)) {
                            bundle.putBoolean(key, L.toBoolean(-1));
                        } else if( L.isNumber(-1) ) {
                            double number = L.toNumber(-1);
                            // For example, 2.5 % 1 is 0.5, so it stays a double. 3.0 % 1 is 0, so
                            // it is stored as long 3.
                            if( number % 1 != 0 ) {
                                bundle.putDouble(key, L.toNumber(-1));
                            } else {
                                bundle.putLong(key, (long) L.toNumber(-1));
                            }

                        }
                    } else {
                        // Reached only for strings that do not parse as numbers. The string "12"
                        // is stored above as long 12.
                        bundle.putString(key, L.toString(-1));
                    }
                    L.pop(1);
                }
                System.out.println("Logging firbase logs");
                System.out.println("Done Logging firbase logs");
            }
            // Returns no values to Lua.
            return 0;
        }
    }


    private class setUserProperties implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "setUserProperties";
        }

        @Override
        public int invoke(LuaState L) {
            // Returns no values to Lua.
            return 0;
        }
    }

    private class setUserId implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setUserId";
        }

        @Override
        public int invoke(LuaState luaState) {
            return 0;
        }
    }

    private class setCurrentScreen implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         *
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "setCurrentScreen";
        }

        @Override
        public int invoke(LuaState L) {
            L.toString(1);
            L.toString(2);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                }
            };

            // Dereferences the CoronaActivity directly, so it needs a live activity.
            CoronaEnvironment.getCoronaActivity().runOnUiThread(runnable);

            return 0;
        }
    }

    /**
     * Turns the current table key into a Bundle key string.
     */
    static String getStringFrom(LuaState L, int index) {
        String out;
        switch( L.type(-2) ) {
            // Number keys are read with toNumber, because toString on a number converts the key on
            // the stack in place and breaks the following next(). Key 1 becomes "1.0".
            case NUMBER:
                out = String.valueOf(L.toNumber(index));
                break;
            default:
                out = L.toString(index);
        }
        return out;
    }


    /**
     * Called when this plugin is being loaded into the Corona runtime environment.
     * <p>
     * Note that all Lua libraries are initially loaded and re-initialized on the main UI thread
     * every time a new CoronaActivity is created.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
     *                Provides a simplified interface for working with the Corona runtime environment.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    /**
     * Called when this plugin is being unloaded from the Corona runtime environment.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been unloaded.
     *                Provides a simplified interface for working with the Corona runtime environment.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Release the listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Reset so that a later release does not act on an already deleted reference.
        fListener = CoronaLua.REFNIL;

    }

    /**
     * Corona runtime event indicating that the Corona runtime environment is suspending.
     * This method is automatically called whenever an Android activity's onPause() method
     * has been called, signaling that the application is suspending.
     * <p>
     * This is not a state change event. A CoronaLua lua state change event would not
     * be dispatched.
     * <p>
     * Warning! This method is not called on the main UI thread.
     *
     * @param runtime Reference to the CoronaRuntime object that is suspending.
     *                Provides a simplified interface for working with the Corona runtime environment.
     */
    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    /**
     * A runtime event indicating that the Corona runtime environment is resuming.
     * This method is automatically called whenever an Android activity's onResume() method
     * has been called, signaling that the application has resumed.
     * <p>
     * This is not a state change event. A CoronaLua lua state change event would not
     * be dispatched.
     * <p>
     * Warning! This method is not called on the main UI thread.
     *
     * @param runtime Reference to the CoronaRuntime object that is resuming.
     *                Provides a simplified interface for working with the Corona runtime environment.
     */
    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    /**
     * Corona runtime event indicating that the Corona runtime environment has started.
     * This method is automatically called whenever a Corona application starts.
     * <p>
     * This is not a state change event. A CoronaLua lua state change event would not
     * be dispatched.
     * <p>
     * Warning! This method is not called on the main UI thread.
     *
     * @param runtime Reference to the CoronaRuntime object that is resuming.
     *                Provides a simplified interface for working with the Corona runtime environment.
     */
    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    public int logEvent1(String message) {
        System.out.println("looging notification clicked");
        return 0;
    }
}
