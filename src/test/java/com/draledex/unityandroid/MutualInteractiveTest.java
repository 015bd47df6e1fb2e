/*
 * Robolectric tests of MutualInteractive, the plug-in's entry point for Unity. They cover
 * showToast, and unityCall with JSON commands that copy to the clipboard, set or clear the
 * reminder alarm and notification, and clear notifications. Each test first launches the game
 * activity through PluginTestBase. It then checks Android's shadows and the messages printed for
 * Unity. Malformed JSON and unknown commands must leave toasts, the clipboard and Unity untouched.
 */
package com.draledex.unityandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.os.Looper;

import com.pelnotec.xinstallunitysdk.XUnityActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class MutualInteractiveTest extends PluginTestBase {

  /**
   * Builds the JSON that unityCall takes, with conent inserted unescaped, so it must hold no quote
   * or backslash. call(1, 1, "x") gives {"Command":1,"SubCommand":1,"Conent":"x","HandleID":7}.
   */
  private static String call(int command, int subCommand, String conent) {
    return "{\"Command\":" + command + ",\"SubCommand\":" + subCommand + ",\"Conent\":\"" + conent + "\",\"HandleID\":7}";
  }

  @Test
  public void showToastShowsTheTextAndTellsUnity() {
    // Launching first gives the plug-in a running game activity to show the toast on.
    launch(null);
    assertTrue(new MutualInteractive().showToast("hi"));
    assertEquals("hi", ShadowToast.getTextOfLatestToast());
    assertEquals("hello unity i'm android", unity("Global.FromAndroid"));
  }

  @Test
  public void copyPutsConentOnTheClipboardOnlyForSubCommandOne() {
    XUnityActivity activity = launch(null).get();
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    // SubCommand 2 under Command 1 must not copy, so the clipboard stays empty.
    new MutualInteractive().unityCall(call(1, 2, "other"));
    assertFalse(clipboard.hasPrimaryClip());

    new MutualInteractive().unityCall(call(1, 1, "code-42"));
    assertEquals("code-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("复制成功!", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void reminderRepeatsEachMinuteAndPostsANotificationThatOpensTheGame() throws Exception {
    XUnityActivity activity = launch(null).get();
    // Taken before the call, so the trigger can be checked as about 5 s ahead; the 4 to 6 s window
    // allows for the test's own delay.
    long now = System.currentTimeMillis();
    new MutualInteractive().unityCall(call(3, 1, ""));

    AlarmManager alarms = activity.getSystemService(AlarmManager.class);
    ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertEquals(60 * 1000, alarm.getIntervalMs());
    assertTrue(alarm.getTriggerAtMs() - now >= 4000 && alarm.getTriggerAtMs() - now <= 6000);

    // Fires the alarm by hand. Idling the main looper then lets what its PendingIntent starts run
    // and post notification 1.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
    assertEquals("title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("提醒内容", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("早点休息!", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
    assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
    PendingIntent tap = notification.contentIntent;
    // Tapping the notification must open the game activity.
    assertEquals(XUnityActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

    // Turning the reminder off must cancel the alarm set above.
    new MutualInteractive().setReminder(false);
    assertNull(shadowOf(alarms).getNextScheduledAlarm());
  }

  @Test
  public void clearRemovesEveryShownNotification() {
    XUnityActivity activity = launch(null).get();
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // Posted directly with id 5, to show that the clear command also removes notifications the
    // plug-in did not post.
    manager.notify(5, new Notification.Builder(activity).setSmallIcon(R.drawable.app_icon).build());
    new MutualInteractive().unityCall(call(3, 2, ""));
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
  }

  @Test
  public void badJsonAndUnknownCommandsDoNothing() {
    XUnityActivity activity = launch(null).get();
    // Neither call may throw, toast, copy or send anything to Unity.
    new MutualInteractive().unityCall("{not json");
    new MutualInteractive().unityCall(call(9, 1, "x"));
    assertEquals(0, ShadowToast.shownToastCount());
    assertFalse(activity.getSystemService(ClipboardManager.class).hasPrimaryClip());
    assertTrue(unityGotNothing());
  }
}
