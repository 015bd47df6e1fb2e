/*
 * Shows an update dialog and, on confirmation, downloads an APK on a background thread into
 * sdPath/Apk/draledex.apk. A one-second timer passes progress to a Handler, which updates the
 * dialog and a progress notification for message 2002. For message 2001 the Handler removes the
 * notification and launches the package installer. All state lives in static fields, so a later
 * download overwrites them. Failures and cancellation are reported to Unity through
 * MutualInteractive.UpdateCallUnity with the request's ThridInterStruct.
 */
package com.draledex.unityandroid.utils;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.draledex.unityandroid.MutualInteractive;
import com.draledex.unityandroid.R;
import com.draledex.unityandroid.ThridInterStruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//---------------------------------------------------------------
//APK 更新下载工具类：弹出更新对话框，下载APK并显示进度通知，完成后启动安装
//---------------------------------------------------------------
public class VersionUpdateUtil {
    /**
     * Holds the bytes written so far and the total expected bytes as doubles. The download thread
     * writes them, the timer reads them, and their equality signals completion.
     */
    private static double downFileSize = 0;
    private static double fileLength = 0;
    /**
     * Set by StartDownApk; the handler uses it for the FileProvider URI and to start the
     * installer.
     */
    private static Context context;
    private static String apkName = "";
    private static DialogUpData dialogUpData;
    private static NotificationCompat.Builder build;
    /**
     * buildO is used on Android O and later and build before that. manager and notif hold the
     * progress notification posted under ID 0.
     */
    private static Notification.Builder buildO;
    private static NotificationManager manager;
    private static Notification notif;
    /**
     * The request being served; its Command, SubCommand and HandleID are echoed back in every
     * reply to Unity.
     */
    private static ThridInterStruct thridInterStruct;
    /**
     * Channel for the progress notification on O and later; it is deleted when the download
     * completes.
     */
    private static String channelID = "0";
    private static String channelName = "channelName";
    /**
     * Handler(Callback) binds to the looper of the thread that first loads this class, so timer
     * messages are handled there rather than on the timer thread.
     */
    private static Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 2002 carries downFileSize; formatting the ratio with "#.00" and dropping the point
            // gives a percent string. Example: 0.4567 gives ".46", then "46". 0.05 gives ".05",
            // then "05", then "5" once the leading zero is stripped. 1.0 gives "1.00", then "100".
            if (msg.what == 2002) {
                double d = (double) msg.obj;
                DecimalFormat df = new DecimalFormat("#.00");
                String downProgress = df.format(d / fileLength);
                downProgress = downProgress.replace(".", "");
                if (downProgress.charAt(0) == '0') {
                    downProgress = downProgress.substring(1);
                }
                dialogUpData.setProgress(downProgress);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Notification progress uses raw byte counts truncated to int, with fileLength
                    // as the maximum.
                    buildO.setProgress((int) fileLength, (int) d, false).setContentText(downProgress + "%");
                    manager.notify(0, buildO.build());
                } else {
                    build.setProgress((int) fileLength, (int) d, false).setContentText(downProgress + "%");
                    manager.notify(0, build.build());
                }
            } else if (msg.what == 2001) {
                File file = (File) msg.obj;
                Uri uri;
                // From N on, a content URI under the authority package name + ".provider" is used,
                // which needs a matching FileProvider declared for the package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Deleting the channel also removes its progress notification.
                    manager.deleteNotificationChannel(channelID);
                } else {
                    manager.cancel(0);
                }
                // Reset so a later download's progress starts from zero.
                downFileSize = 0;
                fileLength = 0;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // Grants the installer read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
                dialogUpData.dismiss();
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // by default.
            return false;
        }
    });

    /**
     * Confirming starts the download unless sdPath is "-1", the marker for no SD card, which is
     * reported to Unity instead; cancelling only reports to Unity.
     */
    public static void ShowDownloadApkDialog(ArrayList<String> versionText, final String apkUrl, final String sdPath, final Context con, ThridInterStruct ts) {
        apkName = "draledex.apk";
        thridInterStruct = ts;
        dialogUpData = new DialogUpData(con, versionText, new UpdataDialogCallback() {
            @Override
            public void updata(Dialog dialog) {
                if (sdPath.equals("-1")) {
                    Toast.makeText(con, "未识别到SD卡，下载失败！", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    MutualInteractive.UpdateCallUnity("未识别到SD卡，下载失败！", thridInterStruct);
                    return;
                }
                StartDownApk(apkUrl, con, sdPath);
            }

            @Override
            public void cancle(Dialog dialog) {
                //取消下载 通知Unity
                MutualInteractive.UpdateCallUnity("取消下载", thridInterStruct);
            }
        });
        dialogUpData.show();
    }

    /**
     * Relies on ShowDownloadApkDialog having set thridInterStruct, which the error path reports
     * with.
     */
    private static void StartDownApk(String apkUrl, final Context context, final String sdPath) {
        VersionUpdateUtil.context = context;
        downFileSize = 0;

        //创建一个通知的管理类
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From O on, a notification needs a channel; IMPORTANCE_LOW keeps the progress updates
        // from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建通知
            NotificationChannel channel = new NotificationChannel(channelID,
                    channelName, NotificationManager.IMPORTANCE_LOW);

            manager.createNotificationChannel(channel);

            buildO = new Notification.Builder(VersionUpdateUtil.context.getApplicationContext(), channelID)
                    .setTicker("新通知")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("正在下载")
                    .setAutoCancel(true).setProgress(100, 0, false).setContentText("0%"); // 设置进度条

            notif = buildO.build();
        } else {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);

            build = new NotificationCompat.Builder(VersionUpdateUtil.context.getApplicationContext());
            build.setTicker("新通知")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setContentTitle("正在下载")
                    .setAutoCancel(true).setProgress(100, 0, false).setContentText("0%"); // 设置进度条
            notif = build.build();
        }
        // Posts the notification at 0% before the thread starts; later updates reuse ID 0 and
        // replace it.
        manager.notify(0, notif);

        Log.d("TAG", "开始进行下载");
        //下载.apk文件是一个耗时的过程，这里我们开启一个子线程
        //利用URL建立网络连接，以流的信息写入到SD中保存
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream outputStream = null;
                InputStream is = null;
                final Timer timer = new Timer();
                try {
                    //判断是否创建Apk的应用目录
                    File fileParent = new File(sdPath + "/Apk");
                    if (!fileParent.exists()) {
                        fileParent.mkdirs();
                    }
                    //根据路径和文件名建立文件
                    File apkPath = new File(fileParent + "/" + apkName);
                    Log.d("TAG", apkPath.getPath());
                    // An existing file is deleted, and the FileOutputStream below creates it again
                    // empty, so old bytes never mix with the new download.
                    if (!apkPath.exists()) {
                        apkPath.createNewFile();
                    } else {
                        apkPath.delete();
                    }
                    //根据给出的路径创建URL对象
                    URL url = new URL(apkUrl);
                    //通过创建的url打开网站链接，实现和有关服务器的连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // getContentLength returns -1 when the server sends no length; the fallback
                    // after the read loop handles that case.
                    fileLength = conn.getContentLength();
                    Log.d("TAG", fileLength + "");
                    //流的形式读取一个网站内容
                    is = conn.getInputStream();
                    outputStream = new FileOutputStream(apkPath);
                    // The first tick runs at once, then every 1000 ms, and each tick posts
                    // progress. Once downFileSize equals fileLength, the timer cancels itself and
                    // posts 2001, so installation starts up to a second after the last write.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 2002;
                            message.obj = downFileSize;
                            handler.sendMessage(message);
                            Log.d("TAG", downFileSize + "");
                            if (downFileSize == fileLength) {
                                timer.cancel();
                                message = new Message();
                                message.what = 2001;
                                message.obj = apkPath;
                                handler.sendMessage(message);
                                Log.d("TAG", "APK文件下载完成！");
                            }
                        }
                    }, 0, 1000);
                    byte[] b = new byte[2048];
                    int len = 0;
                    //利用循环标记来写入流
                    while ((len = is.read(b)) != -1) {
                        //写入到SD卡
                        outputStream.write(b, 0, len);
                        downFileSize += len;
                    }
                    //服务器未给出长度时，以读完的大小为准
                    if (fileLength < 0) {
                        // Without this, an unknown length of -1 would never equal downFileSize and
                        // the timer would never post 2001.
                        fileLength = downFileSize;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Stops the progress ticks, closes the dialog and tells Unity the download
                    // failed.
                    timer.cancel();
                    Log.d("TAG", "APK文件下载异常！");
                    dialogUpData.dismiss();
                    MutualInteractive.UpdateCallUnity("APK文件下载异常！", thridInterStruct);
                } finally {
                    // The streams are closed after both success and failure; a close error is only
                    // printed.
                    try {
                        //用完流需要关闭
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();


    }

    /**
     * Drops queued progress or completion messages and removes the progress notification. The
     * running download thread and timer keep going.
     */
    public static void stop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (manager != null) {
            manager.cancel(0);
        }
    }
}
