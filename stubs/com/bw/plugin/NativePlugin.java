// Stand-in for the game engine's plug-in bridge: the engine is not part of this project.
// It hands the engine's messages to the plug-in's listener and the plug-in's answers to the
// engine-side listener, directly, with no queue or thread.
package com.bw.plugin;

import android.app.Activity;

public class NativePlugin {
    // the game's activity, set when it is created
    public static Activity sActivity;
    // the engine side, which receives every answer of the plug-in
    public static IPluginListener engine;
    static IPluginListener plugin;

    public static void listenToEngine(IPluginListener listener) {
        plugin = listener;
    }

    /**
     * the engine sends a message to the plug-in.
     */
    public static void sendToPlugin(String data) {
        if (plugin != null)
            plugin.onMsg(data);
    }

    /**
     * the plug-in answers the engine. The stand-in delivers at once, async or not.
     */
    public static void sendToEngine(String data, boolean async) {
        if (engine != null)
            engine.onMsg(data);
    }
}
