package app.nativeapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bw.plugin.IPluginListener;
import com.bw.plugin.NativePlugin;

import game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the game's activity, sends each message of -Dsend (split on '|') as the
 * engine, and prints what the engine receives.
 * mvn -q test -Dtest=EngineExample -Dsend='nativeApiVersionCode|nativeApiSpePath'
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void run() {
        // Set before the activity starts, so answers sent while it starts are printed too.
        NativePlugin.engine = new IPluginListener() {
            public void onMsg(String data) {
                System.out.println("engine received: " + data);
            }
        };
        Robolectric.buildActivity(GameActivity.class).setup();
        // An unset property splits into one empty message, which is still sent.
        for (String msg : System.getProperty("send", "").split("\\|")) {
            System.out.println("engine sends: " + msg);
            NativePlugin.sendToPlugin(msg);
            // Runs work posted to the main thread, so its answers print before the next message
            // goes out.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
