// Stand-in for the Xinstall SDK, an install-attribution and deep-link service with a server of
// its own, which can't be had here. It works from the links the app is opened with: a wake-up
// link's query is the wake-up data; the link of the app's first init is its install data.
package com.xinstall;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.xinstall.listener.XInstallAdapter;
import com.xinstall.listener.XWakeUpAdapter;
import com.xinstall.model.XAppData;
import com.xinstall.model.XAppError;

public class XInstall {
  private static final String TAG = "XInstall";
  private static final int PERMISSION_REQUEST = 1127;
  private static final String INSTALL_LINK = "installLink";
  private static final String FETCHED = "fetched";

  private static boolean debug;
  private static Context context;
  private static Runnable afterPermission;
  private static XInstallAdapter pendingInstall;

  public static void setDebug(boolean isDebug) {
    debug = isDebug;
  }

  public static void init(Activity activity) {
    init(activity, XINConfiguration.Builder());
  }

  public static void init(Activity activity, XINConfiguration configuration) {
    context = activity.getApplicationContext();
    Uri link = activity.getIntent().getData();
    SharedPreferences prefs = prefs();
    if (!prefs.contains(INSTALL_LINK)) {
      prefs.edit().putString(INSTALL_LINK, link == null ? "" : link.toString()).apply();
    }
    log("init " + configuration + ", link " + link);
    if (pendingInstall != null) {
      XInstallAdapter listener = pendingInstall;
      pendingInstall = null;
      getInstallParam(listener, 0);
    }
  }

  /** Asks for the phone-state permission that ad ids need, then inits and runs callback. */
  public static void initWithPermission(final Activity activity, final XINConfiguration configuration,
                                        final Runnable callback) {
    afterPermission = new Runnable() {
      @Override
      public void run() {
        init(activity, configuration);
        callback.run();
      }
    };
    String permission = Manifest.permission.READ_PHONE_STATE;
    if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
      runAfterPermission();
    } else {
      activity.requestPermissions(new String[] {permission}, PERMISSION_REQUEST);
    }
  }

  /** The ad ids are read only when granted; init goes on either way. */
  public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == PERMISSION_REQUEST) {
      runAfterPermission();
    }
  }

  public static void getWakeUpParam(Activity activity, Intent intent, XWakeUpAdapter listener) {
    Uri link = intent == null ? null : intent.getData();
    log("wake-up link " + link);
    if (link != null) {
      listener.onWakeUp(new XAppData(link, false));
    }
  }

  public static void getWakeUpParamEvenErrorAlsoCallBack(Activity activity, Intent intent,
                                                         XWakeUpAdapter listener) {
    Uri link = intent == null ? null : intent.getData();
    log("wake-up link " + link);
    if (link != null) {
      listener.onWakeUpFinish(new XAppData(link, false), null);
    } else {
      listener.onWakeUpFinish(null, new XAppError("1004", "no wake-up link in the intent"));
    }
  }

  /** Answers at once from the kept install link; before init, once init has run. */
  public static void getInstallParam(XInstallAdapter listener, int timeout) {
    if (context == null) {
      pendingInstall = listener;
      return;
    }
    SharedPreferences prefs = prefs();
    boolean firstFetch = !prefs.getBoolean(FETCHED, false);
    prefs.edit().putBoolean(FETCHED, true).apply();
    String link = prefs.getString(INSTALL_LINK, "");
    listener.onInstall(new XAppData(link.isEmpty() ? null : Uri.parse(link), firstFetch));
  }

  private static void runAfterPermission() {
    Runnable run = afterPermission;
    afterPermission = null;
    if (run != null) {
      run.run();
    }
  }

  private static SharedPreferences prefs() {
    return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
  }

  private static void log(String message) {
    if (debug) {
      Log.d(TAG, message);
    }
  }
}
