/*
 * Robolectric tests of XinstallHelper, which passes the Xinstall SDK's wake-up and install data to
 * Unity's XinstallBehaviour callbacks as JSON. Each test launches the game with or without LINK
 * and calls the helper's init, register and install-parameter methods in some order. Together they
 * pin down the ordering rules. Calls before init send nothing and only log. A link kept from a
 * cold start goes out on registration. An init with ads enabled waits for the permission answer.
 */
package com.pelnotec.xinstallunitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.draledex.unityandroid.PluginTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

public class XinstallHelperTest extends PluginTestBase {
  /**
   * channelCode and timeSpan are read from the query. uo is URL-encoded JSON ({"room":12}) and co
   * is plain text, and both end up as strings under data.
   */
  private static final String LINK =
      "draledex://wakeup?channelCode=c7&timeSpan=30&uo=%7B%22room%22%3A12%7D&co=raw";
  private static final String WAKEUP = "XinstallBehaviour._wakeupCallback";
  private static final String DETAIL = "XinstallBehaviour._wakeupDetailCallback";
  private static final String INSTALL = "XinstallBehaviour._installCallback";

  /**
   * The shape of the JSON built from LINK: channelCode and timeSpan at the top level, the other
   * query parameters under data.
   */
  private static void assertLinkData(JSONObject json) throws Exception {
    assertEquals("c7", json.getString("channelCode"));
    assertEquals("30", json.getString("timeSpan"));
    assertEquals("{\"room\":12}", json.getJSONObject("data").getString("uo"));
    assertEquals("raw", json.getJSONObject("data").getString("co"));
  }

  @Test
  public void setLogTurnsTheSdkLogOnAndOff() {
    XUnityActivity activity = launch(null).get();
    // Logs under the tag XInstall come from the SDK, and init writes one only while logging is on.
    XinstallHelper.setLog(false);
    XinstallHelper.init(activity);
    assertTrue(ShadowLog.getLogsForTag("XInstall").isEmpty());
    XinstallHelper.setLog(true);
    XinstallHelper.init(activity);
    assertFalse(ShadowLog.getLogsForTag("XInstall").isEmpty());
  }

  @Test
  public void coldStartLinkIsKeptUntilInitAndRegisterWakeup() throws Exception {
    XUnityActivity activity = launch(LINK).get();
    XinstallHelper.init(activity);
    // init alone must not send; the cold-start link waits for registerWakeup.
    assertNull(unity(WAKEUP));
    XinstallHelper.registerWakeup();
    JSONObject json = new JSONObject(unity(WAKEUP));
    assertLinkData(json);
    // Wake-up answers carry no isFirstFetch, unlike install answers.
    assertFalse(json.has("isFirstFetch"));
  }

  @Test
  public void initThenRegisterWakeupFromUnitysThreadGetsTheLink() throws Exception {
    final XUnityActivity activity = launch(LINK).get();
    // Called off the main thread as Unity would be; idling the main looper afterwards runs
    // whatever the helper posted there.
    Thread unityThread = new Thread(() -> {
      XinstallHelper.init(activity);
      XinstallHelper.registerWakeup();
    });
    unityThread.start();
    unityThread.join();
    shadowOf(Looper.getMainLooper()).idle();
    assertLinkData(new JSONObject(unity(WAKEUP)));
  }

  @Test
  public void registerWakeupDetailSendsTheErrorOfALaunchWithoutLink() throws Exception {
    XinstallHelper.init(launch(null).get());
    XinstallHelper.registerWakeupDetail();
    JSONObject json = new JSONObject(unity(DETAIL));
    // A launch without a link still gets an answer, with empty wakeUpData and a filled-in error.
    assertEquals(0, json.getJSONObject("wakeUpData").length());
    assertFalse(json.getJSONObject("error").getString("errorType").isEmpty());
    assertFalse(json.getJSONObject("error").getString("errorMsg").isEmpty());
  }

  @Test
  public void warmStartAfterInitDeliversAtOnce() throws Exception {
    ActivityController<XUnityActivity> game = launch(null);
    XinstallHelper.init(game.get());
    XinstallHelper.registerWakeup();
    // Registered before any link exists, so nothing goes out yet.
    assertNull(unity(WAKEUP));
    // A new intent to the running activity is a warm start, and its link must reach Unity at once
    // with no further register call.
    game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
    assertLinkData(new JSONObject(unity(WAKEUP)));
  }

  @Test
  public void initWithAdsStartsOnlyAfterThePermissionResult() throws Exception {
    XUnityActivity activity = launch(LINK).get();
    XinstallHelper.initWithAd(true, "oaid-1", null, activity);
    XinstallHelper.registerWakeup();
    // The SDK is not started before the permission answer, so the link is held back.
    assertNull(unity(WAKEUP));
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

    // Even a denied permission must let init go on and deliver the link.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    assertLinkData(new JSONObject(unity(WAKEUP)));
  }

  @Test
  public void initWithoutAdsStartsAtOnce() throws Exception {
    XUnityActivity activity = launch(LINK).get();
    XinstallHelper.initWithAd(false, null, null, activity);
    XinstallHelper.registerWakeup();
    assertLinkData(new JSONObject(unity(WAKEUP)));
    // Without ads, no permission is asked for.
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void installParamsComeFromTheFirstLinkAndAreFirstFetchedOnce() throws Exception {
    XUnityActivity activity = launch(LINK).get();
    XinstallHelper.init(activity);
    XinstallHelper.getInstallParam(10, activity);
    JSONObject first = new JSONObject(unity(INSTALL));
    assertLinkData(first);
    // isFirstFetch is true only on the first call; the second call answers false.
    assertTrue(first.getBoolean("isFirstFetch"));

    XinstallHelper.getInstallParam(10, activity);
    assertFalse(new JSONObject(unity(INSTALL)).getBoolean("isFirstFetch"));
  }

  @Test
  public void callsBeforeInitOnlyLog() {
    XUnityActivity activity = launch(LINK).get();
    XinstallHelper.registerWakeup();
    XinstallHelper.registerWakeupDetail();
    XinstallHelper.getInstallParam(10, activity);
    assertTrue(unityGotNothing());
    // Each of the three early calls writes one log line under XinstallHelper.
    assertEquals(3, ShadowLog.getLogsForTag("XinstallHelper").size());
  }
}
