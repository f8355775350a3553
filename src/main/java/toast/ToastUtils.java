/*
 * Creates toasts with a placement shared by the whole process. Config holds a pending gravity and
 * offsets, and apply copies them into ToastUtils' static fields. makeText then places every later
 * toast with those values. Until apply is called, gravity stays -1 and toasts keep the system's
 * default place.
 */
package toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    // the applied gravity, or -1 for the system's default place
    static int gravity = -1;
    static int xOffset;
    static int yOffset;

    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        // The offsets are only used together with a gravity; with the -1 sentinel, setGravity is
        // skipped entirely.
        if (gravity != -1)
            toast.setGravity(gravity, xOffset, yOffset);
        return toast;
    }

    /**
     * Settings for every later toast: set them, then apply.
     */
    public static class Config {
        static Config instance;
        /**
         * The single Config is created lazily on first use and without synchronization.
         */
        public static Config getInstance() {
            if (instance == null)
                instance = new Config();
            return instance;
        }
        int gravity = -1;
        int xOffset;
        int yOffset;

        /**
         * Storing the values alone changes no toast until apply runs; returning this lets calls
         * chain, as in getInstance().setGravity(Gravity.CENTER, 0, 0).apply().
         */
        public Config setGravity(int gravity, int xOffset, int yOffset) {
            this.gravity = gravity;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            return this;
        }

        public void apply() {
            // The values are copied, so a later setGravity on Config leaves toasts unchanged until
            // apply is called again.
            ToastUtils.gravity = gravity;
            ToastUtils.xOffset = xOffset;
            ToastUtils.yOffset = yOffset;
        }
    }
}
