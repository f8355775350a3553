// Stand-in for the game's activity, which starts the plug-in and hands it the system's callbacks.
package game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bw.plugin.NativePlugin;

import app.nativeapi.NativeApiHandler;

public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativePlugin.sActivity = this;
        NativeApiHandler.init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NativeApiHandler.getInstance().openUrlFromIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NativeApiHandler.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
