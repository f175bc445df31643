// Stand-in for the Tencent CLS network-diagnosis plugin class (not served by any registry): attachable plugin that logs its start.
package com.tencentcloudapi.cls.plugin.network_diagnosis;

import android.content.Context;
import com.tencentcloudapi.cls.android.CLSLog;
import com.tencentcloudapi.cls.android.plugin.IPlugin;

public class CLSNetDiagnosisPlugin implements IPlugin {
  @Override
  public void startPlugin(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("context is required");
    }
    CLSLog.d("CLSNetDiagnosisPlugin", "started");
  }
}
