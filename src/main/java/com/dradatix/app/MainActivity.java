package com.dradatix.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dradatix.web.ar.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import unnamed.DownloadReceiver;
import unnamed.VideoSurfaceListener;
import unnamed.Objects;
import unnamed.Sets;
import unnamed.MethodResult;
import unnamed.TextUtils;
import unnamed.Logs;
import unnamed.EventEmitter;
import unnamed.VideoTextureView;
import unnamed.BaseActivity;

public final class MainActivity extends BaseActivity {
    public static final Set<String> allowedSchemes = Sets.of(new String[]{
            "https", "http", "market", "tel", "mailto", "sms", "geo", "google.navigation",
            "tg", "telegram", "whatsapp", "instagram"});
    public final LinkedHashSet<Long> downloadIds = new LinkedHashSet<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Runnable hideSplashTask = () -> this.hideSplash(true);
    public final DownloadReceiver downloadReceiver = new DownloadReceiver(1, this);
    public EventEmitter eventSink;
    public FrameLayout splashLayout;
    public MediaPlayer mediaPlayer;
    public Surface videoSurface;
    public boolean receiverRegistered;
    public boolean splashDismissed;
    public MethodResult pendingPermissionResult;

    public static String sanitizeFileName(String fileName) {
        String replaced = Pattern.compile("[\\u0000-\\u001F\\u007F\\\\/:*?\"<>|]").matcher(fileName).replaceAll("_");

        // Strip leading and trailing whitespace
        int start = 0;
        int end = replaced.length() - 1;
        while (start <= end && (Character.isWhitespace(replaced.charAt(start)) || Character.isSpaceChar(replaced.charAt(start)))) {
            start++;
        }
        while (end >= start && (Character.isWhitespace(replaced.charAt(end)) || Character.isSpaceChar(replaced.charAt(end)))) {
            end--;
        }
        String trimmed = replaced.substring(start, end + 1);

        // Strip leading and trailing dots
        start = 0;
        end = trimmed.length() - 1;
        while (start <= end && trimmed.charAt(start) == '.') {
            start++;
        }
        while (end >= start && trimmed.charAt(end) == '.') {
            end--;
        }
        String name = trimmed.substring(start, end + 1);

        if (TextUtils.isBlank(name)) {
            name = "download";
        }
        return name.substring(0, Math.min(180, name.length()));
    }

    public final long enqueueDownload(Map map) {
        String urlString = map.get("url") instanceof String ? (String)map.get("url") : null;
        if (urlString == null) {
            Logs.error("Missing URL");
            return 0L;
        } else {
            Uri downloadUri = Uri.parse(urlString);
            if (!Objects.equals(downloadUri.getScheme(), "https")) {
                Logs.warn("Failed requirement.");
                return 0L;
            } else {
                String mimeType = map.get("mimeType") instanceof String ? (String)map.get("mimeType") : null;
                String contentDisposition = map.get("contentDisposition") instanceof String ? (String)map.get("contentDisposition") : null;
                String suggestedFilename =
                        (map.get("suggestedFilename") instanceof String ? (String) map.get("suggestedFilename") : null);
                if (suggestedFilename != null) {
                    String filename = (TextUtils.isBlank(suggestedFilename) ? null : suggestedFilename);
                    if (filename == null) {
                        filename = URLUtil.guessFileName(urlString, contentDisposition, mimeType);
                    }
                    suggestedFilename = filename;
                } else {
                    suggestedFilename = URLUtil.guessFileName(urlString, contentDisposition, mimeType);
                }

                suggestedFilename = sanitizeFileName(suggestedFilename);
                DownloadManager.Request request = new DownloadManager.Request(downloadUri).setTitle(suggestedFilename).setDescription("Downloading file");
                request = request.setMimeType(mimeType == null ? "application/octet-stream" : mimeType)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(false);
                request = request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                String userAgent = map.get("userAgent") instanceof String ? (String)map.get("userAgent") : null;
                if (userAgent != null) {
                    userAgent = (TextUtils.isBlank(userAgent) ? null : userAgent);
                    if (userAgent != null) {
                        request.addRequestHeader("User-Agent", userAgent);
                    }
                }

                String cookies = map.get("cookies") instanceof String ? (String)map.get("cookies"): null;
                if (cookies != null) {
                    cookies = (TextUtils.isBlank(cookies) ? null : cookies);
                    if (cookies != null) {
                        request.addRequestHeader("Cookie", cookies);
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, suggestedFilename);
                } else {
                    request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, suggestedFilename);
                }

                long downloadId = ((DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                downloadIds.add(downloadId);
                return downloadId;
            }
        }
    }

    /** The UI layer's calls: the method's name, its Map of arguments and where to answer. */
    public final void onMethodCall(String method, Object arguments, MethodResult result) {
        Map map = (Map) arguments;
        switch (method) {
            case "enqueueDownload":
                result.success(enqueueDownload(map));
                break;
            case "saveBase64File":
                try {
                    result.success(saveBase64File(map));
                } catch (IOException e) {
                    result.error("save_failed", e.getMessage());
                }
                break;
            case "requestPermission":
                this.pendingPermissionResult = result;
                requestPermissions(new String[]{(String) map.get("permission")}, 0x3B9);
                break;
            case "openExternal":
                Uri uri = Uri.parse(String.valueOf(map.get("url")));
                boolean opened = allowedSchemes.contains(uri.getScheme());
                try {
                    if (opened) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                } catch (ActivityNotFoundException e) {
                    opened = false;
                }
                result.success(opened);
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public final void onDestroy() {
        this.hideSplash(false);
        super.onDestroy();
    }

    public final void hideSplash(boolean animate) {
        if (this.splashDismissed) {
            return;
        }

        splashDismissed = true;
        mainHandler.removeCallbacks(this.hideSplashTask);

        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            try {
                player.release();
            } catch (Throwable ignored) {}
        }

        this.mediaPlayer = null;

        Surface surface = this.videoSurface;
        if (surface != null) {
            surface.release();
        }

        this.videoSurface = null;

        FrameLayout layout = this.splashLayout;
        if (layout != null) {
            this.splashLayout = null;

            if (animate) {
                // Animate the fade-out only when system animations are enabled
                boolean animationsEnabled = true;
                try {
                    animationsEnabled = Settings.Global.getFloat(this.getContentResolver(), "animator_duration_scale", 1.0F) > 0.0F;
                } catch (Exception ignored) {}
                if (animationsEnabled) {
                    layout.animate().alpha(0.0F).setDuration(180L).withEndAction(() -> {
                        ViewParent parent = layout.getParent();
                        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup)parent : null;
                        if (group != null) {
                            group.removeView(layout);
                        }
                    }).start();
                    return;
                }
            }

            ViewParent parent = layout.getParent();

            ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (group != null) {
                group.removeView(layout);
            }
        }
    }

    public final boolean saveBase64File(Map map) throws IOException {
        String base64 = map.get("base64") instanceof String ? (String)map.get("base64") : null;
        if (base64 == null) {
            return false;
        }

        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        String mimeType = map.get("mimeType") instanceof String ? (String)map.get("mimeType") : null;
        mimeType = mimeType == null || TextUtils.isBlank(mimeType) ? "application/octet-stream" : mimeType;

        String fileName =
                (map.get("suggestedFilename") instanceof String ? (String)map.get("suggestedFilename") : null);
        fileName = fileName == null || TextUtils.isBlank(fileName) ? "download" : fileName;
        fileName = sanitizeFileName(fileName);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) {
                directory = getFilesDir();
            }

            if (!directory.exists()) {
                directory.mkdirs();
            }

            try (FileOutputStream output = new FileOutputStream(new File(directory, fileName))) {
                output.write(bytes);
            }
            return true;
        } else {
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", mimeType);
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            values.put("is_pending", 1);
            ContentResolver resolver = getContentResolver();

            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            } else {
                try {
                    OutputStream outputStream = resolver.openOutputStream(uri);
                    if (outputStream == null) {
                        resolver.delete(uri, null, null);
                        return false;
                    }

                    try (outputStream) {
                        outputStream.write(bytes);
                    }
                    values.clear();
                    values.put("is_pending", 0);
                    resolver.update(uri, values, null, null);
                    return true;
                } catch (Exception exception) {
                    resolver.delete(uri, null, null);
                    throw exception;
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // Skip the animated splash when system animations are disabled
            try {
                if (!(Settings.Global.getFloat(this.getContentResolver(), "animator_duration_scale", 1.0F) > 0.0F)) {
                    return;
                }
            } catch (Exception ignored) {}

            ViewGroup content = findViewById(android.R.id.content);

            if (content == null) {
                return;
            }

            FrameLayout layout = new FrameLayout(this);
            layout.setBackgroundColor(Color.rgb(8, 13, 19));
            layout.setClickable(true);
            layout.setFocusable(true);
            layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            ImageView poster = new ImageView(this);
            poster.setImageResource(R.drawable.startup_poster);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            VideoTextureView videoView = new VideoTextureView(this);
            videoView.setAlpha(0.0F);
            FrameLayout.LayoutParams fullScreen = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.addView(poster, fullScreen);
            FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            layout.addView(videoView, videoParams);
            ViewGroup.LayoutParams matchParent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            content.addView(layout, matchParent);
            this.splashLayout = layout;
            this.mainHandler.postDelayed(this.hideSplashTask, 6500L);
            videoView.setSurfaceTextureListener(new VideoSurfaceListener(this, videoView, poster));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (!this.receiverRegistered) {
            IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(this.downloadReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                this.registerReceiver(this.downloadReceiver, filter);
            }
            this.receiverRegistered = true;
        }
    }

    @Override
    public final void onStop() {
        if (this.receiverRegistered) {
            this.unregisterReceiver(this.downloadReceiver);
            this.receiverRegistered = false;
        }

        super.onStop();
    }

    @Override
    public final void onPause() {
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 0x3B9) {
            return;
        }

        boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        MethodResult pendingResult = this.pendingPermissionResult;
        if (pendingResult != null) {
            pendingResult.success(granted);
        }

        this.pendingPermissionResult = null;
    }
}
