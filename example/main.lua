-- A Corona app's main.lua: it calls each plug-in's functions, and its listeners print every event.
local lib = require "plugin.lib"
local webrtc = require "plugin.webrtc"
local ads = require "plugin2.lib"

local function fields(t)
    local keys = {}
    for key in pairs(t) do keys[#keys + 1] = key end
    table.sort(keys)
    local parts = {}
    for _, key in ipairs(keys) do parts[#parts + 1] = key .. "=" .. tostring(t[key]):gsub("\r\n", "\\r\\n") end
    return table.concat(parts, ", ")
end

local function printEvent(event)
    print("event: " .. fields(event))
end

local function names(module)
    local list = {}
    for name in pairs(module) do list[#list + 1] = name end
    table.sort(list)
    return table.concat(list, " ")
end

print("plugin.lib: " .. names(lib))
print("plugin.webrtc: " .. names(webrtc))
print("plugin2.lib: " .. names(ads))

-- plugin.lib
print("lib.init() ->", lib.init())
lib.logEvent("level_up", { level = 3, score = 2.5, hero = "fox", won = true, bag = {} })
print("logEvent with a string as argument 2 ->", pcall(lib.logEvent, "level_up", "x"))
lib.setUserProperties("plan", "free")
lib.setUserId("user-1")
lib.setCurrentScreen("menu", "Menu")
lib.scheduleNotification("Your friends are drawing", "Draw N Guess", 9, 30)
lib.scheduleNotification("Come back and guess", "Draw N Guess", 18, 45)

-- plugin.webrtc: a call in room1 between peerA (initiator) and peerB, relayed by this listener.
local function quote(s)
    return '"' .. tostring(s):gsub('[%c"\\]', function(c) return string.format("\\u%04x", c:byte()) end) .. '"'
end

local function json(t)
    local parts = {}
    for key, value in pairs(t) do parts[#parts + 1] = quote(key) .. ":" .. quote(value) end
    return "{" .. table.concat(parts, ",") .. "}"
end

local other = { peerA = "peerB", peerB = "peerA" }
local waiting = {} -- peerA's candidates, kept until peerB exists

local function onWebrtc(event)
    printEvent(event)
    if event.type == "offer" then
        local messages = { quote(json({ type = "offer", sdp = event.sdp })) }
        for _, candidate in ipairs(waiting) do messages[#messages + 1] = quote(candidate) end
        webrtc.response("room1", "peerB", "p2",
            '{"params":{"is_initiator":false,"messages":[' .. table.concat(messages, ",") .. ']}}')
        waiting = nil
    elseif event.type == "answer" then
        webrtc.onMessage("room1", json({ type = "answer", sdp = event.sdp }), other[event.of])
    elseif event.type == "candidate" then
        local message = json({ type = "candidate", label = event.label, id = event.id, candidate = event.candidate })
        if event.of == "peerA" and waiting then
            waiting[#waiting + 1] = message
        else
            webrtc.onMessage("room1", message, other[event.of])
        end
    elseif event.message == "c : CONNECTED" and event.of == "peerA" then
        print("webrtc.checkPermission() after the user's answer ->", webrtc.checkPermission())
        webrtc.muteMic()
        webrtc.muteMic("peerA")
        webrtc.unmuteMic("peerA")
        webrtc.mute("peerA")
        webrtc.unmute("peerA")
        webrtc.muteMicAll()
        webrtc.unmuteMicAll()
        webrtc.onUserJoin("peerC")
        webrtc.onUserLeave("peerA")
        webrtc.disableSpeaker()
        webrtc.destroy()
        print("call over")
    end
end

print("webrtc.init without a uid ->", pcall(webrtc.init, onWebrtc))
webrtc.init(onWebrtc, "me")
webrtc.connectAfterLogin("me")
webrtc.createRoom("room1")
webrtc.response("room1", "peerA", "p1", '{"params":{"is_initiator":true}}')
webrtc.enableSpeaker()
print("webrtc.checkPermission() ->", webrtc.checkPermission())
webrtc.requestAudio()
webrtc.gotoSettings()

-- plugin2.lib
print("ads.showInterstitial() before init ->", ads.showInterstitial())
ads.init(function(event)
    printEvent(event)
    print("ads.showInterstitial() ->", ads.showInterstitial())
    print("ads.showReward(listener) ->", ads.showReward(function(reward)
        print("reward " .. fields(reward))
    end))
end)
