// Stand-in for the Xinstall SDK's data (the SDK can't be had here): the parameters of a link.
package com.xinstall.model;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class XAppData {
  private final String channelCode;
  private final String timeSpan;
  private final boolean firstFetch;
  private final Map<String, String> extraData = new HashMap<>();

  /** channelCode and timeSpan from the link's query, every other parameter as extra data. */
  public XAppData(Uri link, boolean firstFetch) {
    this.firstFetch = firstFetch;
    if (link != null) {
      for (String name : link.getQueryParameterNames()) {
        extraData.put(name, link.getQueryParameter(name));
      }
    }
    channelCode = extraData.remove("channelCode");
    timeSpan = extraData.remove("timeSpan");
  }

  public String getChannelCode() {
    return channelCode;
  }

  public String getTimeSpan() {
    return timeSpan;
  }

  public boolean isFirstFetch() {
    return firstFetch;
  }

  public Map<String, String> getExtraData() {
    return extraData;
  }

  public boolean isEmpty() {
    return channelCode == null && timeSpan == null && extraData.isEmpty();
  }
}
