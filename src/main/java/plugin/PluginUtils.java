/*
 * Small helpers the plug-in uses around the engine bridge. sendToEngine joins a command and its
 * data with ';' into one message, and parseJson wraps org.json parsing. getChannel reads the
 * manifest meta-data through the activity held in NativePlugin.sActivity, so that activity must be
 * set before the call.
 */
package plugin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bw.plugin.NativePlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtils {
    /**
     * The engine receives "command;data".
     */
    public static void sendToEngine(String command, String data, boolean async) {
        // The separator is always added, so empty data still ends in ';': command
        // "nativeApiSpePath" with data "" becomes "nativeApiSpePath;".
        NativePlugin.sendToEngine(command + ";" + data, async);
    }

    public static JSONObject parseJson(String text) throws JSONException {
        return new JSONObject(text);
    }

    /**
     * Returns the application meta-data "channel" of the manifest, or "" when it is not set.
     */
    public static String getChannel() {
        Activity activity = NativePlugin.sActivity;
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all, so it must be
            // checked before getString is called.
            if (info.metaData != null)
                return info.metaData.getString("channel", "");
        } catch (PackageManager.NameNotFoundException e) {
            // The stack trace is only printed and the method falls through to "", so callers see
            // the same value as for a missing channel.
            e.printStackTrace();
        }
        return "";
    }
}
