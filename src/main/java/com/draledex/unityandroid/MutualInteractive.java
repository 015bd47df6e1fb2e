/*
 * Bridges a Unity game to Android. Unity hands a JSON command to unityCall, Gson turns it into a
 * ThridInterStruct, and UnityCallLogic dispatches it by Command and SubCommand to a clipboard
 * copy, an APK update download or reminder alarms. Replies go back through callUnity, which
 * reaches UnityPlayer.UnitySendMessage by reflection. The Unity activity is found the same way and
 * cached in a static field shared by all instances.
 */
package com.draledex.unityandroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.draledex.unityandroid.utils.VersionUpdateUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MutualInteractive {

    private ArrayList<String> list;
    private ThridInterStruct permissionTS;

    private static Activity _unityActivity;

    /**
     * Reads the static UnityPlayer.currentActivity by reflection on first use and caches it. On a
     * lookup error it stays null, so later calls retry and callers get null.
     */
    static Activity getActivity() {
        if (_unityActivity == null) {
            try {
                Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                Field f = c.getDeclaredField("currentActivity");
                _unityActivity = (Activity) f.get(c);
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            }
        }
        return _unityActivity;
    }

  /**
   * Returns true only when the reflective UnitySendMessage call completes. Returns false if the
   * Unity player class or method is absent or the call throws.
   */
  static boolean callUnity(String GameObjName,String MethodName, String message) {
      try {
          Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
          Method m = c.getMethod("UnitySendMessage", String.class,String.class,String.class );
          m.invoke(c, GameObjName,MethodName, message);
          return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        return false;
    }
    public boolean showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        callUnity("Global","FromAndroid", "hello unity i'm android");
        return  true;
    }

    /**
     *  json 数据结构: {int Command, int SubCommand, String Conent, long HandleID}
     */
    public void unityCall(String json){

        try{
            Gson gson = new Gson();

            // A malformed JSON string, or a command that throws (such as Command 2 content without
            // a "|"), lands in the empty catch below, so Unity gets no reply.
            ThridInterStruct Ts = gson.fromJson(json,ThridInterStruct.class);
            UnityCallLogic(Ts);
            Ts.toString();
        }catch (Exception e){

        }
    }
    
    private void UnityCallLogic(ThridInterStruct Ts)
    {
        // Example: Command 3 with SubCommand 1 schedules the reminder alarm, and SubCommand 2
        // clears shown notifications. Unknown commands or subcommands do nothing.
        switch (Ts.getCommand()) {
            case 1: {
                // 数据拷贝
                if (Ts.getSubCommand() == 1) {
                    CopyToClip(Ts.getConent());
                }
            }
            break;
            case 2:  //  更新程序
                InstallApk(Ts.getConent(),Ts);
                break;


                //  Android Notification
            case 3:{

                switch (Ts.getSubCommand()){
                    case 1:
                            AndroidNotification();
                        break;
                    case 2:
                        ClearShowing();
                        break;
                }
            }
                break;

            default:
                break;
        }
    }

    private boolean CopyToClip(String s) {
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", s);
        cm.setPrimaryClip(mClipData);
        Toast.makeText(getActivity(), "复制成功!", Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean InstallApk(String content,ThridInterStruct pts) {
        // The update dialog shows this single fixed line as its version text.
        list = new ArrayList<String>();
        list.add("测试更新信息");
        Log.d("TAG", content);
        // Content is "sdPath|URL"; the pipe is escaped because split takes a regex. With no pipe,
        // strs[1] throws and unityCall's catch absorbs it.
        String[] strs = content.split("\\|");

        String sdPath = strs[0];
        Log.d("TAG", strs[0]);

        String URL = strs[1];
        Log.d("TAG", strs[1]);


        VersionUpdateUtil.ShowDownloadApkDialog(list, URL,sdPath, getActivity(),pts);
        return  true;
    }

    /**
     * Copies the request's Command, SubCommand and HandleID, puts message in as the content so
     * Unity can match the reply to its request, and sends the result as JSON to Global.callUnity.
     */
    public static  void  UpdateCallUnity(String message,ThridInterStruct pts)
    {
        ThridInterStruct pts2 = new ThridInterStruct(pts.getCommand(),pts.getSubCommand(),message,pts.HandleID());
        Gson gson = new Gson();
        String s = gson.toJson(pts2);
        callUnity("Global","callUnity", s);
    }


    // 清除通知
    public void  ClearShowing(){
        LocalReceiver.ClearShowingNotifications(getActivity());
    }
    public void AndroidNotification(){
        Log.d("unity:","进入android的闹钟");
        setReminder(true);
    }

    public void setReminder(boolean b){
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // Scheduling and cancelling build the same request code 0 and target, so the PendingIntent
        // given to cancel matches the one the alarm holds.
        PendingIntent intent = PendingIntent.getBroadcast(getActivity(),0,new Intent(getActivity(),LocalReceiver.class),0);
        Log.d("unity:","打开闹钟");
        if(b){
            Log.d("unity:","设置闹钟");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // The first alarm fires five seconds from now, then every 60 * 1000 ms (once a
            // minute). RTC_WAKEUP wakes the device.
            calendar.add(Calendar.SECOND, 5);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),60 * 1000, intent);
        }else {
            alarmManager.cancel(intent);
        }
    }
}
