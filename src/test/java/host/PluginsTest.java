/*
 * Runs one Lua chunk in the host's runtime that requires the three plug-in modules and checks that
 * each returns a table holding only functions, with a fixed set of names per module.
 */
package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.luaj.vm2.Varargs;

public class PluginsTest extends LuaTestBase {
    @Test
    public void requireRegistersEachPluginsFunctions() {
        // The chunk's assert raises a Lua error, failing the test, if any module field is not a
        // function. Sorting removes the dependence on pairs order, and the three strings come back
        // as results 1 to 3.
        Varargs names = lua("local function names(module)\n"
                + "  local list = {}\n"
                + "  for name, f in pairs(module) do assert(type(f) == 'function'); list[#list + 1] = name end\n"
                + "  table.sort(list)\n"
                + "  return table.concat(list, ' ')\n"
                + "end\n"
                + "return names(require 'plugin.lib'), names(require 'plugin.webrtc'), names(require 'plugin2.lib')");
        assertEquals("init logEvent scheduleNotification setCurrentScreen setUserId setUserProperties", names.tojstring(1));
        assertEquals("checkPermission connectAfterLogin createRoom destroy disableSpeaker enableSpeaker gotoSettings"
                + " init mute muteMic muteMicAll onMessage onUserJoin onUserLeave requestAudio response unmute"
                + " unmuteMic unmuteMicAll", names.tojstring(2));
        assertEquals("init showInterstitial showReward", names.tojstring(3));
    }
}
