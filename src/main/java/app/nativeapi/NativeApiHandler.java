/*
 * Bridges a game engine and the Android host activity, answering text commands with results sent
 * back through PluginUtils.sendToEngine. init() registers a listener that splits each message on
 * ';', where the first field picks the command and the rest are its arguments. The commands cover
 * permission checks, toasts, dialogs, thumbnails, audio tags, the storage path, the version code
 * and launch data. One lazily created instance holds the pending permission callback and the
 * thumbnailPending flag, while sharedData is static and filled once from the launch intent. Every
 * call goes through NativePlugin.sActivity, so that activity must exist before init() or any
 * handler runs.
 */
package app.nativeapi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bw.plugin.IPluginListener;
import com.bw.plugin.NativePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.PluginUtils;
import toast.ToastUtils;

/**
 * plugin-api: nativeApi
 */
public class NativeApiHandler {
    /**
     * Created on the first getInstance() call and reused afterwards, so the callback and
     * thumbnailPending fields are shared by all commands.
     */
    static NativeApiHandler instance;
    public static NativeApiHandler getInstance() {
        if (instance == null)
            instance = new NativeApiHandler();
        return instance;
    }
    // the shared data from source when app launching
    static String sharedData = "";

    /**
     * Must run once the host activity is set, because it reads that activity's launch intent right
     * away and caches the resolved path or URI in sharedData.
     */
    public static void init() {
        // show toasts centered on screen
        ToastUtils.Config.getInstance().setGravity(Gravity.CENTER, 0, 0).apply();

        // A content URI in the launch intent is copied into app storage here, so init() can do
        // file I/O before it returns.
        Intent intent = NativePlugin.sActivity.getIntent();
        sharedData = getIntentFilePath(intent);

        // add listener for game engine
        NativePlugin.listenToEngine(new IPluginListener() {
            // Any exception, such as a missing field or a non-numeric code, is caught below and
            // only printed, so the engine gets no reply for a malformed message.
            public void onMsg(String data) {
                try {
                    // Arguments can't contain ';' themselves; for example
                    // "nativeApiCheckPermission;android.permission.CAMERA;7;text" yields name,
                    // request code 7 and message, and anything after a further ';' is dropped.
                    final String[] parts = data.split(";");
                    switch (parts[0]) {
                        // check system permission
                        case "nativeApiCheckPermission":
                            // The request code defaults to 0 and the message to empty, so a bare
                            // "cmd;permission" request goes straight to the system prompt.
                            int requestCode = 0;
                            String msg = "";
                            if (parts.length > 2) {
                                requestCode = Integer.valueOf(parts[2]);
                            }
                            if (parts.length > 3) {
                                msg = parts[3];
                            }
                            NativeApiHandler.getInstance().requestPermissionAndReport(parts[1], requestCode, msg);
                            break;
                        // show tip
                        case "nativeApiTip":
                            // The toast is posted to the UI thread; parts[1] is read when the
                            // Runnable runs.
                            NativePlugin.sActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NativeApiHandler.getInstance().showTip(parts[1]);
                                }
                            });
                            break;
                        // show dialog
                        case "nativeApiDlg":
                            // Only parts[1] is parsed, so the dialog JSON must hold no ';' or it
                            // is cut at that point.
                            JSONObject json = PluginUtils.parseJson(parts[1]);
                            NativeApiHandler.getInstance().showDialog(json);
                            break;
                        // Replies with the path or URI resolved from the launch intent, or an
                        // empty string when that intent had none.
                        case "nativeApiLaunchUrl":
                            // report shared data
                            PluginUtils.sendToEngine("nativeApiLaunchUrl", sharedData, true);
                            break;
                        case "nativeApiSpePath":
                            // get special path
                            NativeApiHandler.getInstance().reportSpecialPath();
                            break;
                        // Replies with the decimal version code, or "0" if the package lookup
                        // failed.
                        case "nativeApiVersionCode":
                            // get versionCode
                            PluginUtils.sendToEngine("nativeApiVersionCode", NativeApiHandler.getInstance().getVersionCode(), false);
                            break;
                        // Fields are source file, destination file, width, height and JPEG
                        // quality; a non-numeric size throws and is only printed.
                        case "nativeApiThumbnail":
                            // create file thumbnail
                            NativeApiHandler.getInstance().createThumbnail(parts[1], parts[2], Integer.valueOf(parts[3]), Integer.valueOf(parts[4]), Integer.valueOf(parts[5]));
                            break;
                        case "nativeApiAudioInfo":
                            // extract audio info from song tags.
                            NativeApiHandler.getInstance().extractAudioInfo(parts[1]);
                            break;
                        // parts[1] is the group key that gets appended to the deep link.
                        case "nativeApiJoinQQ":
                            // 加入Q群
                            NativeApiHandler.getInstance().joinQQGroup(parts[1]);
                            break;
                        // Safe-area reporting is handed over to SafeAreaHelper.
                        case "nativeApiSafeArea":
                            SafeAreaHelper.reportSafeArea();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replies with the external storage root, or an empty string when storage is not mounted.
     */
    void reportSpecialPath() {
        String path = getExternalStoragePath();
        PluginUtils.sendToEngine("nativeApiSpePath", path, false);
    }

    /**
     * The engine receives "status;requestCode", with 0 for granted, 1 for denied and 2 for the
     * explanation dialog dismissed without confirming.
     */
    void requestPermissionAndReport(String name, int requestCode, String tip) {
        // The callback may fire at once, when the permission is already held or a system request
        // settles synchronously, or later from the dialog or onRequestPermissionsResult.
        checkPermissionDialog(name, requestCode, tip, new PermissionCallback() {
            @Override
            public void onResult(String result) {
                PluginUtils.sendToEngine("nativeApiCheckPermission", result, true);
            }
        });
    }

    /**
     * check, then request permission.
     * this func will hold android permission request code.
     * (To receive permission request result immediately)
     * @param name : permission name
     * @param requestCode : specific request code, can be any value or zero.
     * @param msg : alert message before system permission dialog.
     *              if msg is empty or null, permission request will occur instantly
     * @param callback : permission request callback
     * @return : if you have this permission return true
     */
    public boolean checkPermissionDialog(final String name, final int requestCode, String msg, final PermissionCallback callback) {
        // check system permission
        boolean checkOk = hasPermission(name);
        // For a missing permission the method still returns false at once; the result reaches the
        // caller only through the callback.
        if (!checkOk) {

            // On the "google" channel the explanation dialog is always skipped, so the system
            // request starts directly.
            if (PluginUtils.getChannel().equals("google"))
                msg = "";

            // display a tips and then request permission.
            if (msg != null && msg.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NativePlugin.sActivity);
                builder.setTitle("获取权限");
                builder.setMessage(msg);
                // A one-element array lets the click listener set a flag that the dismiss listener
                // reads; the dismiss listener fires after either button and after a back press or
                // outside tap.
                final boolean[] confirmed = {false};
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmed[0] = true;
                        NativeApiHandler.this.requestSystemPermission(name, requestCode, callback);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                // When the dialog closes without the positive button, for example through Cancel
                // or back, the callback gets "2;requestCode" and no system request is made.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!confirmed[0]) {
                            if (callback != null)
                                callback.onResult("2;" + requestCode);
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // With no message the system request starts right away, and its result comes later
                // through onRequestPermissionsResult.
                requestSystemPermission(name, requestCode, callback);
            }

        } else {
            // A held permission is reported as "0;requestCode" synchronously, before this method
            // returns true.
            if (callback != null)
                callback.onResult("0;" + requestCode);
        }
        return checkOk;
    }

    /**
     * request android system permission
     * @param name : permission name
     * @param requestCode : custom permission request code
     * @param callback : callback, can be null.
     * @return : if you have permission, return true. otherwise return false after emit dialog to request permission.
     */
    PermissionCallback callback;
    /**
     * Stores the callback in the shared field, replacing any earlier one, so only the latest
     * pending request gets a result from onRequestPermissionsResult.
     */
    public boolean requestSystemPermission(String name, int requestCode, PermissionCallback callback) {
        this.callback = callback;

        // On Android 11 and later a write-storage request turns into all-files access, which is
        // granted in a settings screen rather than a runtime dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return requestManageStorage(requestCode);
            }
        }

        boolean ok = true;

        Activity activity = NativePlugin.sActivity;
        // ContextCompat.checkSelfPermission is checked again here because this method can also be
        // called directly, without checkPermissionDialog.
        if (ContextCompat.checkSelfPermission(activity, name) != PackageManager.PERMISSION_GRANTED) {
            ok = false;
            // The platform asks for a rationale after an earlier denial, and a long toast is shown
            // next to the system dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) {
                Toast.makeText(activity, "开启权限后,才能使用本功能.",
                        Toast.LENGTH_LONG).show();
            }
            // The request code is passed to the platform unchanged, and onRequestPermissionsResult
            // sends it back in the callback string.
            ActivityCompat.requestPermissions(activity, new String[]{name}, requestCode);
        } else {
            // An already granted permission reports "0;requestCode" and returns true without any
            // dialog.
            if (callback != null)
                callback.onResult("0;" + requestCode);
        }

        return ok;
    }

    /**
     * Reports through the stored callback at once, "0;code" if all-files access is already granted
     * and "1;code" otherwise, while the settings screen may still be open.
     */
    boolean requestManageStorage(int requestCode) {
        boolean isGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(Environment.isExternalStorageManager()) {
                isGranted = true;
            } else {
                Activity activity = NativePlugin.sActivity;
                try {
                    // This first tries the per-app settings page, which the package URI selects.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse(String.format("package:%s",
                            activity.getApplicationContext().getPackageName())));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    // If the per-app page can't be started, it falls back to the general all-files
                    // access list.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    activity.startActivity(intent);
                }
            }
        }
        if (callback != null)
            callback.onResult((isGranted ? "0":"1") + ";" + requestCode);
        return isGranted;
    }

    /**
     * Uses ToastUtils, whose gravity init() set to screen center.
     */
    public void showTip(String msg) {
        ToastUtils.makeText(NativePlugin.sActivity, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The JSON may have "title" (default text when missing), "msg" and an "items" array; type 0
     * items are buttons and type 1 is a text input.
     */
    void showDialog(JSONObject dlgJson) {
        String title = dlgJson.optString("title", "提示");
        String msg = dlgJson.optString("msg");
        AlertDialog.Builder builder = new AlertDialog.Builder(NativePlugin.sActivity);
        JSONArray items = dlgJson.optJSONArray("items");
        List<JSONObject> action_items = new ArrayList<JSONObject>();
        EditText editText = null;
        // The loop reads items.length() with no null check, so the JSON needs an "items" array.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            int type = item.optInt("type", 0);
            // Items without a "type" count as buttons.
            if (type == 0) {
                boolean isCancel = item.optBoolean("cancel", false);
                if (!isCancel) {
                    // add as action item
                    action_items.add(item);
                } else {
                    // Cancel items are moved to the front, so the first of them becomes the
                    // negative button and its reported index is 0; for [OK, Cancel(cancel)] the
                    // order becomes [Cancel, OK].
                    action_items.add(0, item);
                }
            } else if (type == 1) {
                // optString with a null fallback returns null only when "title" is absent; the
                // literal text "null" is left out by the check further down.
                String content = item.optString("title", null);
                String prompt = item.optString("holder");
                boolean ispwd = item.optBoolean("pwd", false);

                // Each type 1 item makes a new field and setView replaces the previous one, so
                // only the last input is shown and reported.
                editText = new EditText(NativePlugin.sActivity);
                if (prompt != null) {
                    editText.setHint(prompt);
                }
                editText.setSingleLine();
                editText.setTransformationMethod(ispwd ? PasswordTransformationMethod.getInstance() : SingleLineTransformationMethod.getInstance());
                // Pre-filled text is set only when the title is present, non-empty and not the
                // literal "null".
                if (content != null && content.length() > 0 && !content.equals("null")) {
                    editText.setText(content);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                editText.setLayoutParams(params);
                // With three or fewer buttons the input appears under the message; in the list
                // form it sits below the choice items.
                builder.setView(editText);
            }
        }
        // Three or fewer buttons map to the dialog's negative, neutral and positive slots; more
        // than three become a tappable list.
        if (action_items.size() <= 3) {
            builder.setTitle(title);
            builder.setMessage(msg);
            for (int i = 0; i < action_items.size(); i++) {
                JSONObject item = action_items.get(i);
                String btn_title = item.optString("title");
                // The index in the reordered list is what the engine gets as "btn".
                final int buttonIndex = i;
                // The input field is captured so its text can be read when the button is clicked,
                // not when the dialog is built.
                final EditText input = editText;
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i1) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("btn", buttonIndex);
                            JSONArray arr = new JSONArray();
                            json.put("input", arr);
                            if (input != null) {
                                arr.put(input.getText());
                            }
                        } catch (JSONException ex) {
                            throw new RuntimeException(ex);
                        }
                        PluginUtils.sendToEngine("nativeApiDlg", json.toString(), true);
                    }
                };
                // One button goes to negative; two go to negative and positive; three go to
                // negative, neutral and positive in that order.
                if (i == 0) {
                    builder.setNegativeButton(btn_title, onClickListener);
                } else if (i == 1) {
                    if (action_items.size() == 2) {
                        builder.setPositiveButton(btn_title,onClickListener);
                    } else {
                        builder.setNeutralButton(btn_title,onClickListener);
                    }
                } else if (i == 2) {
                    builder.setPositiveButton(btn_title,onClickListener);
                }
            }
        } else {
            // Title and message are merged into the title, since a message would displace the
            // choice list.
            if (msg.length() > 0 ) {
                msg = title + "\n" + msg;
            } else {
                msg = title;
            }
            builder.setTitle(msg);
            String[] items_title_arr = new String[action_items.size()];
            for (int i = 0; i < action_items.size(); i++) {
                JSONObject action = action_items.get(i);
                items_title_arr[i] = action.optString("title");
            }
            final EditText input = editText;
            // No item starts checked (-1), and each tap reports that row's index; a tap does not
            // itself close the dialog.
            builder.setSingleChoiceItems(items_title_arr, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("btn", i);
                        JSONArray arr = new JSONArray();
                        json.put("input", arr);
                        if (input != null) {
                            arr.put(input.getText());
                        }
                    } catch (JSONException ex) {
                        throw new RuntimeException(ex);
                    }
                    PluginUtils.sendToEngine("nativeApiDlg", json.toString(), true);
                }
            });
        }
        // The dialog is shown with the builder's defaults, so no extra dialog setup is done.
        builder.show();
    }

    /**
     * Sends a JSON object with title, artist and album; putOpt leaves out tags that are missing,
     * so an untagged file gives "{}".
     */
    void extractAudioInfo(String file) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // The path is wrapped as a file URI; if it can't be opened the exception is only
            // printed and nothing is sent.
            mmr.setDataSource(NativePlugin.sActivity, Uri.fromFile(new File(file)));
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

            JSONObject obj = new JSONObject();
            obj.putOpt("title", title);
            obj.putOpt("artist", artist);
            obj.putOpt("album", album);

            PluginUtils.sendToEngine("nativeApiAudioInfo", obj.toString(), false);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The retriever is always released, whether or not extraction worked.
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lowercases the text after the last '.', for example "Song.MP3" gives "mp3"; a trailing dot
     * or no dot gives an empty string.
     */
    String getFileExtension(String uri) {
        String fileExtension = "";
        int lastIndex = uri.lastIndexOf(".");
        if (lastIndex != -1 && lastIndex < uri.length() - 1) {
            fileExtension = uri.substring(lastIndex + 1);
        }
        if (fileExtension != null && fileExtension.length() > 0) {
            return fileExtension.toLowerCase();
        }
        return "";
    }

    /**
     * Picks a decoder from the MIME type prefix of the extension: audio gets its embedded cover
     * art, video a frame from the retriever, and images a subsampled decode.
     */
    Bitmap loadThumbnailBitmap(String file, String dst, int thumbWidth, int thumbHeight) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (file != null) {
                String fileExtension = getFileExtension(file);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType = mime.getMimeTypeFromExtension(fileExtension);
                // A MIME type without '/' returns null, and any exception here falls through to
                // the catch and also yields null.
                int len = mimeType.indexOf("/");
                if (len == -1) {
                    return null;
                }

                String type = mimeType.substring(0, len);
                switch(type){
                    // Audio with no embedded picture breaks out and returns null, so the caller
                    // sees "no bitmap".
                    case "audio":
                        mmr.setDataSource(file);
                        byte[] data = mmr.getEmbeddedPicture();
                        if(data != null) {
                            return BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                        break;
                    // getFrameAtTime() with no argument lets the retriever choose the frame, and
                    // the result is not scaled to the requested size.
                    case "video":
                        mmr.setDataSource(file);
                        return mmr.getFrameAtTime();
                    case "image":
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass decodes only the bounds into options.outWidth/outHeight,
                        // allocating no pixels, so the sample size can be worked out.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file, options);

                        // The second pass decodes for real at 1/inSampleSize of the full size in
                        // each direction.
                        options.inSampleSize = calculateInSampleSize(options, thumbWidth, thumbHeight);
                        options.inJustDecodeBounds = false;

                        return BitmapFactory.decodeFile(file, options);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {

            }
        }
        // Reached for audio without art, a null file and any caught exception.
        return null;
    }

    /**
     * Returns a power of two that keeps half the decoded size at or above the requested size. For
     * 4000x3000 and 200x200 the halves are 2000 and 1500; the loop goes 1, 2, 4, 8 and stops at 8,
     * since 1500/8 is 187, under 200. The image then decodes at 500x375.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        // Images already within the requested size in both directions keep a factor of 1.
        if (height > reqHeight || width > reqWidth)
        {
            int heightRatio = height / 2;
            int widthRatio = width / 2;
            // The loop runs only while both halved dimensions still reach the target, so the
            // narrower side sets the limit.
            while ((heightRatio / inSampleSize) >= reqHeight
                    && (widthRatio / inSampleSize) >= reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Writes the bitmap as JPEG to dst through the content resolver on a file URI; any exception
     * is printed and gives false.
     */
    boolean saveBitmap(Bitmap bitmap, String dst, int quality) {
        try {
            Uri uri = Uri.fromFile(new File(dst));
            OutputStream os = NativePlugin.sActivity.getContentResolver().openOutputStream(uri);

            // The quality value is handed to Bitmap.compress unchanged, which expects 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);

            os.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The engine gets "file;0;" on success or "file;1;message" on failure, with the source path
     * echoed so it can match the reply to its request.
     */
    void createThumbnail(final String file, String dst, final int width, final int height, final int quality) {
        boolean isFile = false;
        String errmsg = "";
        try {
            // The flag is cleared before each load; if it is true afterwards, a null bitmap is
            // reported as success instead of "no bitmap.".
            thumbnailPending = false;

            Bitmap bitmap = loadThumbnailBitmap(file, dst, width, height);
            if (bitmap != null) {
                isFile = saveBitmap(bitmap, dst, quality);
                if (!isFile) {
                    errmsg = "saveBitmap error.";
                }
            } else {
                if (!thumbnailPending) {
                    errmsg = "no bitmap.";
                } else {
                    isFile = true;
                }
            }
        } catch (Exception e) {
            errmsg = e.getLocalizedMessage();
        }
        // The message is built from ';'-joined fields, so a source path containing ';' would shift
        // the fields the engine reads.
        PluginUtils.sendToEngine("nativeApiThumbnail", file + ";" + (isFile?"0":"1") + ";" + errmsg, true);
    }

    /**
     * Matches the write-storage mapping in requestSystemPermission, so on Android 11 and later
     * that check reads the all-files access state.
     */
    boolean hasPermission(String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return Environment.isExternalStorageManager();
            }
        }
        return ContextCompat.checkSelfPermission(NativePlugin.sActivity, name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds "result;code" for the stored callback from the first grant result only; an empty
     * result array, as when a request is cut short, counts as denied (1).
     */
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        if (callback != null) {
            // [0] = check result, [1] = custom id for this request.
            int result = 0;
            if (grantResults.length > 0)
                result = grantResults[0] != PackageManager.PERMISSION_GRANTED ? 1 : 0;
            else
                result = 1;
            callback.onResult(result + ";" + code);
        }
    }
    /**
     * Read by createThumbnail to decide whether a null bitmap counts as a pending success.
     */
    boolean thumbnailPending = false;
    /**
     * Reads the integer versionCode field of the package info, and a failed lookup leaves the
     * result at "0".
     */
    String getVersionCode() {
        int code = 0;
        try {
            Context ctx = NativePlugin.sActivity;
            code = ctx.getPackageManager().
                    getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException err) {
            err.printStackTrace();
        }
        return String.valueOf(code);
    }

    /**
     * Copies a content URI into the app's files dir under its display name and returns the
     * absolute path, or an empty string when an exception occurs before the path is set.
     */
    static String copyUriToFile(Uri uri) {
        String path = "";
        Context ctx = NativePlugin.sActivity;
        ContentResolver contentResolver = ctx.getContentResolver();
        InputStream is = null;
        OutputStream os = null;
        try {
            is = contentResolver.openInputStream(uri);
            // The display name comes from a separate query; a missing DISPLAY_NAME column makes
            // getString throw, and the outer catch then returns an empty path.
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            String fileName = "";
            try {
                // With no row the name stays empty, so the output File is the files dir itself and
                // opening it fails, which gives an empty path.
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // get file content name
                    fileName = cursor.getString(index);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // keep only the last path segment so the name cannot leave the files dir
            File out = new File(ctx.getFilesDir(), new File(fileName).getName());
            // An existing file with the same name is overwritten.
            os = new FileOutputStream(out);
            path = out.getAbsolutePath(); // return path of this file.
            if (is != null) {
                final byte[] buffer = new byte[4 * 1024];
                int read;
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                while ((read = is.read(buffer)) > 0) {
                    os.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            }catch (Exception e){}
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e){
            }
        }
        // Both streams are closed in finally, and close errors are ignored.
        return path;
    }
    /**
     * Handles intents that reach the running activity: the resolved path or URI goes to the engine
     * as "nativeApiOpenURL", and empty results are not sent.
     */
    public void openUrlFromIntent(Intent intent) {
        String data = getIntentFilePath(intent);
        if (data != null && data.length() > 0) {
            // alert webpage a open file event
            PluginUtils.sendToEngine("nativeApiOpenURL", data, true);
        }
    }
    /**
     * ACTION_SEND reads EXTRA_STREAM, and other actions read the intent data. Content URIs are
     * copied to a local file, other schemes are returned as their URI text, and a missing URI
     * gives an empty string.
     */
    static String getIntentFilePath(Intent intent) {
        String uriText = null;
        String sharedFileText = "";
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (data != null) {
                sharedFileText = NativeApiHandler.copyUriToFile(data);
            }
        } else {
            Uri data = intent.getData();
            // Only content URIs are copied, because they have no direct file path; file or http
            // URIs are passed through as text.
            if (data != null && ContentResolver.SCHEME_CONTENT.equals(data.getScheme())) {
                sharedFileText = NativeApiHandler.copyUriToFile(data);
            } else {
                uriText = data != null ? data.toString() : null;
            }
        }
        // uriText is set only in the non-content branch, so it never overrides a copied path.
        if (uriText != null) {
            sharedFileText = uriText;
        }
        return sharedFileText;
    }
    /**
     * Read-only media counts as mounted too, so the path may not be writable.
     */
    public static String getExternalStoragePath() {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
        if(isMounted) {
            File file = Environment.getExternalStorageDirectory();
            return file.getAbsolutePath();
        }
        return "";
    }
    /**
     * Builds a deep link with the key appended unescaped and returns false when no activity can
     * handle it.
     */
    public boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        String url = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D"+key;
        intent.setData(Uri.parse(url));
        try {
            // startActivity throws when nothing handles the intent, and that case is caught and
            // returned as false.
            NativePlugin.sActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
