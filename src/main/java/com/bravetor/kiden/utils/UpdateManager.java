/*
 * checkUpdateInfo shows a dialog whose accept button calls download. download shows a progress
 * dialog and copies the APK from the URL on a new thread. It then posts back through the caller's
 * handler to dismiss the dialog, and either shows a failure toast or starts the installer and
 * sends message 99. The handler must run on a looper thread that may touch the UI, since the
 * dialog, the toast and startActivity all run there.
 */
package com.bravetor.kiden.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Offers a new version; on accept downloads the APK into the app's files dir and opens the
 * installer (FileProvider com.bravetor.kiden.provider).
 */
public class UpdateManager {
    private Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }

    /**
     * Shows the prompt. After the installer is opened, sends 99 to handler (MainActivity restarts,
     * so it checks again if the update was not installed). flag: no caller tells its use; unused.
     */
    public void checkUpdateInfo(String msg, String versionName, final String apkUrl, final Handler handler, boolean flag) {
        // The negative button has no listener, so declining only closes the dialog and nothing is
        // downloaded.
        new AlertDialog.Builder(mContext).setTitle("软件版本更新 " + versionName).setMessage(msg)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(apkUrl, handler);
                    }
                }).setNegativeButton("以后再说", null).show();
    }

    private void download(final String apkUrl, final Handler handler) {
        final ProgressDialog pd = ProgressDialog.show(mContext, null, "正在下载...");
        // A fixed file name, so each download overwrites the previous APK.
        final File apk = new File(mContext.getFilesDir(), "update.apk");
        // The copy runs on its own thread because network access is not allowed on the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    InputStream in = new URL(apkUrl).openStream();
                    OutputStream out = new FileOutputStream(apk);
                    byte[] buf = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                    out.close();
                    in.close();
                    ok = true;
                } catch (Exception e) {
                    Log.e("exception", "UpdateManager.download" + e.toString());
                }
                // ok is copied into a final local so the posted Runnable can read it.
                final boolean done = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                        if (!done) {
                            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Uses a FileProvider content URI, which needs a provider declared with
                        // exactly this authority, because the installer cannot read the app's
                        // files dir directly.
                        intent.setDataAndType(FileProvider.getUriForFile(mContext, "com.bravetor.kiden.provider", apk),
                                "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mContext.startActivity(intent);
                        // Sent once the installer activity is launched, not once the APK is
                        // installed.
                        handler.sendEmptyMessage(99);
                    }
                });
            }
        }.start();
    }
}
