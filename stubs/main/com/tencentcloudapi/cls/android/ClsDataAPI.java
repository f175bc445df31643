// Stand-in for the Tencent CLS Android SDK's ClsDataAPI (not served by any registry): records tracked logs in a local file.
package com.tencentcloudapi.cls.android;

import android.content.Context;
import com.tencentcloudapi.cls.android.exceptions.InvalidDataException;
import com.tencentcloudapi.cls.android.plugin.IPlugin;
import com.tencentcloudapi.cls.android.producer.common.LogItem;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClsDataAPI {
  private static volatile ClsDataAPI instance;

  private final Context context;
  private final ClsConfigOptions options;
  private final List<IPlugin> plugins = new ArrayList<>();

  private ClsDataAPI(Context context, ClsConfigOptions options) {
    this.context = context;
    this.options = options;
  }

  public static synchronized void startWithConfigOptions(Context context, ClsConfigOptions options) {
    if (context == null || options == null) {
      throw new IllegalArgumentException("context and options are required");
    }
    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    CLSLog.setEnabled(options.isLogEnabled());
    instance = new ClsDataAPI(app, options);
    CLSLog.i("ClsDataAPI", "started endpoint=" + options.getEndpoint() + " topicId=" + options.getTopicId());
  }

  public static ClsDataAPI sharedInstance(Context context) {
    ClsDataAPI current = instance;
    if (current == null) {
      throw new IllegalStateException("ClsDataAPI.startWithConfigOptions has not been called");
    }
    return current;
  }

  public void trackLog(LogItem item) throws InvalidDataException {
    if (item == null || item.getContents().isEmpty()) {
      throw new InvalidDataException("log item has no fields");
    }
    try {
      JSONObject contents = new JSONObject();
      for (Map.Entry<String, String> e : item.getContents().entrySet()) {
        contents.put(e.getKey(), e.getValue());
      }
      JSONObject line = new JSONObject().put("time", item.getTime()).put("contents", contents);
      File dir = new File(context.getFilesDir(), "cls");
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new IOException("cannot create " + dir);
      }
      synchronized (ClsDataAPI.class) {
        // Each item only becomes one JSON line appended to files/cls/<topicId>.log, and nothing
        // goes to the endpoint, unlike the CLS SDK, which uploads tracked logs to the service.
        try (FileOutputStream out = new FileOutputStream(new File(dir, options.getTopicId() + ".log"), true)) {
          out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
      }
    } catch (JSONException e) {
      throw new InvalidDataException(e.getMessage());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public synchronized IPlugin addPlugin(IPlugin plugin) {
    if (plugin == null) {
      throw new IllegalArgumentException("plugin is required");
    }
    plugins.add(plugin);
    return plugin;
  }
}
