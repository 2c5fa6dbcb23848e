package plugin.webrtc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for a Corona plugin.
 * <p>
 * Only one instance of this class will be created by Corona for the lifetime of the application.
 * This instance will be re-used for every new Corona activity that gets created.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    // The first argument to init counts as a listener only if CoronaLua.isListener accepts it for
    // this event name.
    private static final String EVENT_NAME = "pluginlibraryevent";

    /**
     * Creates a new Lua interface to this plugin.
     * <p>
     * Note that a new LuaLoader instance will not be created for every CoronaActivity instance.
     * That is, only one instance of this class will be created for the lifetime of the application process.
     * This gives a plugin the option to do operations in the background while the CoronaActivity is destroyed.
     */
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    // Builds a NamedJavaFunction whose Lua name is exactly name and whose invoke delegates to
    // call. The int returned by call is the number of Lua results.
    class MethodFactory {
        public NamedJavaFunction create(final String name, final Call call) {
            return new NamedJavaFunction() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public int invoke(LuaState luaState) {
                    return call.onCall(luaState);
                }
            };
        }
    }

    private interface Call {
        int onCall(LuaState luaState);
    }

    private MethodFactory methodFactory = new MethodFactory();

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
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                methodFactory.create("init", new Call() {
                    // Wrappers that return 0 give Lua no results, whatever the target method
                    // returns. Only checkPermission, requestAudio and gotoSettings pass their
                    // count through.
                    @Override
                    public int onCall(LuaState luaState) {
                        init(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("connectAfterLogin", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        connectAfterLogin(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("onMessage", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        onMessage(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("createRoom", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        createRoom(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("destroy", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        destroy(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("onUserJoin", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        onUserJoin(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("onUserLeave", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        onUserLeave(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("enableSpeaker", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        enableSpeaker(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("disableSpeaker", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        disableSpeaker(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("response", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        response(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("muteMic", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        muteMic(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("unmuteMic", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        unmuteMic(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("mute", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        mute(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("unmute", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        unmute(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("muteMicAll", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        muteMicAll(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("unmuteMicAll", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        unmuteMicAll(luaState);
                        return 0;
                    }
                }),
                methodFactory.create("checkPermission", new Call() {
        @Override
        public int onCall(LuaState luaState) {
                    return checkPermission(luaState);
                    }
                }),
                methodFactory.create("requestAudio", new Call() {
                @Override
                public int onCall(LuaState luaState) {
                    return requestAudio(luaState);
                }
        }),
                methodFactory.create("gotoSettings", new Call() {
                    @Override
                    public int onCall(LuaState luaState) {
                        return gotoSettings(luaState);
                    }
                }),
        };

        // Register this plugin into Lua with the functions created above, under the name passed to require().
        String libName = L.toString(1);
        // Argument 1 of require() is the module name under which these functions appear.
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    // Pushes true when RECORD_AUDIO is granted and false otherwise, so there is one Lua result
    // either way.
    public int checkPermission(LuaState L) {
        System.out.println("Checking for user permission");
        if (ContextCompat.checkSelfPermission(CoronaEnvironment.getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            L.pushBoolean(false);
            return 1;
        }
        L.pushBoolean(true);
        return  1;
    }

    public int gotoSettings(LuaState L){
        // Opens the system app-details settings page for the package named in the URI.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:"+ "com.timeplusq.drawnguess"));
        System.out.println("Checking for user=== gotoSettings");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CoronaEnvironment.getCoronaActivity().startActivity(intent);
        return 0;
    }

    // Requests RECORD_AUDIO only when it is not yet granted, and returns at once with no Lua
    // result. The result handler only logs and unregisters itself, so Lua learns the outcome
    // only by calling checkPermission again.
    public int requestAudio(LuaState L){

        if (ContextCompat.checkSelfPermission(CoronaEnvironment.getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            // A new handler is registered on every call that finds the permission missing, and it
            // unregisters itself once the result of its own request code arrives.
            int requestCode = coronaActivity.registerRequestPermissionsResultHandler(
                    new CoronaActivity.OnRequestPermissionsResultHandler() {
                @Override
                public void onHandleRequestPermissionsResult(CoronaActivity coronaActivity, int requestCode, String[] permissions, int[] grantResults) {
                    System.out.println("CallBack From Audio Permission"+ requestCode+ permissions+ grantResults);
                    coronaActivity.unregisterRequestPermissionsResultHandler(this);
                }
                }
            );
            ActivityCompat.requestPermissions(CoronaEnvironment.getCoronaActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);

        }
        return 0;
    }

    // Lua arguments are an optional listener and a required uid string. Without a valid listener,
    // REFNIL is registered in its place.
    public int init(LuaState L) {
        int listener = CoronaLua.REFNIL;

        // Assign the Lua listener.
        if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
            listener = CoronaLua.newRef(L, 1);
        }

        final String uid = L.checkString(2);
        // Registered before WebrtcManager init runs, so anything emitted under sendMessage during
        // init finds it. A second init replaces the earlier entry.
        MessageHandlers.getInstance().register("sendMessage", listener);
        Log.d("webrtc lualoader" , "after cb init" + uid);
        WebrtcManager.getInstance().init(uid);
        Log.d("webrtc lualoader" , "after cb init22222" + uid);

        return 0;
    }

    // Runs WebrtcManager init for the uid and leaves the listener registered by init unchanged.
    public int connectAfterLogin(LuaState L) {
        String uid = L.checkString(1);
        WebrtcManager.getInstance().init(uid);
        return 0;
    }

    // Takes three required strings: uid, message and of. A missing one raises a Lua error.
    public void onMessage(LuaState L) {
        final String uid = L.checkString(1);
        String message = L.checkString(2);
        String of = L.checkString(3);
        Log.d("Plugin", "Message has been received!");
        WebrtcManager.getInstance().onMessage(uid, of, message);
    }

    // Takes four required strings: uid, peerId, except and data.
    public void response(LuaState L) {
        Log.d("lualoadee webrtc" , "response====================");
        String uid = L.checkString(1);
        String peerId = L.checkString(2);
        String except = L.checkString(3);
        String data = L.checkString(4);

        WebrtcManager.getInstance().response(uid, peerId, except, data);
    }

    public void createRoom(LuaState L) {
        Log.d("webrtc" , "lualoader createRoom====================");
        System.out.println("create room-=-=-=12");
        final String uid = L.checkString(1);
        // Tears down the previous session first, so only the new room is active.
        WebrtcManager.getInstance().destroy();
        WebrtcManager.getInstance().createRoom(uid);
        // enableSpeaker does not read its argument, so passing L leaves the Lua stack untouched.
        enableSpeaker(L);
    }

    public void destroy(LuaState L) {
        WebrtcManager.getInstance().destroy();
    }

    // Only checks that argument 1 is a string; a missing one raises a Lua error.
    public void onUserJoin(LuaState L) {
        L.checkString(1);
    }

    public void onUserLeave(LuaState L) {
        String uid = L.checkString(1);
        WebrtcManager.getInstance().onUserLeave(uid);
    }

    // Runs on the calling thread, unlike enableSpeaker, which posts to the UI thread.
    public void disableSpeaker(LuaState L) {
        AudioManager audioManager = (AudioManager) CoronaEnvironment.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
    }

    public void enableSpeaker(LuaState L) {
        Activity activity = CoronaEnvironment.getCoronaActivity();

         // Posted to the UI thread, so it needs a live CoronaActivity. It only switches the
         // speaker on when it is off.
         activity.runOnUiThread(new Runnable() {
             public void run() {
                 AudioManager audioManager = (AudioManager) CoronaEnvironment.getApplicationContext()
                         .getSystemService(Context.AUDIO_SERVICE);
                 if (!audioManager.isSpeakerphoneOn()) audioManager.setSpeakerphoneOn(true);
             }
        });
    }

    public void muteMic(LuaState L) {
        // A missing or non-string uid makes this a silent no-op instead of a Lua error. Lua counts
        // numbers as strings, so a number uid is converted.
        if (L.isString(1)) {
           String uid = L.checkString(1);
            WebrtcManager.getInstance().muteMic(uid);
        }
    }

    public void unmuteMic(LuaState L) {
        if (L.isString(1)) {
            String uid = L.checkString(1);
            WebrtcManager.getInstance().unmuteMic(uid);
        }
    }

    // Argument 1 is optional and not used, and the mute applies to all.
    public void muteMicAll(LuaState L) {
        if (L.isString(1)) {
            L.checkString(1);
        }
        WebrtcManager.getInstance().muteMic();
    }

    // Argument 1 is optional and not used, and the unmute applies to all.
    public void unmuteMicAll(LuaState L) {
        if (L.isString(1)) {
            L.checkString(1);
        }
        WebrtcManager.getInstance().unmuteMic();
    }


    public void mute(LuaState L) {
        if (L.isString(1)) {
            String uid = L.checkString(1);
            WebrtcManager.getInstance().muteUser(uid);
        }
    }

    public void unmute(LuaState L) {
        if (L.isString(1)) {
            String uid = L.checkString(1);
            WebrtcManager.getInstance().unmuteUser(uid);
        }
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
}
