/*
 * Robolectric tests that run each native API job the way the game does. launch builds
 * GameActivity, whose onCreate sets NativePlugin.sActivity and initializes NativeApiHandler. send
 * passes an engine message through the bridge and then runs the main looper, so work the handler
 * posts finishes before the assertions. Every answer the plug-in sends back is collected in
 * answers, and answer() requires exactly one pending message, so each check also proves nothing
 * extra was sent.
 */
package app.nativeapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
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
import org.robolectric.annotation.GraphicsMode;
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
    /**
     * Holds the plug-in's answers in arrival order; JUnit makes a new test instance per method, so
     * each test starts with an empty list.
     */
    final List<String> answers = new ArrayList<String>();
    ActivityController<GameActivity> controller;
    GameActivity activity;

    /**
     * NativePlugin.engine is static, so it is reset before each test; otherwise answers would
     * still go to the previous test's list.
     */
    @Before
    public void engine() {
        NativePlugin.engine = new IPluginListener() {
            public void onMsg(String data) {
                answers.add(data);
            }
        };
    }

    void launch(Intent intent) {
        // setup drives the activity through create, start and resume, so the handler is registered
        // before the first send.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
    }

    void send(String msg) {
        NativePlugin.sendToPlugin(msg);
        // The stub bridge calls the plug-in at once; idling the main looper runs whatever the
        // handler posted to the main thread, so those answers are in the list before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String answer() {
        // Fails when no answer or more than one arrived, then removes the answer so the next check
        // starts from an empty list.
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    @Test
    public void launchLinkIsAnswered() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/level?id=7")));
        // The launch link is only answered when the engine asks for it, and it comes back
        // unchanged, query included.
        send("nativeApiLaunchUrl");
        assertEquals("nativeApiLaunchUrl;https://example.com/level?id=7", answer());
    }

    @Test
    public void launchSharedStreamIsCopied() throws Exception {
        Uri uri = Uri.parse("content://shared.files/42");
        byte[] bytes = {1, 2, 3, 4, 5};
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        // The cursor supplies the display name "save.dat", which becomes the name of the copy in
        // the app's files directory.
        cursor.setResults(new Object[][]{{"save.dat"}});
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.setCursor(uri, cursor);
        resolver.registerInputStream(uri, new ByteArrayInputStream(bytes));
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        send("nativeApiLaunchUrl");
        File copy = new File(activity.getFilesDir(), "save.dat");
        // For a shared stream the answer carries the absolute path of the copy instead of the
        // content URI, and the copy must hold the same five bytes.
        assertEquals("nativeApiLaunchUrl;" + copy.getAbsolutePath(), answer());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void newIntentLinkIsAnswered() {
        launch(new Intent(Intent.ACTION_MAIN));
        // A link that arrives while the game runs goes through GameActivity.onNewIntent and is
        // answered without a request, under nativeApiOpenURL rather than nativeApiLaunchUrl.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/share")));
        assertEquals("nativeApiOpenURL;https://example.com/share", answer());
    }

    @Test
    public void tipIsACentredToast() {
        launch(new Intent(Intent.ACTION_MAIN));
        send("nativeApiTip;saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        // The tip toast is placed at Gravity.CENTER, so the handler must have applied a toast
        // placement before showing it.
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void dialogButtonsAndList() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Items without a type become buttons, "cancel":true puts an item on the negative button,
        // and type 1 with a holder becomes a text field.
        send("nativeApiDlg;{\"title\":\"Name\",\"items\":[{\"title\":\"OK\"},{\"title\":\"Cancel\",\"cancel\":true},{\"type\":1,\"holder\":\"name\"}]}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ((EditText) shadowOf(dialog).getView()).setText("Ann");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the positive button answers btn 1 together with the texts of all input fields,
        // here the single "Ann".
        assertEquals("nativeApiDlg;{\"btn\":1,\"input\":[\"Ann\"]}", answer());

        send("nativeApiDlg;{\"items\":[{\"title\":\"a\"},{\"title\":\"b\"},{\"title\":\"c\"},{\"title\":\"d\"}]}");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // These four untyped items are shown as a list of four entries; clicking the entry at
        // index 2 answers btn 2 with an empty input array.
        assertEquals(4, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(2);
        assertEquals("nativeApiDlg;{\"btn\":2,\"input\":[]}", answer());
    }

    @Test
    public void permissionHeldOrRequested() {
        launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        send("nativeApiCheckPermission;" + Manifest.permission.CAMERA + ";3");
        // A permission that is already held is answered at once with result 0, followed by the
        // request code from the message.
        assertEquals("nativeApiCheckPermission;0;3", answer());

        send("nativeApiCheckPermission;" + Manifest.permission.RECORD_AUDIO + ";4");
        // A permission that is not held gives no answer yet; the system request carries the
        // engine's code 4.
        assertTrue(answers.isEmpty());
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Each system result produces one answer: granted gives 0 and denied gives 1, always with
        // the request code.
        assertEquals("nativeApiCheckPermission;0;4", answer());
        activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("nativeApiCheckPermission;1;4", answer());
    }

    @Test
    public void permissionExplanationDialog() {
        launch(new Intent(Intent.ACTION_MAIN));
        send("nativeApiCheckPermission;" + Manifest.permission.RECORD_AUDIO + ";5;to record your voice");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A fourth field is shown as the dialog's message before the system is asked; its negative
        // button answers result 2.
        assertEquals("to record your voice", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nativeApiCheckPermission;2;5", answer());

        // confirming goes on to the system request and does not report a dismissal
        send("nativeApiCheckPermission;" + Manifest.permission.RECORD_AUDIO + ";6;to record your voice");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionOnGoogleChannelHasNoDialog() {
        launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("channel", "google");
        send("nativeApiCheckPermission;" + Manifest.permission.RECORD_AUDIO + ";7;to record your voice");
        assertNull(ShadowDialog.getLatestDialog());
        // On the "google" channel the explanation text is ignored: no dialog appears and the
        // system request starts directly.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void writeStorageOpensAllFilesAccess() {
        launch(new Intent(Intent.ACTION_MAIN));
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        send("nativeApiCheckPermission;" + Manifest.permission.WRITE_EXTERNAL_STORAGE + ";8");
        // Write storage is not requested through the normal dialog; the handler answers 1 at once
        // and opens the all-files-access settings screen for this package.
        assertEquals("nativeApiCheckPermission;1;8", answer());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The data is "package:" followed by the test application's package name.
        assertEquals("package:app.nativeapi", settings.getDataString());
    }

    @Test
    public void specialPathFollowsTheStorageState() {
        launch(new Intent(Intent.ACTION_MAIN));
        File dir = new File(activity.getCacheDir(), "sdcard");
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        send("nativeApiSpePath");
        // The special path is the external storage directory while it is mounted; any other state
        // answers an empty value after the separator.
        assertEquals("nativeApiSpePath;" + dir.getAbsolutePath(), answer());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        send("nativeApiSpePath");
        assertEquals("nativeApiSpePath;", answer());
    }

    @Test
    public void versionCodeIsTheManifests() {
        launch(new Intent(Intent.ACTION_MAIN));
        send("nativeApiVersionCode");
        // The version code is the one from the test manifest, 1.
        assertEquals("nativeApiVersionCode;1", answer());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thumbnailIsAScaledJpeg() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        int[] pixels = new int[400 * 300];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        File src = new File(activity.getFilesDir(), "photo.png");
        try (FileOutputStream os = new FileOutputStream(src)) {
            Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        File high = new File(activity.getFilesDir(), "high.jpg");
        File low = new File(activity.getFilesDir(), "low.jpg");
        // The fields are source, destination, width, height and JPEG quality; success answers the
        // source, 0 and an empty message.
        send("nativeApiThumbnail;" + src + ";" + high + ";100;75;95");
        assertEquals("nativeApiThumbnail;" + src + ";0;", answer());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(high.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(100, options.outWidth);
        // The 400 by 300 source is written at exactly the requested 100 by 75.
        assertEquals(75, options.outHeight);
        send("nativeApiThumbnail;" + src + ";" + low + ";100;75;20");
        assertEquals("nativeApiThumbnail;" + src + ";0;", answer());
        // Quality 20 must produce a smaller file than quality 95 at the same size.
        assertTrue(low.length() < high.length());

        send("nativeApiThumbnail;" + src + ".zzz;" + low + ";100;75;20");
        // A source that cannot be decoded answers 1 and the message "no bitmap.".
        assertEquals("nativeApiThumbnail;" + src + ".zzz;1;no bitmap.", answer());
    }

    @Test
    public void audioInfoHoldsTheTags() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        File song = new File(activity.getFilesDir(), "song.mp3");
        DataSource source = DataSource.toDataSource(activity, Uri.fromFile(song));
        // The shadow retriever keys its metadata by this data source, so no file is written; only
        // the tags added here exist.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mo");
        send("nativeApiAudioInfo;" + song);
        String answer = answer();
        assertTrue(answer.startsWith("nativeApiAudioInfo;"));
        JSONObject tags = new JSONObject(answer.substring("nativeApiAudioInfo;".length()));
        assertEquals("Rain", tags.getString("title"));
        assertEquals("Mo", tags.getString("artist"));
        // Tags the file lacks are left out of the JSON rather than set to empty.
        assertFalse(tags.has("album"));
    }

    @Test
    public void joinGroupStartsTheLink() {
        launch(new Intent(Intent.ACTION_MAIN));
        send("nativeApiJoinQQ;Kx9");
        // The key ends the started link as the encoded query value "k=Kx9".
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("k%3DKx9"));
    }

    @Test
    public void safeAreaReportsTheCutout() {
        launch(new Intent(Intent.ACTION_MAIN));
        send("nativeApiSafeArea");
        // The default test display has no cutout, so all four insets are 0.
        assertEquals("nativeApiSafeArea;{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0}", answer());
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null));
        send("nativeApiSafeArea");
        assertEquals("nativeApiSafeArea;{\"left\":0,\"top\":80,\"right\":0,\"bottom\":0}", answer());
    }

    @Test
    public void missingArgumentAnswersNothing() {
        launch(new Intent(Intent.ACTION_MAIN));
        send("nativeApiThumbnail;a");
        // A thumbnail message with too few fields sends no answer, yet the handler keeps working,
        // as the next message shows.
        assertTrue(answers.isEmpty());
        send("nativeApiVersionCode");
        assertEquals("nativeApiVersionCode;1", answer());
    }
}
