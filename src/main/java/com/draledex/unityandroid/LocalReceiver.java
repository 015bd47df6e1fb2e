/*
 * Posts a fixed reminder notification whenever its broadcast arrives. The broadcast comes from the
 * repeating alarm that MutualInteractive.setReminder schedules. Tapping the notification reopens
 * the app through its launch intent. A static helper removes every notification this app shows.
 */
package com.draledex.unityandroid;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

public class LocalReceiver extends BroadcastReceiver{
    private Activity currentActivity;
    private NotificationManager manager;

    @Override
    public void onReceive(Context context, Intent intent) {
        //初始化
        manager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT reuses the PendingIntent matching request code 1 and replaces its
        // extras with those of this launch intent.
        PendingIntent pi = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        Notification.Builder builder = new Notification.Builder(context);
        Resources res = context.getResources();

        builder.setContentTitle("title")                    //设置标题
                .setContentText("提醒内容")                     //消息内容
                .setDefaults(Notification.DEFAULT_ALL)     //铃声、震动、闪光都设置为默认值
                .setContentIntent(pi)                       //点击通知时启动的Intent
                .setAutoCancel(true)                         //点击后通知消失
                .setSubText("早点休息!");               //第二行内容

        // The icon is looked up by resource name at run time; getIdentifier yields 0 when no
        // drawable named app_icon exists.
        builder.setSmallIcon(res.getIdentifier("app_icon","drawable",context.getPackageName()));

        Notification notification = builder.build();

        // Fixed ID 1 makes each alarm replace the previous reminder rather than add another.
        manager.notify(1, notification);
    }


    /**
     * cancelAll also removes the download progress notification that VersionUpdateUtil posts under
     * ID 0.
     */
    public  static void  ClearShowingNotifications(Activity curActivity){
        NotificationManager manager  = (NotificationManager) curActivity.getSystemService(Activity.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
