// Stand-in for the Tencent CLS network-diagnosis CLSNetDiagnosis (not served by any registry): runs a real TCP ping.
package com.tencentcloudapi.cls.plugin.network_diagnosis;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public final class CLSNetDiagnosis {
  public interface Output {
    void write(String line);
  }

  public interface Callback {
    void onComplete(String result);
  }

  private static final CLSNetDiagnosis INSTANCE = new CLSNetDiagnosis();
  private static final int COUNT = 3;
  private static final int TIMEOUT_MS = 2000;

  private CLSNetDiagnosis() {}

  public static CLSNetDiagnosis getInstance() {
    return INSTANCE;
  }

  public void tcpPing(String host, int port, Output output, Callback callback, Map<String, String> extras) {
    if (host == null || host.isEmpty() || port < 0 || port > 65535) {
      throw new IllegalArgumentException("bad host or port: " + host + ":" + port);
    }
    Thread t = new Thread(() -> run(host, port, output, callback, extras), "cls-tcpping");
    t.setDaemon(true);
    t.start();
  }

  private void run(String host, int port, Output output, Callback callback, Map<String, String> extras) {
    int success = 0;
    long totalNanos = 0;
    for (int seq = 1; seq <= COUNT; seq++) {
      long start = System.nanoTime();
      String line;
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        long nanos = System.nanoTime() - start;
        success++;
        totalNanos += nanos;
        line = "connect to " + host + ":" + port + " seq=" + seq + " time=" + nanos / 1_000_000 + "ms";
      } catch (Exception e) {
        line = "connect to " + host + ":" + port + " seq=" + seq + " failed: " + e;
      }
      if (output != null) output.write(line);
    }
    JSONObject result = new JSONObject();
    try {
      result.put("method", "tcpping").put("host", host).put("port", port)
          .put("count", COUNT).put("success", success)
          .put("avg_ms", success == 0 ? -1 : Math.round(totalNanos / 1e3 / success) / 1e3);
      if (extras != null) {
        for (Map.Entry<String, String> e : extras.entrySet()) {
          result.put(e.getKey(), e.getValue());
        }
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    if (callback != null) callback.onComplete(result.toString());
  }
}
