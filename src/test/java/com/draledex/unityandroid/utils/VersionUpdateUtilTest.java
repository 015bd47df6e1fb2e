/*
 * Robolectric tests of the update flow started by unityCall Command 2, whose Conent "sdPath|url"
 * opens a DialogUpData. Its buttons cancel, fail when there is no SD card, or download the APK
 * from a local HttpServer into sdPath/Apk and start the package installer. The download goes on
 * while the test thread sleeps. Its progress arrives as main-looper messages, which the tests run
 * by hand to record what the dialog and notification 0 show at each step. Answers to Unity come
 * back on Global.callUnity with Command 2 and the request's HandleID 7.
 */
package com.draledex.unityandroid.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.draledex.unityandroid.MutualInteractive;
import com.draledex.unityandroid.PluginTestBase;
import com.draledex.unityandroid.R;
import com.pelnotec.xinstallunitysdk.XUnityActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** unityCall Command 2: the update dialog, the APK download and the installer. */
public class VersionUpdateUtilTest extends PluginTestBase {
  /**
   * Robolectric's external storage path, passed as sdPath so the APK lands where the test can read
   * it back.
   */
  private final String sd = Environment.getExternalStorageDirectory().getPath();
  private HttpServer server;
  private XUnityActivity activity;
  /** Each progress step that ran: "dialog=notification". */
  private final List<String> progress = new ArrayList<>();

  @After
  public void stopServer() {
    // Tests that never call serve leave the server null.
    if (server != null) {
      server.stop(0);
    }
  }

  /**
   * The test's own server on this machine: the APK's bytes, half of them at first and the rest
   * after 1.5 s so that a progress step falls between. Under /chunked/ it sends no length, and
   * under /broken/ it breaks off after the first half.
   */
  private String serve(final byte[] body, String path) throws Exception {
    // Port 0 lets the system pick a free port, which the returned URL carries.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String at = exchange.getRequestURI().getPath();
      // A length of 0 makes HttpServer use chunked encoding, so only paths starting with /draledex
      // announce the size; /chunked/ and /broken/ send none.
      exchange.sendResponseHeaders(200, at.startsWith("/draledex") ? body.length : 0);
      OutputStream out = exchange.getResponseBody();
      // With 50000 bytes the first write is 25000, so the client can report 50% during the 1.5 s
      // pause.
      out.write(body, 0, body.length / 2);
      out.flush();
      try {
        Thread.sleep(1500);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      if (at.startsWith("/broken")) {
        // The exception ends the exchange before the second half is sent, so the download fails
        // part-way.
        throw new IOException("broken off");
      }
      // The second half is the remainder, so odd lengths lose no byte: 5001 gives 2500 then 2501.
      out.write(body, body.length / 2, body.length - body.length / 2);
      out.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Unity asks for the update; the dialog that shows. */
  private DialogUpData askUpdate(String sdPath, String url) {
    // The activity is launched once per test, so a second askUpdate reuses it.
    if (activity == null) {
      activity = launch(null).get();
    }
    // Conent holds the SD path and the URL split by '|'. HandleID 7 is what unityUpdateAnswer
    // expects back.
    new MutualInteractive().unityCall(
        "{\"Command\":2,\"SubCommand\":0,\"Conent\":\"" + sdPath + "|" + url + "\",\"HandleID\":7}");
    DialogUpData dialog = (DialogUpData) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The request carries no version text, yet this line must appear.
    assertEquals("测试更新信息", ((TextView) dialog.findViewById(R.id.version_text)).getText().toString());
    return dialog;
  }

  /** Runs the posted progress one message at a time, noting it, until the installer starts. */
  private Intent awaitInstaller(DialogUpData dialog) throws Exception {
    // Robolectric runs the main looper only when told, so queued progress messages are run here
    // one at a time.
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // Up to 1000 rounds, with each idle round sleeping 10 ms, so the download gets at least about
    // 10 s before null is returned.
    for (int i = 0; i < 1000; i++) {
      if (main.isIdle()) {
        Thread.sleep(10);
      } else {
        main.runOneTask();
        // After each message, the dialog label and notification 0's text are read as a pair;
        // "50%=50%" means both showed the same step. Rounds where either is still missing are
        // skipped.
        String shown = ((TextView) dialog.findViewById(R.id.progress)).getText().toString();
        Notification notification = shadowOf(manager).getNotification(0);
        if (!shown.isEmpty() && notification != null) {
          progress.add(shown + "=" + notification.extras.getString(Notification.EXTRA_TEXT));
        }
      }
      // Checked every round, so the loop ends as soon as the installer intent is started.
      Intent started = shadowOf(activity).getNextStartedActivity();
      if (started != null) {
        return started;
      }
    }
    return null;
  }

  private JSONObject unityUpdateAnswer() throws Exception {
    // Parses the last message to Global.callUnity, which must answer Command 2 with the request's
    // HandleID 7.
    JSONObject answer = new JSONObject(unity("Global.callUnity"));
    assertEquals(2, answer.getInt("Command"));
    assertEquals(7, answer.getLong("HandleID"));
    return answer;
  }

  @Test
  public void updateDownloadsTheApkWithProgressAndStartsTheInstaller() throws Exception {
    // Each byte holds its index mod 256, so a shifted or reordered copy fails the byte comparison.
    byte[] apk = new byte[50000];
    for (int i = 0; i < apk.length; i++) {
      apk[i] = (byte) i;
    }
    DialogUpData dialog = askUpdate(sd, serve(apk, "/draledex.apk"));
    dialog.findViewById(R.id.updata).performClick();

    Intent installer = awaitInstaller(dialog);
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals("content", installer.getData().getScheme());
    // The installer must get a content URI from the app's FileProvider, not a file URI.
    assertEquals("com.draledex.unityandroid.provider", installer.getData().getAuthority());
    assertArrayEquals(apk, Files.readAllBytes(new File(sd, "Apk/draledex.apk").toPath()));
    // 25000 of the 50000 bytes arrive before the pause, so one step must read 50% in both places.
    assertTrue(progress.toString(), progress.contains("50%=50%"));
    assertFalse(dialog.isShowing());
  }

  @Test
  public void cancelClosesTheDialogAndTellsUnity() throws Exception {
    // Cancel downloads nothing, so this URL need not be served.
    DialogUpData dialog = askUpdate(sd, "http://localhost/draledex.apk");
    dialog.findViewById(R.id.cancle).performClick();
    assertFalse(dialog.isShowing());
    assertEquals("取消下载", unityUpdateAnswer().getString("Conent"));
  }

  @Test
  public void noSdCardTellsTheUserAndUnity() throws Exception {
    // The sdPath "-1" takes the no-SD-card branch: a toast, the dialog closed and the same text
    // sent to Unity.
    DialogUpData dialog = askUpdate("-1", "http://localhost/draledex.apk");
    dialog.findViewById(R.id.updata).performClick();
    assertEquals("未识别到SD卡，下载失败！", ShadowToast.getTextOfLatestToast());
    assertFalse(dialog.isShowing());
    assertEquals("未识别到SD卡，下载失败！", unityUpdateAnswer().getString("Conent"));
  }

  @Test
  public void updateWithoutContentLengthStillStartsTheInstaller() throws Exception {
    // Served under /chunked/ with no Content-Length; the download must still complete and match
    // byte for byte.
    byte[] apk = new byte[5000];
    DialogUpData dialog = askUpdate(sd, serve(apk, "/chunked/draledex.apk"));
    dialog.findViewById(R.id.updata).performClick();
    assertNotNull(awaitInstaller(dialog));
    assertArrayEquals(apk, Files.readAllBytes(new File(sd, "Apk/draledex.apk").toPath()));
  }

  @Test
  public void brokenDownloadClosesTheDialogStopsItsProgressAndTellsUnity() throws Exception {
    DialogUpData dialog = askUpdate(sd, serve(new byte[5000], "/broken/draledex.apk"));
    dialog.findViewById(R.id.updata).performClick();
    // Waits up to about 5 s for the failure answer without running the main looper, so the answer
    // must reach Unity without it.
    for (int i = 0; i < 500 && unity("Global.callUnity") == null; i++) {
      Thread.sleep(10);
    }
    assertEquals("APK文件下载异常！", unityUpdateAnswer().getString("Conent"));
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Runs what the failure posted, which must close the dialog.
    main.idle();
    assertFalse(dialog.isShowing());
    // After 1.2 s the main looper must still have nothing queued, so no progress is posted once
    // the download has failed.
    Thread.sleep(1200);
    assertTrue("progress goes on after the download broke off", main.isIdle());
  }

  @Test
  public void stopDropsPendingProgressAndTheNotificationAndANewUpdateStillCompletes() throws Exception {
    String url = serve(new byte[3000], "/draledex.apk");
    askUpdate(sd, url).findViewById(R.id.updata).performClick();
    // The util's static Handler, read by reflection. The wait ends once it holds a message with
    // what 2001, so stop() is called while that message is pending.
    Handler handler = (Handler) getStatic(VersionUpdateUtil.class, "handler");
    for (int i = 0; i < 500 && !handler.hasMessages(2001); i++) {
      Thread.sleep(10);
    }
    // stop must drop that pending message and notification 0, so neither the installer nor the
    // notification appears after idling.
    VersionUpdateUtil.stop();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0));

    // A second request for the same URL must still download to the end after stop.
    DialogUpData again = askUpdate(sd, url);
    again.findViewById(R.id.updata).performClick();
    assertNotNull(awaitInstaller(again));
  }
}
