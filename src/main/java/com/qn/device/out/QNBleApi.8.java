/*
 * Connects an app to Bluetooth scale services: it installs listeners as broadcast receivers,
 * forwards commands to service helpers, and reports results through QNResultCallback as a
 * CheckStatus code and message. Most listener setters unregister any earlier receiver of the same
 * kind before registering a new one, and a null listener only tears the receiver down. Command
 * methods check the stored user and bleDevice fields, pick a service by scale family, and turn its
 * boolean result into OK or ERROR_DEVICE_TYPE. The static sdkInitialized flag gates several calls,
 * and the static lastStatus keeps the latest recorded outcome, which stopBleDeviceDiscovery
 * repeats. Scanning works only after setBleDeviceDiscoveryListener has run, and data receivers
 * take the user and device as they are when setDataListener is called.
 */
package com.qn.device.out;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qingniu.heightscale.ble.HeightScaleBleService;
import com.qingniu.qnble.scanner.BleScanService;
import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.qnble.utils.QNExternalLogManager;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.listener.QNBleStateListener;
import com.qn.device.listener.QNLogListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import java.util.ArrayList;
import java.util.List;
import logging.LogWriter;

public class QNBleApi implements QNUnit {
    /**
     * Static, so every instance shares it; setBleConnectionChangeListener, setNotificationInfo,
     * startBleDeviceDiscovery and switchHeightScaleUser refuse to act while it is false.
     */
    static boolean sdkInitialized = false;
    /**
     * Static and shared by all instances; it starts as ERROR_NOT_INIT_SDK and holds whatever the
     * last method that assigns it stored, so its value can come from a different call than the one
     * now reading it.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private final Context context;
    private String appId;
    // 最新的用户
    private QNUser user;

    // 最新的设备
    private QNBleDevice bleDevice;
    /**
     * startBleDeviceDiscovery needs both this field and deviceEventReceiver to be non-null, but
     * clearing the discovery listener nulls only the receiver, so a later start reports
     * ERROR_MISS_DISCOVERY_LISTENER.
     */
    private QNBleDeviceDiscoveryListener discoveryListener;

    private final ContextHandler handler;
    private final LogWriter logWriter;
    private receiver.BleStateReceiver bleStateReceiver;
    private receiver.DeviceEventReceiver deviceEventReceiver;
    private DataEventReceiver dataEventReceiver;
    private receiver.RulerListenerManager rulerListenerManager;
    private receiver.BleEventReceiver bleDeviceReceiver;
    private ScaleEventReceiver scaleDataReceiver;
    private KitchenEventReceiver kitchenEventReceiver;
    private OtaEventReceiver otaEventReceiver;
    /**
     * Both notification fields stay empty strings until setNotificationInfo stores caller values,
     * which it does without validation.
     */
    private String notificationKey = "";
    private String pendingDataPath = "";
    /**
     * The same list instance is handed to every RegisterDeviceTask; once a MAC is in it,
     * registerWiFiBleDevice answers OK for that MAC without sending a request.
     */
    private final List<String> historyMacs = new ArrayList<>();


    /**
     * 注册双模秤，状态码有：
     * OK
     * ERROR_DEVICE_TYPE
     * ERROR_REGISTER_DEVICE
     *
     * @param device 双模秤
     * @param callback  状态回调
     */
    public void registerWiFiBleDevice(QNBleDevice device, QNResultCallback callback) {
        // Type 140 gets its own rejection and log message before the general check below, and both
        // paths report ERROR_DEVICE_TYPE; device and callback are dereferenced without a null
        // check.
        if (device.getDeviceType() == 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","connectDeviceSetWiFi--设备异常，该方法不支持用户管理秤："+status.getMsg());
            return;
        }
        // Only type 100 with Wi-Fi support continues: for example, type 100 without Wi-Fi, or any
        // other type, is rejected here.
        if (device.getDeviceType() != 100 || !device.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","registerWiFiBleDevice--设备异常，非双模秤："+status.getMsg());
            return;
        }

        // A MAC already in historyMacs reports OK right away and records OK in lastStatus, so
        // repeat registrations of one scale cost no request.
        if (historyMacs.size() > 0 && historyMacs.contains(device.getMac())){
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return;
        }

        try {
            // The task gets appId, MAC and mode id and delivers its own result to the callback;
            // the catch covers only exceptions thrown while the task is being started, and it
            // reports ERROR_REGISTER_DEVICE.
            new RegisterDeviceTask(this,callback, historyMacs).execute(this.appId, device.getMac(), device.getModeId());
        } catch (Exception e) {
            e.printStackTrace();
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","registerWiFiBleDevice--注册请求异常："+e);
            lastStatus = CheckStatus.ERROR_REGISTER_DEVICE;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
        }
    }

    /**
     * 重置双模秤
     * @param callback  状态回调
     */
    public void restoreFactorySettingsCallback(QNResultCallback callback) {
        // There is no init or device check here: reset's boolean maps to OK or ERROR_DEVICE_TYPE,
        // and lastStatus is left unchanged.
        CheckStatus status;
        if (ScaleWspBleService.reset(context)){
            status = CheckStatus.OK;
        }else {
            status = CheckStatus.ERROR_DEVICE_TYPE;
        }
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 设置携带模式
     * @param isCarry 是否携带模式测量
     * @param callback  状态回调
     */
    public void setBabyCarryingModelSwitch(boolean isCarry, QNResultCallback callback) {
        CheckStatus status;

        // A current user and a VA scale device are both required; a missing one and a refused
        // switch both report ERROR_DEVICE_TYPE, so the callback cannot tell them apart.
        if (user == null || bleDevice == null || !bleDevice.isVaScale()) {
            status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        ScaleVAManagerService vaManagerService = ScaleVAManagerService.getInstance(context);
        if (vaManagerService.setBabyCarryingModelSwitch(isCarry)) {
            status = CheckStatus.OK;
        } else {
            status = CheckStatus.ERROR_DEVICE_TYPE;
        }
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 设置蓝牙连接状态监听
     *
     * @param connectionChangeListener Listener
     */
    public void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener) {
        // The guards run in order: BLE support, then SDK init, then a non-null listener. Each
        // failure only logs and returns, and the caller gets no callback.
        if (!BleUtils.isSupportBLE(context)) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setBleConnectionChangeListener--手机设备不支持蓝牙BLE");
            return;
        }

        if (!sdkInitialized) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setBleConnectionChangeListener--还未初始化就调用了此方法");
            return;
        }

        if (connectionChangeListener == null) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setBleConnectionChangeListener--listener==null");
            return;
        }
        logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","setBleConnectionChangeListener--设置连接状态监听");

        // The listener is applied only when bleDeviceReceiver already exists, and the current
        // bleDevice is pushed with it; when there is no receiver the listener is dropped without
        // any signal.
        if (bleDeviceReceiver != null) {
            bleDeviceReceiver.setConnectionChangeListener(connectionChangeListener);
            bleDeviceReceiver.setDevice(bleDevice);
        }
    }

    public void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener discoveryListener) {
        // Null stops any running scan through the receiver before unregistering it, so scan
        // results stop arriving before the receiver is discarded.
        if (discoveryListener == null) {
            if (deviceEventReceiver != null) {
                deviceEventReceiver.stopScan();
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceEventReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                deviceEventReceiver = null;
            }
            logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener为null");
            return;
        }
        // The old receiver is unregistered before the replacement is built, so only one receiver
        // answers scan broadcasts; failures from unregistering are swallowed so that replacement
        // still goes ahead.
        if (deviceEventReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceEventReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.discoveryListener = discoveryListener;
        deviceEventReceiver = new receiver.DeviceEventReceiver(discoveryListener, handler, context);

        // The receiver listens for the four scan lifecycle actions: device found, scan start, scan
        // stop and scan failure.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceEventReceiver, intentFilter);
        logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","setBleDeviceDiscoveryListener--设置扫描监听QNBleDeviceDiscoveryListener成功");
    }


    public void setBleKitchenDeviceConfig(QNBleKitchenConfig config) {
        // The config goes straight to the KitchenConfigManager singleton without validation, and
        // it affects later kitchen scale handling rather than a live receiver.
        KitchenConfigManager.getInstance().setKitchenConfig(config);
    }

    public void setBleRulerListener(QNBleRulerListener rulerListener) {
        // Null clears the listener before unregistering and dropping the manager.
        if (rulerListener == null) {
            if (rulerListenerManager != null) {
                rulerListenerManager.setRulerListener((QNBleRulerListener) null);
                rulerListenerManager.unregister(context);
                rulerListenerManager = null;
            }
        } else {
            // A manager is created and registered only when none exists; while one exists, a
            // non-null call leaves it as it is.
            if (rulerListenerManager == null) {
                rulerListenerManager = new receiver.RulerListenerManager();
                rulerListenerManager.setRulerListener(rulerListener);
                rulerListenerManager.register(context);
            }
        }
    }

    public void setBleStateListener(QNBleStateListener bleStateListener) {
        // Missing BLE support or missing permission is reported once, straight to the listener, as
        // a system state, and no receiver is registered in either case.
        if (!BleUtils.isSupportBLE(context)) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setBleStateListener--手机设备不支持蓝牙BLE");
            if (bleStateListener != null) {
                bleStateListener.onBleSystemState(QNBLEState.Unsupported);
            }
        } else if (!BleUtils.hasBlePermission(context)) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setBleStateListener--手机未打开蓝牙权限");
            if (bleStateListener != null) {
                bleStateListener.onBleSystemState(QNBLEState.Unauthiorized);
            }
        } else {
            if (bleStateListener != null) {
                // Adapter state changes are system broadcasts, so this receiver is registered on
                // the Context rather than LocalBroadcastManager; it is created once and reused,
                // and later calls only swap its listener.
                if (bleStateReceiver == null) {
                    bleStateReceiver = new receiver.BleStateReceiver();
                    context.registerReceiver(bleStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
                }
                bleStateReceiver.setStateListener(bleStateListener);
            } else {
                // A null listener unregisters and discards the adapter receiver, so a later
                // non-null call registers a fresh one.
                logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setBleStateListener--listener==null");
                if (bleStateReceiver != null) {
                    context.unregisterReceiver(bleStateReceiver);
                    bleStateReceiver = null;
                }
            }
        }
    }

    /**
     * 设置数据监听
     *
     * @param listener 监听
     */
    public void setDataListener(QNScaleDataListener listener) {
        if (!BleUtils.isSupportBLE(context)) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setDataListener--手机设备不支持蓝牙BLE");
            return;
        }

        // 取消之前注册的广播
        if (dataEventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(dataEventReceiver);
            dataEventReceiver = null;
        }

        if (scaleDataReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scaleDataReceiver);
            scaleDataReceiver = null;
        }

        if (listener == null) {
            logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","setDataListener--listener==null");
            return;
        }
        logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","setDataListener--设置蓝牙数据监听");
        //初始化并开始监听
        dataEventReceiver = new DataEventReceiver(context, bleDevice, user, listener);
        registerDataReceiver();

        logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","setDataListener--设置秤事件监听");
        scaleDataReceiver = new ScaleEventReceiver(bleDevice, user, listener);
        registerUserReceiver();
    }

    /**
     * 设置测脂开关
     *
     * @param currentState 是否开关测脂
     * @param updateDB     是否更新当前设置的数据到数据库
     * @param callback     状态回调
     */
    public void setFatMeasurementSwitch(boolean currentState, boolean updateDB, QNResultCallback callback) {
        boolean result = false;
        // The first matching scale family decides the path; a new WSP scale or an unmatched type
        // leaves result false and reports ERROR_DEVICE_TYPE. The normal or pregnant branch passes
        // only currentState, so updateDB does nothing there.
        if (user != null && bleDevice != null) {
            if (bleDevice.isVaScale()) {
                ScaleVAManagerService vaManagerService = ScaleVAManagerService.getInstance(context);
                result = vaManagerService.setFatMeasurementSwitch(currentState, updateDB);
            } else if (bleDevice.isOldWspScale()) {
                result = ScaleWspBleService.setFatMeasurementSwitch(context, currentState, updateDB);
            } else if (bleDevice.isNewWspScale()) {
                //该款秤不支持该功能
            } else if (bleDevice.isNormalPregnantScale()) {
                result = ScaleBleService.setMeasureFatMode(context, currentState);
            }
        }
        CheckStatus status;
        if (result) {
            status = CheckStatus.OK;
        } else {
            status = CheckStatus.ERROR_DEVICE_TYPE;
        }
        // The callback is called without a null check; missing user or device reports
        // ERROR_DEVICE_TYPE too, and lastStatus is not touched.
        callback.onResult(status.getCode(), status.getMsg());
    }


    public void setIgnoreAdvertise(boolean value) {
        BleUtils.setIgnoreAdvertise(value);
    }

    /**
     * 设置厨房秤数据监听
     *
     * @param kitchenListener 监听
     */
    public void setKitchenDataListener(QNBleKitchenDataListener kitchenListener) {
        if (!BleUtils.isSupportBLE(context)) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setKitchenDataListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (kitchenListener == null) {
            logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","setKitchenDataListener--listener==null");
            // Null only unregisters. A new listener replaces the previous receiver.
            if (kitchenEventReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenEventReceiver);
                kitchenEventReceiver = null;
            }
            return;
        }
        logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","setKitchenDataListener--设置蓝牙数据监听");
        //初始化并开始监听
        if (kitchenEventReceiver != null) {
            // Unregistering the previous receiver before replacing it keeps kitchen data from
            // being delivered twice.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(kitchenEventReceiver);
        }
        kitchenEventReceiver = new KitchenEventReceiver(kitchenListener);
        // Besides food scale data, the kitchen receiver takes the shared connection-state and
        // error actions, so kitchen listeners also see link changes and errors.
        IntentFilter filter = new IntentFilter("com.qingniu.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        filter.addAction("com.qingniu.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.qingniu.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(kitchenEventReceiver, filter);

    }

    public void setLogListener(final QNLogListener logListener) {
        // The wrapper checks for null on each log line, so passing null installs a forwarder that
        // drops every log rather than removing the external listener.
        QNExternalLogManager.getInstance().setQnExternalLogListener(log -> {
            if (logListener != null){
                logListener.onLog(log);
            }
        });
    }

    /**
     * 设置通知信息
     *
     * @param callback        状态回调
     */
    public void setNotificationInfo(String notificationKey, String pendingDataPath, QNResultCallback callback) {
        // A null callback ends the call with only a log; otherwise the uninitialized state is
        // reported and lastStatus is updated.
        if (callback == null) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setNotificationInfo--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setNotificationInfo--" + lastStatus.getMsg());
            return;
        }

        // The values are stored as given, even null or empty, and the call reports OK.
        this.notificationKey = notificationKey;
        this.pendingDataPath = pendingDataPath;
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * OTA升级监听
     *
     * @param otaListener 监听
     */
    public void setQNBleOTAListener(QNBleOTAListener otaListener) {
        if (!BleUtils.isSupportBLE(context)) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","setQNBleOTAListener--手机设备不支持蓝牙BLE");
            return;
        }
        if (otaListener == null) {
            logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","setQNBleOTAListener--listener==null");
            // Null only unregisters. A new listener replaces the previous receiver.
            if (otaEventReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
                otaEventReceiver = null;
            }
            return;
        }
        logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","setQNBleOTAListener--设置蓝牙数据监听");
        //初始化并开始监听
        if (otaEventReceiver != null) {
            // Replacing the earlier receiver first keeps a single OTA receiver registered, so
            // progress callbacks are not duplicated.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(otaEventReceiver);
        }
        otaEventReceiver = new OtaEventReceiver(otaListener);
        // The receiver takes the five OTA stages plus the shared error action, so OTA listeners
        // also hear general BLE errors.
        IntentFilter filter = new IntentFilter("action_ota_start");
        filter.addAction("action_ota_upgrading");
        filter.addAction("action_ota_completed");
        filter.addAction("action_ota_failed");
        filter.addAction("action_ota_progress");
        filter.addAction("com.qingniu.ble.BROADCAST_ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(otaEventReceiver, filter);
    }


    /**
     * 开始蓝牙设备扫描
     *
     * @param callback 状态回调
     */
    public void startBleDeviceDiscovery(QNResultCallback callback) {
        // Checks run from cheapest to most specific: callback, SDK init, discovery listener, then
        // checkBle, which reports its own failure through the callback.
        if (callback == null) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","startBleDeviceDiscovery--callback为null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","startBleDeviceDiscovery还未初始化就调用了此方法");
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (discoveryListener == null || deviceEventReceiver == null) {
            lastStatus = CheckStatus.ERROR_MISS_DISCOVERY_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","startBleDeviceDiscovery--但是没有设置扫描监听");
            return;
        }

        if (!checkBle(callback)) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","startBleDeviceDiscovery--蓝牙检测未通过，未开启扫描");
            return;
        }

        boolean needCheckGPSOnAndroid12 = false;

        // The GPS flag starts from the config's isNotCheckGPS value and is then forced true in
        // Android 12 mode. With no config and no Android 12 mode it stays false; with config false
        // but Android 12 mode it becomes true.
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        if (qnConfig != null) {
            needCheckGPSOnAndroid12 = qnConfig.isNotCheckGPS();
            // Enhanced broadcasting starts advertising before the scan begins, and
            // stopBleDeviceDiscovery stops it under the same config check.
            if (qnConfig.isEnhanceBleBroadcast()){
                startBroadcastAdvertising(qnConfig);
            }
        }

        if (BleUtils.isRunOnAndroid12Mode(context)){
            needCheckGPSOnAndroid12 = true;
        }

        // OK is reported once the scan request is issued, not when the scan actually starts; start
        // and failure arrive later through the discovery receiver.
        BleScanService.startScan(context, "qn-sdk-scan", needCheckGPSOnAndroid12);
        logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","startBleDeviceDiscovery--开始蓝牙扫描");
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 停止蓝牙设备扫描
     *
     * @param callback 状态回调
     */
    public void stopBleDeviceDiscovery(QNResultCallback callback) {

        logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","进入stopBleDeviceDiscovery");
        // Advertising is stopped first under the same config check used in start, so it also stops
        // on the broadcast-scale early return below.
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        if (qnConfig != null) {
            if (qnConfig.isEnhanceBleBroadcast()){
                stopAdvertising();
            }
        }

        // For device types 124, 121, 120 and 123 the listener gets onStopScan directly and no scan
        // stop is requested from the receiver; the callback is optional here as well.
        if (bleDevice != null && discoveryListener != null) {
            // 广播秤类型，不走扫描停止流程
            if (bleDevice.getDeviceType() == 124 ||
                    bleDevice.getDeviceType() == 121 ||
                    bleDevice.getDeviceType() == 120 ||
                    bleDevice.getDeviceType() == 123){
                discoveryListener.onStopScan();
                if (callback != null) {
                    callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                }
                logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","是广播秤 return");
                return;
            }
        }

        if (deviceEventReceiver != null) {
            deviceEventReceiver.stopScan();
            logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","stopBleDeviceDiscovery--停止蓝牙扫描");
        }
        if (callback == null) {
            logging.SdkLogger.info("QNBleApi-qnsdkX-2.26.3","stopBleDeviceDiscovery--callback==null");
            return;
        }
        // This reports lastStatus unchanged rather than a fresh status: after a start that failed
        // with ERROR_MISS_DISCOVERY_LISTENER, stop repeats that same code.
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

    /**
     * 切换身高秤用户信息
     *
     * @param inUser   用户
     * @param callback 状态回调
     */
    public void switchHeightScaleUser(QNUser inUser, QNResultCallback callback) {
        // Validation runs in order: callback, init, user, birthday, gender. The first failure
        // records its status and stops, so an invalid user never replaces the stored one.
        if (callback == null) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","switchHeightScaleUser--callback==null");
            return;
        }

        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","switchHeightScaleUser--还未初始化就调用了此方法");
            return;
        }

        if (inUser == null) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","switchHeightScaleUser--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (inUser.getBirthDay() == null) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","switchHeightScaleUser--BirthDay==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (TextUtils.isEmpty(inUser.getGender())) {
            logging.SdkLogger.error("QNBleApi-qnsdkX-2.26.3","switchHeightScaleUser--Gender is empty");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // The new user is stored and pushed into both data receivers when they exist, so data
        // handled after the switch uses this user without calling setDataListener again.
        this.user = inUser;
        if (dataEventReceiver != null) {
            dataEventReceiver.updateUser(this.user);
        }
        if (scaleDataReceiver != null){
            scaleDataReceiver.setUser(this.user);
        }

        // The user is converted to a BleUser before the height scale service is told to switch,
        // and OK is reported once that call returns.
        BleUser bleUser = this.user.toBleUser(this.user,false);
        HeightScaleBleService.switchHeightScaleUser(context, bleUser);

        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
    }

}
