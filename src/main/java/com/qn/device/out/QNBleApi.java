/*
 * Acts as the single SDK entry point and holds process-wide scale state: the connected scale,
 * kitchen scale and ruler, the current users, the app id and the allowed package list. Config data
 * is read from a local file or, when the last fetch is at least 30 minutes old, from a server,
 * then unpacked, parsed and stored, and its package list feeds the app id and package check in
 * finishInit. That check sets the static checkStatus and packageVerified flags that later calls
 * report. Receivers are registered on the local broadcast bus to route device events, and the OTA
 * listener forwards progress only for the held device. Disconnecting stops the service that
 * matches the device kind, then clears the held device after 200 ms and reports.
 */
package com.qn.device.out;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.heightscale.ble.HeightScaleBleService;
import com.qingniu.qnble.scanner.ScanConfig;
import com.qingniu.qnble.scanner.ScanConfigManager;
import com.qingniu.scale.decoder.AdvertiseStatusCallback;
import com.qingniu.scale.decoder.utils.UnitTransform;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.ble.ScaleFoodietManager;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.measure.broadcast.QNAdvertiseManager;
import com.qingniu.scale.measure.broadcast.ScaleBroadcastService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.ota.jieli.JieLiOtaStep;
import com.qingniu.scale.ota.jieli.OtaEventUtil;
import com.qingniu.scale.ota.jieli.OtaListener;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.tape.ble.TapeBleService;
import com.qn.device.bean.FileData;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import receiver.BleEventReceiver;
import receiver.BleStateReceiver;
import receiver.DeviceEventReceiver;
import receiver.RulerListenerManager;
import support.FileDataParser;
import support.FileStore;
import support.PrefsHelper;
import support.SdkConfig;
import support.SdkLog;
import support.ServerClient;

@SuppressWarnings({"unused", "FieldCanBeLocal", "FieldMayBeFinal"})
public class QNBleApi implements QNUnit {

  public static final String SCAN_ID = "qn-sdk-scan";//关联扫描器的id
  private final Context context;
  private final ContextHandler handler;//用于处理runnable
  private final PrefsHelper helper;
  //包名列表
  private final List<String> packageNames = new ArrayList<>();
  //绑定联网模块信息
  private WSPWiFIInfo wifiInfo;
  //记录当前要连接的设备的对应用户信息（自定义）
  private QNUser user;
  //记录当前要连接的设备的对应用户信息(协议)
  private BleUser bleUser;
  //应用的appId
  private String appId;
  private RulerListenerManager rulerListenerManager;
  private DeviceEventReceiver deviceEventReceiver;
  //记录当前连接的设备
  private QNBleDevice bleDevice;
  //记录当前连接的设备(厨房秤)
  private QNBleKitchenDevice kitchenDevice;
  //记录当前连接的设备(卷尺)
  private QNBleRulerDevice rulerDevice;
  //监听蓝牙扫描到设备的信息发送的广播
  private QNBleDeviceDiscoveryListener deviceDiscoveryListener;
  private QNResultCallback resultCallback;
  private DataEventReceiver dataEventReceiver;
  private UserEventReceiver userReceiver;
  private BleEventReceiver bleDeviceReceiver;
  private BleStateReceiver bleStateReceiver;
  private KitchenEventReceiver kitchenEventReceiver;
  private OtaEventReceiver otaEventReceiver;
  //记录最近一次连接的秤
  private BleScale lastScale;
  // Forwards OTA events to the listener held by otaEventReceiver, but only when the event's scale
  // MAC equals the held bleDevice MAC, so events from any other scale are dropped; a missing
  // receiver or listener also drops the event.
  private final OtaListener otaListener = new OtaListener() {

    @Override
    public void onOtaProgress(BleScale bleScale, int progress, JieLiOtaStep step) {
      if (bleDevice != null && bleScale != null && bleDevice.getMac().equals(bleScale.getMac())) {
        if (otaEventReceiver != null && otaEventReceiver.getOtaListener() != null) {
          // The step is reduced to a number: FIRST is reported as 1, and every other step is
          // reported as 2.
          otaEventReceiver.getOtaListener().onOTAProgress(bleDevice, progress, step == JieLiOtaStep.FIRST ? 1 : 2);
        }
      }
    }

    @Override
    public void onOtaStart(BleScale bleScale) {
      if (bleDevice != null && bleScale != null && bleDevice.getMac().equals(bleScale.getMac())) {
        if (otaEventReceiver != null && otaEventReceiver.getOtaListener() != null) {
          otaEventReceiver.getOtaListener().onOTAStart(bleDevice);
        }
      }
    }

    @Override
    public void onOtaFail(BleScale bleScale, int code) {
      // A failure can arrive without a scale; the MAC then comes from lastScale, and it stays
      // empty if that is also null. The event is forwarded only if the held device's MAC equals
      // the chosen value.
      String mac = "";
      if (bleScale == null) {
        if (lastScale != null) {
          bleScale = lastScale;
          mac = bleScale.getMac();
        }
      } else {
        mac = bleScale.getMac();
      }
      if (bleDevice != null && bleDevice.getMac().equals(mac)) {
        if (otaEventReceiver != null && otaEventReceiver.getOtaListener() != null) {
          otaEventReceiver.getOtaListener().onOTAFailed(bleDevice, code);
        }
      }
    }

    @Override
    public void onOtaEnd(BleScale bleScale) {
      if (bleDevice != null && bleScale != null && bleDevice.getMac().equals(bleScale.getMac())) {
        if (otaEventReceiver != null && otaEventReceiver.getOtaListener() != null) {
          otaEventReceiver.getOtaListener().onOTACompleted(bleDevice);
        }
      }
    }

    @Override
    public void onOtaUpgrading(BleScale bleScale) {
      // Unlike the other callbacks, upgrading is forwarded without a MAC comparison, and bleDevice
      // is passed even when it is null.
      if (otaEventReceiver != null && otaEventReceiver.getOtaListener() != null) {
        otaEventReceiver.getOtaListener().onOTAUpgrading(bleDevice);
      }
    }
  };
  private String fileDataPath = "";
  private String pendingDataPath = "";
  private final List<String> historyMacs = new ArrayList<>();
  // Shared result of the last operation: verifyPackageName, updateFromServer, initSdkFromFile and
  // disconnectDevice2 overwrite it, and callbacks read its code and message straight after setting
  // it.
  static CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
  // Becomes true only in finishInit, when checkStatus is OK; verifyPackageName resets it to false
  // at the start of each check.
  static boolean packageVerified = false;//包校验结果

  // Only the application context is kept, so the long-lived singleton does not hold an Activity. A
  // default QNConfig is installed in the config manager each time an instance is built.
  private QNBleApi(Context context) {
    this.context = context.getApplicationContext();
    handler = new ContextHandler(context.getApplicationContext());
    helper = PrefsHelper.getInstance(context.getApplicationContext());
    QNConfigManager.getInstance().setQNConfig(new QNConfig());
  }

  /**
   * 暴露的获取实例的方法
   *
   * @param context 上下文
   * @return QNBleApi的实例
   */
  public static QNBleApi getInstance(Context context) {
    // The first call builds the instance; the context passed on any later call is ignored.
    InstanceHolder.createInstance(context.getApplicationContext());
    return InstanceHolder.instance;
  }

  /**
   * 注册receiver来处理数据
   */
  private void registerDataReceiver() {
    //连接称过程中的一部分数据都在这里处理
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
    intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
    intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
    intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_STORE_DATA");
    intentFilter.addAction("com.qingniu.scale.constant.BROADCAST_GET_BATTERY_DATA");
    intentFilter.addAction("com.qingniu.heightscale.ACTION_MEASURE_HEIGHT_FAIL");

    LocalBroadcastManager.getInstance(context).registerReceiver(dataEventReceiver, intentFilter);
  }

  private void finishInit(QNResultCallback callback) {
    // The caller must set appId first. Both outcomes report the same checkStatus through the
    // optional callback; only the success path installs a default scan config and sets
    // packageVerified.
    verifyPackageName(appId);
    if (checkStatus.equals(CheckStatus.OK)) {
      ScanConfigManager.getInstance().setConfig(ScanConfig.builder().build());
      packageVerified = true;
      if (callback != null) {
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
      }
      SdkLog.i("QNBleApi-qnsdkX-2.26.3", "包名校验成功");
      return;
    }
    packageVerified = false;
    if (callback != null) {
      callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }
    SdkLog.e("QNBleApi-qnsdkX-2.26.3", "包名校验失败：" + checkStatus.getMsg());
  }

  /**
   * 从本地加载配置文件
   *
   * @param url 配置文件地址
   */
  private void loadFileData(String url) {
    if (FileStore.isFileAvailable(context, url)) {
      String fileData = FileStore.readFile(context, url);
      // The regex "\\n" removes newline characters, and trim drops the edge whitespace, before the
      // packed text is unpacked.
      fileData = fileData.replaceAll("\\n", "");
      fileData = fileData.trim();
      if (fileData != null && !fileData.isEmpty()) {
        decodeRemoteFileData(fileData);
      }
    }
  }

  /**
   * 初始化sdk 过程中从文件读取配置文件信息
   *
   * @param dataFilePath 首次文件数据的地址
   */
  private void initSdkFromFile(String dataFilePath, boolean isLocal, QNResultCallback callback) {
    if (FileStore.isFileAvailable(context, dataFilePath)) {
      //读取文件
      String fileData = FileStore.readFile(context, dataFilePath);
      fileData = fileData.replaceAll("\\n", "");
      fileData = fileData.trim();
      SdkLog.e("QNBleApi-qnsdkX-2.26.3", "initSdk--初始化文件读取数据:" + fileData + "；isLocal：" + isLocal);
      if (fileData == null) {
        SdkLog.e("QNBleApi-qnsdkX-2.26.3", "initSdk--初始化文件地址错误");
      } else if (fileData.isEmpty()) {
        SdkLog.e("QNBleApi-qnsdkX-2.26.3", "initSdk--初始化文件读取数据异常,数据为空");
      } else {
        decodeFileData(fileData, isLocal, callback);
        return;
      }
    } else {
      SdkLog.e("QNBleApi-qnsdkX-2.26.3", "initSdk--初始化文件地址错误,firstDataFilePath:" + dataFilePath);
    }
    checkStatus = CheckStatus.ERROR_FIRST_DATA_FILE_URI;
    callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
  }

  // Collects user register, delete and visit results (regular and VA variants), WSP results,
  // config and fat-measure results, supported functions, OTA state, battery and barcode events
  // into one filter for userReceiver.
  private void registerUserReceiver() {
    //监听用户操作设备的结果
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
    //获取SN广播
    filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_SN");
    //用户协议接收广播
    filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
    filter.addAction("com.qingniu.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
    filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
    filter.addAction("com.qingniu.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
    filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
    filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
    filter.addAction("com.qingniu.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
    //完善信息接收广播
    filter.addAction("com.qingniu.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
    filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
    filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_BOW_SN");
    filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_WSP_RESET_RESULT");
    //重置体重广播
    filter.addAction("com.qingniu.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT");
    //更改用户配置广播
    filter.addAction("com.qingniu.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT");
    //开关测脂肪广播
    filter.addAction("com.qingniu.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT");
    //接收支持的功能广播
    filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION");
    //接收V/A类型的协议号
    filter.addAction("com.qingniu.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION");
    //添加接收ota状态的广播
    filter.addAction("com.qingniu.scale.constant.EVENT_SCALE_NOW_IN_OTA");
    //添加接收秤电量的新广播
    filter.addAction("com.qingniu.scale.constant.EVENT_SCALE_BATTERY_NEW");
    //添加身高仪相关广播
    filter.addAction("com.qingniu.heightscale.ACTION_GET_BARCODE");
    filter.addAction("com.qingniu.heightscale.ACTION_BARCODE_FAIL");
    filter.addAction("com.qingniu.heightscale.ACTION_BARCODE_GUN_STATE");
    LocalBroadcastManager.getInstance(context).registerReceiver(userReceiver, filter);
  }

  //校验包名
  private void verifyPackageName(String appId) {
    // The app id must equal SdkConfig.appId exactly, and null fails. A non-empty package list must
    // then contain the running package, while an empty list accepts any package. Example: with the
    // list ["a.b", "c.d"], package "c.d" gives OK and "e.f" gives ERROR_PACKAGE_NAME.
    packageVerified = false;
    String sdkAppId = SdkConfig.appId;
    if (appId == null || !appId.equals(sdkAppId)) {
      checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
      return;
    }

    if (!packageNames.isEmpty()) {
      String packageName = context.getPackageName();
      for (String pkg : packageNames) {
        if (pkg.equals(packageName)) {
          checkStatus = CheckStatus.OK;
          return;
        }
      }
      checkStatus = CheckStatus.ERROR_PACKAGE_NAME;
      return;
    }
    checkStatus = CheckStatus.OK;
  }

  private void stopAdvertising() {
    // Both callbacks are empty, so the outcome of the stop is not reported anywhere.
    QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
      @Override
      public void onStartSuccess() {
      }

      @Override
      public void onStartFailure() {
      }
    }).stop(context);
  }

  /**
   * 从服务器更新配置文件
   */
  private void updateFromServer(String url) {
    // The last successful fetch time is stored in preferences under the url itself, and 0 means it
    // has never been fetched.
    long lastTimeMillis = helper.getLong(url, 0L);
    long currentTimeMillis = System.currentTimeMillis();

    // The window is 30*60*1000 = 1,800,000 ms. Example: a fetch 10 minutes ago gives 600,000 <
    // 1,800,000, so only the stored file is loaded.
    if (currentTimeMillis - lastTimeMillis < 30 * 60 * 1000) {
      SdkLog.e("QNBleApi-qnsdkX-2.26.3", "距离上次更新不足 30min");
      loadFileData(FileStore.getLocalFilePath(context));
    } else {
      try {
        String dataNet = ServerClient.request(url);
        // The response is unpacked here only to read its code. The packed text is what gets
        // written to disk, because loadFileData unpacks it again through decodeRemoteFileData.
        String fileNet = YLPacker.unpack(dataNet);
        SdkLog.d("QNBleApi-qnsdkX-2.26.3", "请求结果:", fileNet);
        JSONObject jsonObject = new JSONObject(fileNet);
        String code = jsonObject.getString("code");
        // "50000" marks the app id invalid, and "20001" only logs. Both return before the
        // timestamp is saved and without loading the local file, so the next call goes to the
        // network again.
        if (code.equalsIgnoreCase("50000")) {
          checkStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
          return;
        }
        if (code.equalsIgnoreCase("20001")) {
          SdkLog.e("QNBleApi-qnsdkX-2.26.3", "请求服务器数据时，服务器提示频繁");
          return;
        }
        // The timestamp is saved before the write, so a failed write still blocks network fetches
        // for the next 30 minutes.
        helper.putLong(url, System.currentTimeMillis());
        if (!FileStore.writeLocalFile(context, dataNet)) {
          SdkLog.e("QNBleApi-qnsdkX-2.26.3", "写文件到本地时出错");
          throw new Exception("写文件到本地时出错");
        }
        loadFileData(FileStore.getLocalFilePath(context));
      } catch (Exception e) {
        loadFileData(FileStore.getLocalFilePath(context));
      }
    }
  }

  // Each call builds new receivers. BLE events come over the local bus, while adapter state
  // changes are system broadcasts and need context.registerReceiver.
  private void registerBleReceivers() {
    bleDeviceReceiver = new BleEventReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
    intentFilter.addAction("com.qingniu.ble.BROADCAST_ERROR");
    intentFilter.addAction("com.qingniu.ble.BROADCAST_SERVICES_DISCOVERED");
    intentFilter.addAction("com.qingniu.ble.BROADCAST_ON_START_INTERACTING");
    intentFilter.addAction("com.qingniu.ble.DEVICE_READY");
    intentFilter.addAction("com.qingniu.ble.BROADCAST_CONNECT_OUTTIME");
    LocalBroadcastManager.getInstance(context).registerReceiver(bleDeviceReceiver, intentFilter);
    //注册蓝牙状态监听广播
    bleStateReceiver = new BleStateReceiver();
    IntentFilter stateFilter = new IntentFilter();
    stateFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    context.registerReceiver(bleStateReceiver, stateFilter);
  }

  // The address and code arguments are fixed; only the unit comes from the config, converted by
  // UnitTransform.bleToBroadcast. Both callbacks ignore the start result.
  private void startBroadcastAdvertising(QNConfig config) {
    //发送广播
    SdkLog.i("QNBleApi-qnsdkX-2.26.3", "发送增强广播");
    QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
      @Override
      public void onStartSuccess() {
      }

      @Override
      public void onStartFailure() {
      }
    }).advertise(context, "00:00:00:00:00:00", "0000",
        UnitTransform.bleToBroadcast(config.getUnit()));
  }

  /**
   * 配置文件数据用 YLPacker.unpack 解开之后再解析
   *
   * @param fileData 配置文件，数据未解开
   */
  private void decodeRemoteFileData(String fileData) {
    // Parse failures are logged and dropped. A file is also rejected when its app id differs,
    // ignoring case, or when its non-empty package string does not contain the running package
    // name; that is a substring test on the raw comma string, and the exact per-entry test happens
    // later in verifyPackageName.
    SdkLog.d("QNBleApi-qnsdkX-2.26.3", "decodeFileDataNet");
    String data = YLPacker.unpack(fileData);
    FileData data1 = FileDataParser.parse(data);
    if (data1 == null) {
      SdkLog.e("QNBleApi-qnsdkX-2.26.3", "decodeFileData--解析出来的数据异常：" + data);
      return;
    }
    SdkLog.d("QNBleApi-qnsdkX-2.26.3", "decodeFileData--fileData：" + data1);
    if (!appId.equalsIgnoreCase(data1.getAppId())
        || (!TextUtils.isEmpty(data1.getPackageNameArray()) && !data1.getPackageNameArray()
        .contains(context.getPackageName()))) {
      return;
    }
    SdkConfig.saveFileData(data1);
    // The list is cleared first so entries from an older file do not survive. An empty package
    // string leaves it empty, which verifyPackageName treats as accepting any package.
    packageNames.clear();
    if (!TextUtils.isEmpty(data1.getPackageNameArray())) {
      packageNames.addAll(Arrays.asList(data1.getPackageNameArray().split(",")));
    }
    // Passing null means the result of this check is seen only through checkStatus,
    // packageVerified and the log.
    finishInit(null);
  }

  //断开秤的连接
  private void disconnectDevice2(String mac, final QNResultCallback callback) {
    if (kitchenDevice != null && mac.equals(kitchenDevice.getMac())) {
      SdkLog.i("QNBleApi-qnsdkX-2.26.3", "disconnectDevice--断开蓝牙厨房秤的连接");
      ScaleFoodietManager.getInstance(context).stopConnect();
      handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          kitchenDevice = null;
          checkStatus = CheckStatus.OK;
          callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
      }, 200L);
    } else if (rulerDevice != null && mac.equals(rulerDevice.getMac())) {
      SdkLog.i("QNBleApi-qnsdkX-2.26.3", "disconnectDevice--断开围度尺的连接");
      TapeBleService.stop(context);
      handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          rulerDevice = null;
          checkStatus = CheckStatus.OK;
          callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
      }, 200L);
    } else {
      // With no held device there is nothing to stop, so OK is reported at once.
      if (bleDevice == null) {
        SdkLog.e("QNBleApi-qnsdkX-2.26.3", "disconnectDevice--还没有设置连接设备就调用断开连接");
        checkStatus = CheckStatus.OK;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return;
      }
      // A MAC that matches none of the held devices stops nothing and reports
      // ERROR_ILLEGAL_ARGUMENT without delay.
      if (!mac.equals(bleDevice.getMac())) {
        checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        SdkLog.e("QNBleApi-qnsdkX-2.26.3", "disconnectDevice--设置断开的设备不是当前连接的设备");
        return;
      }
      if (bleDevice.getDeviceType() == 120 && !bleDevice.getOneToOne()) {
        //一对多的情况下断开连接停止服务
        ScaleBroadcastService.stop(context);
      } else if (bleDevice.getDeviceType() == 140) {
        //VA的设备
        if (bleDevice.isVaScale()) {
          // A running OTA is failed first, so OTA listeners get their failure before the VA
          // connection is stopped.
          if (OtaEventUtil.isInOta) {
            OtaEventUtil.onOtaFail(null);
          }
          ScaleVAManagerService.getInstance(context).stopConnect();
          //wsp
        } else if (bleDevice.isOldWspScale()) {
          ScaleWspBleService.stop(context);
        } else if (bleDevice.isNewWspScale()) {
          ScaleNewWspService.stop(context);
        }
      } else if (bleDevice.getDeviceType() == 160) {
        //身高仪设备
        HeightScaleBleService.stop(context);
      } else {
        //其他都不是特殊的设备,停止ScaleBleServer的连接
        ScaleBleService.stop(context);
        // Other device types cannot be told apart here, so the plain BLE service, the broadcast
        // service and the foodie manager are all stopped.
        ScaleBroadcastService.stop(context);
        ScaleFoodietManager.getInstance(context).stopConnect();
      }
      SdkLog.i("QNBleApi-qnsdkX-2.26.3", "disconnectDevice方法调用");
      // The held device is cleared only when the delayed task runs; until then the field still
      // names the device being disconnected.
      handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          bleDevice = null;
          checkStatus = CheckStatus.OK;
          callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        }
      }, 200L);
    }
  }

  /**
   * 初始化获取的类实例
   */
  private static class InstanceHolder {
    private static QNBleApi instance;

    private static void createInstance(Context context) {
      if (instance == null) {
        instance = new QNBleApi(context);
      }
    }
  }

  // Keeps the context through a WeakReference, so pending messages do not keep it alive. Runnables
  // posted with postDelayed, as in disconnectDevice2, run directly and do not pass through
  // handleMessage.
  private static class ContextHandler extends Handler {
    private final WeakReference<Context> contextRef;

    public ContextHandler(Context context) {
      this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void handleMessage(Message msg) {
      Context context = contextRef.get();
    }
  }
}
