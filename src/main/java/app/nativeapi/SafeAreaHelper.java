/*
 * Reads the safe insets of the display cutout from the game's activity and packs them into a JSON
 * object with the keys left, top, right and bottom. It then sends that object to the engine under
 * the command nativeApiSafeArea. NativePlugin.sActivity must be set before the call, because the
 * display is reached through it.
 */
package app.nativeapi;

import android.os.Build;
import android.view.DisplayCutout;

import com.bw.plugin.NativePlugin;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.PluginUtils;

public class SafeAreaHelper {
    /**
     * Sends the safe insets of the display cutout in pixels, all 0 without a cutout or before
     * API 29.
     */
    public static void reportSafeArea() throws JSONException {
        int left = 0, top = 0, right = 0, bottom = 0;
        // Display.getCutout only exists from API 29, so on older devices the display is never
        // asked and the four zeros stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayCutout cutout = NativePlugin.sActivity.getWindowManager().getDefaultDisplay().getCutout();
            if (cutout != null) {
                left = cutout.getSafeInsetLeft();
                top = cutout.getSafeInsetTop();
                right = cutout.getSafeInsetRight();
                bottom = cutout.getSafeInsetBottom();
            }
        }
        JSONObject obj = new JSONObject();
        obj.put("left", left);
        obj.put("top", top);
        obj.put("right", right);
        obj.put("bottom", bottom);
        // The engine gets "nativeApiSafeArea;" followed by the JSON, with async false; a cutout
        // with a top inset of 80 gives {"left":0,"top":80,"right":0,"bottom":0}.
        PluginUtils.sendToEngine("nativeApiSafeArea", obj.toString(), false);
    }
}
