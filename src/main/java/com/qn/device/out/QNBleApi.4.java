/*
 * Entry points that validate a caller's request, set up shared receivers and scale configuration,
 * and start the Bluetooth service for a Wi-Fi capable scale, a height scale or a ruler. Each
 * method runs its checks in a fixed order and reports the first failure through the callback's
 * code and message, then returns. Only after every check passes do the methods fill BleScale,
 * BleUser or TapeUser objects and hand them to HeightScaleBleService or TapeBleService. The static
 * isInit and checkStatus values are shared by all instances, and the device and user fields record
 * the most recent connection request.
 */
package com.qn.device.out;
import android.content.Context;
import android.text.TextUtils;

import com.qingniu.heightscale.ble.HeightScaleBleService;
import com.qingniu.heightscale.model.HeightScaleWiFIInfo;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleConfig;
import com.qingniu.scale.model.BleUser;
import com.qingniu.tape.ble.TapeBleService;
import com.qingniu.tape.model.TapeUser;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.Date;

import events.BleEventReceiver;
import events.RulerListenerManager;
import util.AlgorithmHelper;
import util.QNLogger;
import util.SdkConfig;

public class QNBleApi implements QNUnit {
    private final Context context;
    private ScaleEventReceiver scaleEventReceiver;
    /**
     * Static, so initialization state is shared across every QNBleApi instance;
     * connectHeightScaleDevice refuses to run while it is false.
     */
    static boolean isInit;
    private BleEventReceiver bleDeviceReceiver;
    private DataEventReceiver dataEventReceiver;
    /**
     * Set by connectHeightScaleDevice before its algorithm and Wi-Fi checks, so these keep the
     * latest request even when a later check fails.
     */
    private QNBleDevice bleDevice;
    private QNUser currentUser;
    /**
     * Static and overwritten by many paths, so it reflects whichever call last assigned it, not
     * necessarily the caller's own outcome.
     */
    static CheckStatus checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    private QNBleRulerDevice rulerDevice;
    /**
     * Must be set before connectRulerDevice, which reports ERROR_MISS_DATA_LISTENER when it is
     * null.
     */
    private RulerListenerManager rulerListenerManager;

    public void connectDeviceSetWiFi(QNBleDevice bleDevice, QNUser user, QNWiFiConfig wifiConfig, final QNResultCallback qnResultCallback) {
        // Device type 140 gets an extra server check, which runs before the general Wi-Fi support
        // check, so it is the first failure reported for that type.
        if (bleDevice.getDeviceType() == 140 && wifiConfig.checkServerVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectDeviceSetWiFi--参数错误" + "，是wsp双模秤，但是wifi信息不对：" + CheckStatus.ERROR_DEVICE_TYPE.getMsg() + "  serveUrl：" + wifiConfig.getServeUrl());
            return;
        }
        if (!bleDevice.isSupportWifi()) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectDeviceSetWiFi--设备异常，非双模称：" + status.getMsg());
            return;
        }
        // Password and SSID are both required; either failing gives the same ERROR_WIFI_PARAMS
        // code.
        if (!wifiConfig.checkPWDVail() || !wifiConfig.checkSSIDVail()) {
            CheckStatus status = CheckStatus.ERROR_WIFI_PARAMS;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectDeviceSetWiFi--参数错误：" + status.getMsg());
            return;
        }
        // The Wi-Fi config is stored on the device receiver first, then connectDevice is called
        // with the same device, user and callback, so its result reaches the caller through that
        // callback.
        bleDeviceReceiver.setWiFiConfig(wifiConfig);
        connectDevice(bleDevice, user, qnResultCallback);
    }

    /**
     * 连接身高仪设备
     *
     * @param qnHeightScaleDevice       身高仪信息
     * @param qnHeightScaleDeviceConfig 配置信息
     * @param qnResultCallback          错误码
     */
    public void connectHeightScaleDevice(QNBleDevice qnHeightScaleDevice, QNHeightDeviceConfig qnHeightScaleDeviceConfig, QNResultCallback qnResultCallback) {
        // With no callback there is nowhere to report errors, so the call is only logged and
        // dropped; later checks all assume a non-null callback.
        if (qnResultCallback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice--callback==null");
            return;
        }
        if (!isInit) {
            checkStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice--还未初始化就调用了此方法");
            return;
        }
        if (qnHeightScaleDeviceConfig == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice--config==null");
            checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // Only device type 160 is accepted; a null device fails here too rather than throwing.
        if (qnHeightScaleDevice == null || qnHeightScaleDevice.getDeviceType() != 160) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice--设备异常，该方法只支持身高体重一体机：" + status.getMsg());
            return;
        }
        if (dataEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice--mDataEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice--mScaleEventReceiver==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        // checkBle reports its own failure through the callback, so this method just returns.
        if (!checkBle(qnResultCallback)) {
            return;
        }
        QNUser qnUser = qnHeightScaleDeviceConfig.getUser();
        BleUser bleUser;
        // A missing user becomes a visitor: index and key are -1, user info is not synced, and the
        // birthday is the current date, wrapped in a fresh QNUser so later code can treat both
        // cases alike.
        if (qnUser == null) {
            // 游客
            bleUser = new BleUser();
            bleUser.setVisitorMode(true);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.setBleUser(bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice--未设置用户信息");
        } else {
            bleUser = qnUser.toBleUser(qnUser, qnHeightScaleDevice.isUserScale());
        }
        bleDevice = qnHeightScaleDevice;
        currentUser = qnUser;

        // Each receiver gets the same device and user, so data and scale events are tied to this
        // connection.
        if (bleDeviceReceiver != null) {
            bleDeviceReceiver.setBleDevice(qnHeightScaleDevice);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setBleDevice(qnHeightScaleDevice);
            dataEventReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setBleDevice(qnHeightScaleDevice);
            scaleEventReceiver.setUser(qnUser);
        }
        BleScale bleScale = new BleScale();
        int bmrArith = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        // A result of -1 means no algorithm matches the user's shape and goal. This check runs
        // after the fields and receivers were updated, so they keep the new device and user on
        // this failure.
        if (bmrArith == -1) {
            checkStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectUserScaleDevice--匹配算法失败:" + checkStatus.getMsg());
            return;
        }
        // Algorithm values 0 and 10 fall back to the device default; for example, a match of 10 on
        // a device whose default is 3 gives 3.
        if (bmrArith == 0 || bmrArith == 10) {
            bmrArith = qnHeightScaleDevice.getDefaultAlgorithm();
        }
        int selfhood = bmrArith;
        if (qnUser.isSelfhoodValid()) {
            selfhood = qnUser.getSelfhood();
        }
        // A device default of 1 forces algorithm 1 and overrides even a valid per-user selfhood
        // value, so this order of assignments decides the final algorithm.
        if (qnHeightScaleDevice.getDefaultAlgorithm() == 1){
            selfhood = 1;
        }
        QNLogger.debug("QNBleApi-qnsdkX-2.26.3", "传入的用户信息 " + qnUser);
        QNLogger.debug("QNBleApi-qnsdkX-2.26.3", "fmf: " + SdkConfig.fmf);
        bleScale.setAlgorithm(selfhood);

        bleScale.setMac(qnHeightScaleDevice.getMac());
        bleScale.setModelId(qnHeightScaleDevice.getModeId());
        bleScale.setScaleCategory(qnHeightScaleDevice.getScaleCategory());
        bleScale.setUseResistanceEncrypt(qnHeightScaleDevice.isSupportEncryptRes());

        QNWiFiConfig wifiConfig = qnHeightScaleDeviceConfig.getWiFiConfig();
        // When a Wi-Fi config is given, SSID, server URL, OTA URL and encryption key must all be
        // non-empty; the password is not checked and may be empty.
        if (wifiConfig != null) {
            if (TextUtils.isEmpty(wifiConfig.getSsid())) {
                QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(wifiConfig.getServeUrl())) {
                QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(wifiConfig.getFotaUrl())) {
                QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            } else if (TextUtils.isEmpty(wifiConfig.getEncryptionKey())) {
                QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                qnResultCallback.onResult(status.getCode(), status.getMsg());
                return;
            }
            HeightScaleWiFIInfo heightScaleWiFIInfo = new HeightScaleWiFIInfo();
            heightScaleWiFIInfo.setEncryptionKey(wifiConfig.getEncryptionKey());
            heightScaleWiFIInfo.setFotaUrl(wifiConfig.getFotaUrl());
            heightScaleWiFIInfo.setServerUrl(wifiConfig.getServeUrl());
            heightScaleWiFIInfo.setWifiPassword(wifiConfig.getPwd());
            heightScaleWiFIInfo.setWifiName(wifiConfig.getSsid());
            QNLogger.debug("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice-设置的WiFi信息为：" + heightScaleWiFIInfo);
            bleScale.setHeightScaleWiFIInfo(heightScaleWiFIInfo);
        } else {
            // Without a Wi-Fi config the scale's WSP Wi-Fi info is cleared explicitly.
            bleScale.setWspWiFIInfo(null);
            QNLogger.info("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice-配网信息为空");
        }

        //配置体重称设置，保持原来的默认配置
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        // 体重单位
        if (qnHeightScaleDeviceConfig.getWeightUnit() == 0) {
            bleScaleConfig.setScaleUnit(1);
        } else if (qnHeightScaleDeviceConfig.getWeightUnit() == 1) {
            bleScaleConfig.setScaleUnit(2);
        } else if (qnHeightScaleDeviceConfig.getWeightUnit() == 2) {
            bleScaleConfig.setScaleUnit(4);
        } else if (qnHeightScaleDeviceConfig.getWeightUnit() == 3) {
            bleScaleConfig.setScaleUnit(8);
        }
        // 身高单位设置
        if (qnHeightScaleDeviceConfig.getHeightUnit() == 0) {
            bleScaleConfig.setHeightUnit(1);
        } else if (qnHeightScaleDeviceConfig.getHeightUnit() == 1) {
            bleScaleConfig.setHeightUnit(2);
        }
        // 语言设置
        if (qnHeightScaleDeviceConfig.getVoiceLanguage() == 1) {
            bleScaleConfig.setVoiceSet(1);
        } else if (qnHeightScaleDeviceConfig.getVoiceLanguage() == 2) {
            bleScaleConfig.setVoiceSet(2);
        } else if (qnHeightScaleDeviceConfig.getVoiceLanguage() == 3) {
            bleScaleConfig.setVoiceSet(3);
        }
        ScaleConfigManager.getInstance().setScaleConfig(bleScaleConfig);

        if (qnHeightScaleDevice.getDeviceType() == 160) {
            // The service receives the assembled BleScale and the real or visitor BleUser built
            // above.
            HeightScaleBleService.start(context, bleScale, bleUser);
            QNLogger.info("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice--开启身高一体机连接服务");
        } else {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectHeightScaleDevice--连接不支持的设备!");
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(status.getCode(), status.getMsg());
            return;
        }
        // OK is reported once the service start has been requested, not when the device has
        // actually connected.
        checkStatus = CheckStatus.OK;
        qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }

    /**
     * 连接钢卷尺设备
     *
     * @param qnBleRulerDevice 钢卷尺信息
     * @param qnResultCallback 结果回调
     */
    public void connectRulerDevice(QNBleRulerDevice qnBleRulerDevice, QNResultCallback qnResultCallback) {
        // Only the listener manager is checked; the ruler device itself is used directly below.
        if (rulerListenerManager == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectRulerDevice--BleRulerListener==null");
            checkStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }
        //保存钢卷尺信息
        rulerDevice = qnBleRulerDevice;
        rulerListenerManager.setRulerDevice(qnBleRulerDevice);
        TapeUser tapeUser = new TapeUser();
        // The tape user carries no user id; it only identifies the device by MAC, model id and
        // Bluetooth name.
        tapeUser.setUserId("");
        tapeUser.setMac(qnBleRulerDevice.getMac());
        tapeUser.setInternalModel(qnBleRulerDevice.getModeId());
        tapeUser.setBluetoothName(qnBleRulerDevice.getBluetoothName());
        TapeBleService.start(context, tapeUser);
        // As with the height scale, OK means the tape service was started, and the connection
        // result comes later through the listener manager.
        checkStatus = CheckStatus.OK;
        qnResultCallback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.26.3", "connectRulerDevice--蓝牙连接服务开启成功,开始连接");
    }

}
