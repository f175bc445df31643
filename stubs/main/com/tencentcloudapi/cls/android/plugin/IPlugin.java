// Stand-in for the Tencent CLS Android SDK's IPlugin (not served by any registry): a plugin started with a context.
package com.tencentcloudapi.cls.android.plugin;

import android.content.Context;

public interface IPlugin {
  void startPlugin(Context context);
}
