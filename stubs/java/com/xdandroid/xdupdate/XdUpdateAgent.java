/*
 * Each check and each download runs on a new background thread through one shared OkHttp client
 * with five-second timeouts, and the dialog is posted back to the UI thread and skipped once the
 * activity is finishing. A cached update.apk whose length equals the JSON "size" is offered for
 * install without downloading again, and a failed download deletes the partial file. Failures are
 * only logged, and only in debug mode.
 */
package com.xdandroid.xdupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Small replacement for the XdUpdate update checker (not served by any registry). It fetches the
 * version JSON ({"versionCode", "versionName", "url", "note", "size", "md5"}) and, when its
 * versionCode is above the app's, offers the download in a dialog with the texts given; the APK
 * is downloaded to the external cache as update.apk and handed to the installer.
 */
public class XdUpdateAgent {
    private static final String TAG = "XdUpdateAgent";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
    private final Builder builder;

    private XdUpdateAgent(Builder builder) {
        this.builder = builder;
    }

    /**
     * Checks now, whatever the network.
     */
    public void forceUpdate(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject json = new JSONObject(new String(fetch(builder.jsonUrl), "UTF-8"));
                    int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    log("current " + current + ", server " + json);
                    if (json.getInt("versionCode") > current) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                offer(activity, json);
                            }
                        });
                    }
                } catch (Exception e) {
                    log("update check failed: " + e);
                }
            }
        }).start();
    }

    private void offer(final Activity activity, final JSONObject json) {
        if (activity.isFinishing()) {
            return;
        }
        final File apk = new File(activity.getExternalCacheDir(), "update.apk");
        final boolean downloaded = apk.length() > 0 && apk.length() == json.optLong("size", -1);
        new AlertDialog.Builder(activity)
                .setIcon(builder.iconResId)
                .setTitle(builder.hintText + " " + json.optString("versionName"))
                .setMessage(json.optString("note"))
                .setPositiveButton(downloaded ? builder.installText : builder.downloadText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (downloaded) {
                            install(activity, apk);
                        } else {
                            download(activity, json.optString("url"), apk);
                        }
                    }
                })
                .setNegativeButton(builder.laterText, null)
                .show();
    }

    private void download(final Activity activity, final String url, final File apk) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(activity, builder.downloadingText, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (OutputStream out = new FileOutputStream(apk)) {
                    out.write(fetch(url));
                } catch (IOException e) {
                    log("download failed: " + e);
                    apk.delete();
                    return;
                }
                install(activity, apk);
            }
        }).start();
    }

    private void install(Activity activity, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private static byte[] fetch(String url) throws IOException {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().bytes();
        }
    }

    private void log(String message) {
        if (builder.debugMode) {
            Log.d(TAG, message);
        }
    }

    public static class Builder {
        private boolean debugMode;
        private String jsonUrl;
        private boolean showDialogIfWifi;
        private String downloadText = "Download";
        private String installText = "Install";
        private String laterText = "Later";
        private String hintText = "Update";
        private String downloadingText = "Downloading";
        private int iconResId;

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder setJsonUrl(String jsonUrl) {
            this.jsonUrl = jsonUrl;
            return this;
        }

        /**
         * Only for the automatic check on Wi-Fi; forceUpdate always asks.
         */
        public Builder setShowDialogIfWifi(boolean showDialogIfWifi) {
            this.showDialogIfWifi = showDialogIfWifi;
            return this;
        }

        public Builder setDownloadText(String downloadText) {
            this.downloadText = downloadText;
            return this;
        }

        public Builder setInstallText(String installText) {
            this.installText = installText;
            return this;
        }

        public Builder setLaterText(String laterText) {
            this.laterText = laterText;
            return this;
        }

        public Builder setHintText(String hintText) {
            this.hintText = hintText;
            return this;
        }

        public Builder setDownloadingText(String downloadingText) {
            this.downloadingText = downloadingText;
            return this;
        }

        public Builder setIconResId(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public XdUpdateAgent build() {
            return new XdUpdateAgent(this);
        }
    }
}
