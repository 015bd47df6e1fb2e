package com.draledex.unityandroid;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.pelnotec.xinstallunitysdk.XUnityActivity;
import com.pelnotec.xinstallunitysdk.XWakeUpCallback;
import com.pelnotec.xinstallunitysdk.XinstallHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Starts each test with the plug-in (and FileProvider's cache of storage roots, which Robolectric
 * moves each test) as a fresh game process has them, and reads what reaches Unity:
 * the Unity stand-in prints each message to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
  private final ByteArrayOutputStream unityOut = new ByteArrayOutputStream();
  private PrintStream stdout;

  @Before
  public void freshProcess() throws Exception {
    setStatic(MutualInteractive.class, "_unityActivity", null);
    setStatic(XinstallHelper.class, "initialized", false);
    setStatic(XinstallHelper.class, "hasCallInit", false);
    setStatic(XinstallHelper.class, "wakeupIntent", null);
    setStatic(XWakeUpCallback.class, "register", false);
    setStatic(XWakeUpCallback.class, "wakeupDataHolder", null);
    setStatic(XWakeUpCallback.class, "wakeupErrorHolder", null);
    XWakeUpCallback.wakeupType = 0;
    ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
    stdout = System.out;
    System.setOut(new PrintStream(unityOut, true, "UTF-8"));
  }

  @After
  public void restoreStdout() {
    System.setOut(stdout);
  }

  /** Android starts the game's activity, on the link when there is one. */
  protected static ActivityController<XUnityActivity> launch(String link) {
    Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    return Robolectric.buildActivity(XUnityActivity.class, intent).setup();
  }

  /** The last message Unity got at "gameObject.method", or null. */
  protected String unity(String target) {
    String found = null;
    for (String line : unityOut.toString(StandardCharsets.UTF_8).split("\n")) {
      if (line.startsWith("UnitySendMessage " + target + " ")) {
        found = line.substring(("UnitySendMessage " + target + " ").length());
      }
    }
    return found;
  }

  protected boolean unityGotNothing() {
    return !unityOut.toString(StandardCharsets.UTF_8).contains("UnitySendMessage");
  }

  protected static Object getStatic(Class<?> owner, String name) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
