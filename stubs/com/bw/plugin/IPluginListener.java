// Stand-in for the game engine's plug-in bridge: the engine is not part of this project.
package com.bw.plugin;

/**
 * receives the text messages "command;arg1;arg2..." of one side of the bridge.
 */
public interface IPluginListener {
    void onMsg(String data);
}
