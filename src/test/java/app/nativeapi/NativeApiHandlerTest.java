package app.nativeapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.widget.EditText;

import com.bw.plugin.IPluginListener;
import com.bw.plugin.NativePlugin;

import game.GameActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job as the game runs it: the game's activity starts the plug-in, the engine sends a
 * message through NativePlugin, and the answers that reach the engine are read.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeApiHandlerTest {
    final List<String> answers = new ArrayList<String>();
    ActivityController<GameActivity> controller;
    GameActivity activity;

    @Before
    public void engine() {
        NativePlugin.engine = new IPluginListener() {
            public void onMsg(String data) {
                answers.add(data);
            }
        };
    }

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
    }

    void send(String msg) {
        NativePlugin.sendToPlugin(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String answer() {
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    @Test
    public void launchLinkIsAnswered() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/level?id=7")));
        send("nativeApiLaunchUrl");
        assertEquals("nativeApiLaunchUrl;https://example.com/level?id=7", answer());
    }

    @Test
    public void launchSharedStreamIsCopied() throws Exception {
        Uri uri = Uri.parse("content://shared.files/42");
        byte[] bytes = {1, 2, 3, 4, 5};
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"save.dat"}});
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.setCursor(uri, cursor);
        resolver.registerInputStream(uri, new ByteArrayInputStream(bytes));
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        send("nativeApiLaunchUrl");
        File copy = new File(activity.getFilesDir(), "save.dat");
        assertEquals("nativeApiLaunchUrl;" + copy.getAbsolutePath(), answer());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void newIntentLinkIsAnswered() {
        launch(new Intent(Intent.ACTION_MAIN));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/share")));
        assertEquals("nativeApiOpenURL;https://example.com/share", answer());
    }
}
