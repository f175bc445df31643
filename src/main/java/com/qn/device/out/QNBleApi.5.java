/*
 * Validates a request to connect a user-management scale, turns the caller's config into a scale
 * descriptor (BleScale) and a user descriptor (BleUser), and hands both to one of three connection
 * services. The chosen service depends on whether the device is a VA scale, an old WSP scale or a
 * new WSP scale. Results go back through QNResultCallback as a code and message from CheckStatus.
 * The static lastStatus and sdkInitialized are shared by every instance. The singletons
 * ScaleConfigManager and WspUserDeleteConfig are written here, so a later connect overwrites what
 * an earlier one set.
 */
package com.qn.device.out;

import android.content.Context;
import android.text.TextUtils;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.config.WspUserDeleteConfig;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleConfig;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.VaCustomConfig;
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.model.WspCustomConfig;
import com.qingniu.scale.model.WspOTAInfo;
import com.qingniu.scale.model.vaconfig.Buzzer;
import com.qingniu.scale.model.vaconfig.VaScaleConfig;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.scale.wsp.model.send.VisitUser;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNBuzzerMode;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import receiver.BleEventReceiver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import util.AlgorithmHelper;
import util.QNLoggerUtil;
import util.SdkConfig;
import converter.UnitConverter;

/**
 * Each instance keeps the device, user and event receivers of its last connect request; the static
 * fields are shared across instances.
 */
public class QNBleApi implements QNUnit {

    private static final String TAG = "QNBleApi-qnsdkX-2.26.3";

    /**
     * Final application context, passed to each connection service when it is started.
     */
    private final Context context;

    /**
     * Device of the most recent request that got past the argument checks; set before the later
     * checks, so it can hold a device whose connect was then rejected.
     */
    private QNBleDevice bleDevice;

    private QNUser qnUser;

    private ScaleEventReceiver scaleEventReceiver;

    private DataEventReceiver dataEventReceiver;

    /**
     * Checked before anything else in connectUserScaleDevice; while false, every call fails with
     * ERROR_NOT_INIT_SDK.
     */
    static boolean sdkInitialized = false;

    /**
     * Replaced only when a request carries a WiFi config; a request without one leaves the
     * previous value here and clears only the scale's copy.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Both are written only on the VA path, so a WSP connect leaves the values from an earlier VA
     * connect in place.
     */
    private BleScale lastScale;
    private BleUser bleUser;

    private BleEventReceiver bleDeviceReceiver;

    private OtaEventReceiver otaEventReceiver;

    /**
     * Starts as ERROR_NOT_INIT_SDK and is overwritten by most outcomes of connectUserScaleDevice,
     * including OK on success.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    
    /**
     * Checks run in a fixed order and the first failure returns. After the checks on the SDK,
     * device, config, device type, flags, listeners and Bluetooth, shared state is written, and
     * later checks can still return. Those later checks cover algorithm, secret, index and WiFi.
     */
    public void connectUserScaleDevice(QNBleDevice device, QNUserScaleConfig config, QNResultCallback callback) {
        // Without a callback no result can be reported, so the call only logs.
        if (callback == null) {
            QNLoggerUtil.error(TAG, "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLoggerUtil.error(TAG, "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLoggerUtil.error(TAG, "connectWspDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (config == null) {
            QNLoggerUtil.error(TAG, "QNWspConfig--config==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        // Only devices reporting type 140 pass; every other type is rejected here, before the
        // listener checks.
        if (device.getDeviceType() != 140) {
            CheckStatus status = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(status.getCode(), status.getMsg());
            QNLoggerUtil.error(TAG, "connectUserScaleDevice--设备异常，该方法只支持用户管理秤：" + status.getMsg());
            return;
        }

        // For a non-visitor, isChange and isRegist cannot both be true. A visitor config skips
        // this check.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLoggerUtil.error(TAG, "connectUserScaleDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        if (dataEventReceiver == null) {
            QNLoggerUtil.error(TAG, "connectUserScaleDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            QNLoggerUtil.error(TAG, "connectUserScaleDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        QNBleOTAConfig otaConfig = config.getOtaConfig();
        // The OTA receiver is required only when the config carries OTA data. With no OTA config,
        // a missing OTA receiver is accepted.
        if (otaConfig != null) {
            if (otaEventReceiver == null) {
                QNLoggerUtil.error(TAG, "connectUserScaleDevice--mQNBleOTAEventReceiver==null");
                lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }

        }

        // checkBle decides whether Bluetooth is usable; on false this method returns without
        // reporting anything itself.
        if (!checkBle(callback)) {
            return;
        }

        QNUser qnUser = config.getCurUser();
        BleUser bleUser;
        // With no current user, a visitor BleUser is built with index and key -1, no info sync and
        // today as birthday. This lets a scale be configured, for example for WiFi, without a
        // user. The per-user block further down is skipped because getCurUser() is null.
        if (qnUser == null) {
            bleUser = new BleUser();
            bleUser.setVisitorMode(true);
            bleUser.setNeedSyncUserInfo(false);
            bleUser.setUserIndex(-1);
            bleUser.setUserKey(-1);
            bleUser.setBirthday(new Date());
            qnUser = new QNUser();
            qnUser.setBleUser(bleUser);
            QNLoggerUtil.info(TAG, "connectUserScaleDevice--未设置用户信息直接进行配网");
        } else {
            bleUser = qnUser.toBleUser(qnUser, device.isUserScale());
        }

        // The fields, the receivers and the scale unit are all updated from here on. A later
        // failed check does not undo these writes.
        this.bleDevice = device;
        this.qnUser = qnUser;
        if (bleDeviceReceiver != null) {
            bleDeviceReceiver.setDevice(device);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(device);
            dataEventReceiver.setUser(qnUser);
        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(device);
            scaleEventReceiver.setUser(qnUser);
        }
        if (otaEventReceiver != null) {
            otaEventReceiver.setDevice(device);
        }
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        // A missing QNConfig makes 0 the unit passed to UnitConverter. The converted value is
        // written into the shared BleScaleConfig and stored back.
        int unit = UnitConverter.convertUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unit);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale scale = new BleScale();

        // Choosing the algorithm: -1 from the helper is an error, and 0 or 10 falls back to the
        // device default. A valid selfhood replaces that, and a device default of 1 beats
        // everything. Example: the helper gives 10 and the device default is 3, so the result is
        // 3; with selfhood valid at 5 it is 5; with a device default of 1 it is 1 regardless.
        int matchAlgorithm = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (matchAlgorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            QNLoggerUtil.error(TAG, "connectUserScaleDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }

        if (matchAlgorithm == 0 || matchAlgorithm == 10) {
            matchAlgorithm = device.getDefaultAlgorithm();
        }

        if (qnUser.isSelfhoodValid()) {
            matchAlgorithm = qnUser.getSelfhood();
        }

        if (device.getDefaultAlgorithm() == 1) {
            matchAlgorithm = 0x01;
        }
        QNLoggerUtil.debug(TAG, "传入的用户信息 " + qnUser);
        QNLoggerUtil.debug(TAG, "fmf: " + SdkConfig.headerTag);
        scale.setAlgorithm(matchAlgorithm);
        scale.setMac(device.getMac());
        scale.setModelId(device.getModeId());
        scale.setSupportBow(device.isSupportBow());
        // Only an exact Bluetooth name match sets the scale flag; any other name leaves it at the
        // BleScale default.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            scale.setQardioScale(true);
        }
        scale.setDelayScreenOff(config.isDelayScreenOff());
        scale.setReadSN(config.isReadSN());
        scale.setSupportWSPReadSN(device.isSupportReadSN());
        // OTA data and version are copied into a WspOTAInfo only when OTA is requested.
        if (otaConfig != null) {
            WspOTAInfo ota = new WspOTAInfo();
            ota.setOTAData(otaConfig.getOTAData());
            ota.setOTAVer(otaConfig.getOTAVer());
            scale.setWspOTAInfo(ota);
        }
        scale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());
        QNLoggerUtil.debug(TAG, "connectUserScaleDevice--秤类型:" + device.getDeviceType());
        QNLoggerUtil.debug(TAG, "connectUserScaleDevice--DecoderDeviceType:" + device.getDecoderType());
        scale.setScaleCategory(device.getDecoderType());

        // 结合运动员类型转换算法
        bleUser.setAlgorithm(AlgorithmHelper.convertAlgorithm(bleUser.getAthleteType(), matchAlgorithm));
        QNLoggerUtil.debug(TAG, "connectUserScaleDevice--使用算法:" + matchAlgorithm
                + ", 转化后的用户管理秤算法：" + bleUser.getAlgorithm());
        // For eight-electrode devices the user algorithm becomes 7, replacing the value from
        // convertAlgorithm. The scale's own algorithm stays matchAlgorithm.
        if (device.isSupportEightElectrodes()) {
            scale.setSupportWSPEight(true);
            bleUser.setAlgorithm(7);
        }

        // Slots 1 to 8 not claimed by any user in the list are queued for deletion. Example: users
        // at indices 1 and 3 produce deletions for 2, 4, 5, 6, 7 and 8. An empty list queues all
        // eight.
        if (config.getUserlist() != null) {
            List<Integer> indexInUseList = new ArrayList<>();
            for (QNUser user : config.getUserlist()) {
                indexInUseList.add(user.getIndex());
                QNLoggerUtil.debug(TAG, "传入当前已注册用户坑位" + user.getIndex());
            }

            List<Integer> indexCanDelete = new ArrayList<>();
            for (Integer index : Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)) {
                if (!indexInUseList.contains(index)) {
                    indexCanDelete.add(index);
                }
            }
            List<VisitUser> deleteUserList = new ArrayList<>();
            for (Integer i : indexCanDelete) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(i);
                deleteUserList.add(visitUser);
                QNLoggerUtil.debug(TAG, "传入当前需删除的用户坑位" + i);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }

        // An explicit delete list is set after the derived one, so when both are given this call
        // is the last to set the scale's deletion list.
        if (!config.getDeleteUsers().isEmpty()) {
            List<VisitUser> deleteUserList = new ArrayList<>();
            for (Integer i : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(i);
                deleteUserList.add(visitUser);
            }
            WspUserDeleteConfig.getInstance().setDeleteUser(deleteUserList);
        }

        if (config.getCurUser() != null) {
            // A visitor keeps its user data but is sent in visitor mode with info sync on.
            if (config.isVisitor()) {
                bleUser.setVisitorMode(true);
                bleUser.setNeedSyncUserInfo(true);
            } else if (config.isRegist()) {
                // Registration leaves the slot to the scale (index -1) and needs a secret from 1
                // to 9999; 0 or 10000 fails with ERROR_USER_SECRET.
                bleUser.setUserIndex(-1);
                if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                    QNLoggerUtil.error(TAG, "connectUserScaleDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                    CheckStatus status = CheckStatus.ERROR_USER_SECRET;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }
            } else if (!bleUser.isVisitorMode()) {
                // An existing non-visitor user must occupy slot 1 to 8. Only then does isChange
                // request syncing the user's info to the scale.
                if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                    QNLoggerUtil.error(TAG, "connectUserScaleDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                    CheckStatus status = CheckStatus.ERROR_USER_INDEX;
                    callback.onResult(status.getCode(), status.getMsg());
                    return;
                }

                if (config.isChange()) {
                    bleUser.setNeedSyncUserInfo(true);
                }
            }
        }

        // With WiFi configured, the SSID, server URL, OTA URL and encryption key must all be
        // non-empty, but the password is not checked.
        if (config.getWifiConfig() != null) {
            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLoggerUtil.error(TAG, "connectUserScaleDevice-wifi 配置名称为null");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl())) {
                QNLoggerUtil.error(TAG, "connectUserScaleDevice-dataUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLoggerUtil.error(TAG, "connectUserScaleDevice-otaUrl 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLoggerUtil.error(TAG, "connectUserScaleDevice-encryption 为空");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            // The key must be exactly 16 characters; 15 or 17 fails with ERROR_ILLEGAL_ARGUMENT.
            if (config.getEncryption().length() != 16) {
                QNLoggerUtil.error(TAG, "connectUserScaleDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            wifiInfo = new WSPWiFIInfo();

            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());
            QNLoggerUtil.debug(TAG, "connectUserScaleDevice-设置的WiFi信息为：" + wifiInfo);
            scale.setWspWiFIInfo(wifiInfo);
        } else {
            // Sets the WiFi info to null explicitly, so the scale descriptor carries no network
            // settings.
            scale.setWspWiFIInfo(null);
            QNLoggerUtil.info(TAG, "connectUserScaleDevice-配网信息为空");
        }
        scale.setUseResistanceEncrypt(device.isSupportEncryptRes());
        if (device.isSupportBuzzer()) {
            QNLoggerUtil.info(TAG, "connectUserScaleDevice-秤端支持蜂鸣器 " + config.getBuzzerMode());
            // DEFAULT leaves the user without a VaScaleConfig. CLOSE maps to DISABLE, OPEN to
            // ENABLE, and any other mode to NO_SET.
            if (config.getBuzzerMode() != QNBuzzerMode.DEFAULT) {
                VaScaleConfig vaScaleConfig = new VaScaleConfig();
                vaScaleConfig.setBuzzerSetting(config.getBuzzerMode() == QNBuzzerMode.CLOSE ? Buzzer.DISABLE :
                        (config.getBuzzerMode() == QNBuzzerMode.OPEN ? Buzzer.ENABLE : Buzzer.NO_SET));
                bleUser.setVaScaleConfig(vaScaleConfig);
            }
        }
        // VA devices take a VA-specific config with the baby-carrying option and are started
        // through the VA service singleton. Only this path keeps the scale and user in fields.
        if (device.isVaScale()) {
            VaCustomConfig config1 = new VaCustomConfig();
            config1.setCloseMeasureFat(config.isCloseMeasureFat());
            config1.setEffectDurable(config.isLongTimeValid());
            config1.setBabyMeasure(config.isBabyCarryingModel());
            bleUser.setVaCustomConfig(config1);
            // Fat grade 1 is used only for the Asia area code; every other area code gives grade
            // 2.
            if (config.getQnAreaType() != QNAreaType.AreaTypeAsia.getCode()) {
                bleUser.setFatGrade(2);
            } else {
                bleUser.setFatGrade(1);
            }

            bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
            scale.setSupportChangeScaleBodyAge(device.isSupportAdjustBodyAge());
            scale.setVaSupportBabyMeasure(device.isSupportBabyCarryingModel());
            scale.setVaSupportBuzzer(device.isSupportBuzzer());
            // Visitor resistance adjustment is switched on for every VA scale, while the WSP paths
            // take it from the device.
            scale.setSupportVisitorResistanceAdjust(true);
            // 启动va服务
            ScaleVAManagerService.getInstance(context).startConnect(context, scale, bleUser);
            this.lastScale = scale;
            this.bleUser = bleUser;
            QNLoggerUtil.info(TAG, "connectUserScaleDevice--开启va蓝牙体脂秤连接服务");
        } else {
            // WSP devices share one custom config. The old and new variants set the same three
            // capability flags and differ only in the service started.
            WspCustomConfig wspCustomConfig = new WspCustomConfig();
            wspCustomConfig.setCloseMeasureFat(config.isCloseMeasureFat());
            wspCustomConfig.setEffectDurable(config.isLongTimeValid());
            bleUser.setWspCustomConfig(wspCustomConfig);

            if (device.isOldWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistance());
                scale.setSupportOverwriteResistance(device.isSupportOverwriteResistance());
                // 启动旧版wsp服务
                ScaleWspBleService.start(context, scale, bleUser);
                QNLoggerUtil.info(TAG, "connectUserScaleDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (device.isNewWspScale()) {
                scale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
                scale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistance());
                scale.setSupportOverwriteResistance(device.isSupportOverwriteResistance());
                // 启动新版wsp服务
                ScaleNewWspService.start(context, scale, bleUser);
                QNLoggerUtil.info(TAG, "connectUserScaleDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                // A device that is neither VA nor old nor new WSP fails here, after the shared
                // configuration has already been written.
                QNLoggerUtil.error(TAG, "connectUserScaleDevice--连接不支持的设备!");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // OK means the connection service was started; connection progress is not reported through
        // this callback.
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        QNLoggerUtil.info(TAG, "connectUserScaleDevice--蓝牙连接服务开启成功,开始连接");
    }
}
