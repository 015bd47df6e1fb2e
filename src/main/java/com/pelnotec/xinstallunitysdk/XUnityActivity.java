/*
 * Unity host activity that passes each launch intent to XinstallHelper: the one that created it
 * and any later one delivered while it runs. It also forwards permission results to XInstall after
 * Unity has handled them.
 */
package com.pelnotec.xinstallunitysdk;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.xinstall.XInstall;

/**
 * 集成Activity，用于获取Intent数据
 */
public class XUnityActivity extends UnityPlayerActivity {

  /**
   * 冷启动拉起 获取携带数据
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // If initialization has not finished, the helper stores this intent and replays it later.
    XinstallHelper.getWakeUpParam(getIntent(), this);
  }

  /**
   * 热启动拉起 获取携带数据
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    XinstallHelper.getWakeUpParam(intent, this);
  }

  /**
   * 透传onRequestPermissionsResult方法
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    XInstall.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
