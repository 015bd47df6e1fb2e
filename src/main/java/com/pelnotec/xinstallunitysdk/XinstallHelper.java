/*
 * Static entry points for the Unity side that route every XInstall call onto the main thread
 * through runInUIThread. Calling init or initWithAd sets hasCallInit, and initialize later sets
 * initialized. Wake-up intents that arrive before initialization are stored and replayed by
 * initialize. Register and install-parameter calls are refused with a log until an init method has
 * run. Whether the plain or the error-reporting wake-up lookup is used follows
 * XWakeUpCallback.wakeupType at the moment of the lookup.
 */
package com.pelnotec.xinstallunitysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xinstall.XINConfiguration;
import com.xinstall.XInstall;

public class XinstallHelper {

  private static final String TAG = "XinstallHelper";
  private static final Handler UIHandler = new Handler(Looper.getMainLooper());
  /**
   * One shared callback instance is passed to every wake-up lookup, so its static holders and mode
   * apply to all of them.
   */
  private static XWakeUpCallback wakeupCallback = new XWakeUpCallback();
  /**
   * Only the latest activity and intent received before initialization are kept; earlier ones are
   * overwritten.
   */
  private static Activity wakeupActivity;
  private static Intent wakeupIntent;
  private static boolean initialized = false;
  private static boolean hasCallInit = false;
  /**
   * Written only by initWithAd; init leaves it unchanged.
   */
  private static XINConfiguration configuration;
  /**
   * 设置Debug记录级别
   *
   * @param isOpen boolean
   */
  public static void setLog(final boolean isOpen) {
    runInUIThread(new Runnable() {
      @Override
      public void run() {
        XInstall.setDebug(isOpen);
      }
    });
  }

  /**
   * 广告联盟初始化
   */
  public static void initWithAd(final boolean adEnable, final String oaid, final String gaid, final Activity activity) {
    runInUIThread(new Runnable() {
      @Override
      public void run() {
        // Set before SDK init, so register and install calls queued after this task are accepted
        // even while the permission flow delays initialize.
        hasCallInit = true;
        XINConfiguration configuration = XINConfiguration.Builder()
            .adEnable(adEnable);
        if (oaid != null) configuration.oaid(oaid);
        if (gaid != null) configuration.gaid(gaid);
        String oaidStr = (oaid == null) ? "NULL" : oaid;
        String gaidStr = (gaid == null) ? "NULL" : gaid;
        Log.d(TAG, String.format("adEnabled=%b, oaid=%s, gaid=%s, activity=%s",
            adEnable, oaidStr, gaidStr, activity));
        XinstallHelper.configuration = configuration;
        // With ads enabled, initialize runs only from the permission flow's completion callback;
        // otherwise it runs right after init.
        if (adEnable) {
          XInstall.initWithPermission(activity, configuration, new Runnable() {
            @Override
            public void run() {
              initialize();
            }
          });
        } else {
          XInstall.init(activity, configuration);
          initialize();
        }
      }
    });
  }

  /**
   * 初始化
   */
  public static void init(final Activity activity) {
    runInUIThread(new Runnable() {
      @Override
      public void run() {
        hasCallInit = true;
        XInstall.init(activity);
        initialize();
      }
    });
  }

  public static void registerWakeup() {
    // Runs on the main thread: after an init posted before it, and not amid a wake-up's delivery.
    runInUIThread(new Runnable() {
      @Override
      public void run() {
        if (hasCallInit) {
          XWakeUpCallback.registerWakeup();
        } else {
          Log.d(TAG, "SDK 并未手动执行init或者initWithAd SDK初始化方法，请正确使用SDK");
        }
      }
    });
  }

  public static void registerWakeupDetail() {
    runInUIThread(new Runnable() {
      @Override
      public void run() {
        if (hasCallInit) {
          XWakeUpCallback.registerWakeupDetail();
        } else {
          Log.d(TAG, "SDK 并未手动执行init或者initWithAd SDK初始化方法，请正确使用SDK");
        }
      }
    });
  }

  /**
   * Replays a stored intent. wakeupType 1 selects the plain lookup, and any other value, including
   * 0 before registration, selects the error-reporting one.
   */
  private static void initialize() {
    initialized = true;
    // 初始化之前没有执行getWakeUpParam，补充获取唤醒参数
    if (wakeupIntent != null && wakeupActivity != null) {
      if (XWakeUpCallback.wakeupType == 1) {
        XInstall.getWakeUpParam(wakeupActivity, wakeupIntent, wakeupCallback);
      } else {
        XInstall.getWakeUpParamEvenErrorAlsoCallBack(wakeupActivity, wakeupIntent, wakeupCallback);
      }
    }
  }

  /**
   * 唤醒参数获取：未初始化时先暂存Intent与Activity
   */
  public static void getWakeUpParam(final Intent intent, final Activity activity) {
    runInUIThread(new Runnable() {
      @Override
      public void run() {
        // After initialization the lookup runs at once; before it, the pair is stored for
        // initialize to use.
        if (initialized) {
          if (XWakeUpCallback.wakeupType == 1) {
            XInstall.getWakeUpParam(activity, intent, wakeupCallback);
          } else {
            XInstall.getWakeUpParamEvenErrorAlsoCallBack(activity, intent, wakeupCallback);
          }
        } else {
          wakeupActivity = activity;
          wakeupIntent = intent;
        }
      }
    });
  }

  /**
   * 获取安装参数
   */
  public static void getInstallParam(final int timeout, final Activity activity) {
    runInUIThread(new Runnable() {
      @Override
      public void run() {
        if (hasCallInit) {
          // Creates a new callback object for each call, unlike the shared wake-up callback.
          XInstall.getInstallParam(new XInstallCallback(), timeout);
        } else {
          Log.d(TAG, "SDK 并未手动执行init或者initWithAd SDK初始化方法，请正确使用SDK");
        }
      }
    });
  }

  /**
   * Runs inline when already on the main thread, which skips ahead of any tasks still queued.
   * Otherwise it posts to the main looper, which runs tasks in posting order.
   */
  private static void runInUIThread(Runnable runnable) {
    Looper looper = Looper.myLooper();
    Looper uiLooper = Looper.getMainLooper();
    if (looper == uiLooper) {
      runnable.run();
    } else {
      UIHandler.post(runnable);
    }
  }

}
