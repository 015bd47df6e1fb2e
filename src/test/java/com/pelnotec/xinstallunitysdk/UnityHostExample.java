package com.pelnotec.xinstallunitysdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.draledex.unityandroid.MutualInteractive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example (see README): does the hosts' part and no more. Android opens the game on the
 * wake-up link -Dlink, then the Unity script calls the plug-in, ending with unityCall(-Dcall).
 * What Unity receives is printed by the Unity stand-in, the plug-in's log beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

  @Test
  public void run() {
    ShadowLog.stream = System.out;
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")));
    XUnityActivity activity = Robolectric.buildActivity(XUnityActivity.class, link).setup().get();

    XinstallHelper.init(activity);
    XinstallHelper.registerWakeupDetail();
    XinstallHelper.getInstallParam(10, activity);
    new MutualInteractive().unityCall(System.getProperty("call"));
    shadowOf(Looper.getMainLooper()).idle();
  }
}
