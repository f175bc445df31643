/*
 * Validates a scale connection request, turns the caller's user and settings into device-side user
 * and scale descriptors, and starts one of two background connection services. It also converts
 * weights, removes users stored on the scale, and disconnects devices. In connectWspDevice, the
 * callback, SDK state, arguments and registered listeners are checked first, then a BleUser and a
 * BleScale are built and handed to the service that matches the device generation. The accepted
 * device and user are kept in fields and pushed into the event receivers, and deleteScaleUsers
 * later reads that device to pick its service.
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
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.model.WspOTAInfo;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qingniu.scale.wsp.model.send.VisitUser;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import event.BleEventReceiver;
import unit.UnitConverter;
import util.AlgorithmHelper;
import util.CoordinateFormatter;
import util.QNLogger;
import util.SdkConfig;
import util.WeightConverter;

public class QNBleApi implements QNUnit {

    /**
     * Android context passed to every service start and delete call, so it must outlive the
     * connections it opens.
     */
    private final Context context;
    /**
     * Receiver that is given the device on each accepted connect; it is optional, and
     * connectWspDevice skips it when null.
     */
    private BleEventReceiver bleDeviceReceiver;
    /**
     * Required only when the config carries an OTA config; otherwise it may stay null.
     */
    private OtaEventReceiver otaEventReceiver;
    /**
     * Must be set before connectWspDevice, which rejects the call with ERROR_MISS_DATA_LISTENER
     * while it is null; the same applies to dataEventReceiver below.
     */
    private ScaleEventReceiver scaleEventReceiver;
    private DataEventReceiver dataEventReceiver;
    /**
     * Device from the last connectWspDevice that passed the early checks; deleteScaleUsers reads
     * its decoder type to choose a service, and fails while it is null.
     */
    private QNBleDevice bleDevice;
    /**
     * User from the same call; when the caller gave none, it is the default user built from a
     * placeholder BleUser.
     */
    private QNUser currentUser;
    /**
     * Wi-Fi provisioning data built on the last connect that supplied a Wi-Fi config; a later
     * connect without one leaves the old value here while sending null to the scale.
     */
    private WSPWiFIInfo wifiInfo;

    /**
     * Static, so one init flag is shared by every instance; each public entry point checks it
     * before touching arguments.
     */
    static boolean sdkInitialized;
    /**
     * Static status from the last check that wrote it; it starts as ERROR_NOT_INIT_SDK. Several
     * rejections below report a local CheckStatus instead and leave this value as it was.
     */
    static CheckStatus lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;

    /**
     * 开始连接wsp和业务服务（创建连接蓝牙的客户）
     *
     * @param device   扫描得到的设备并解析成QNBleDevice类型
     * @param config   连接的配置
     * @param callback 操作回调
     */
    public void connectWspDevice(QNBleDevice device, QNWspConfig config, QNResultCallback callback) {
        // Without a callback there is no way to report a result, so the call only logs and
        // returns.
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--还未初始化就调用了此方法");
            return;
        }
        // An empty MAC is treated the same as a null device, because the MAC is what the scale
        // descriptor and services are keyed on.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--device==null");
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }
        if (config == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "QNWspConfig--config==null");
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }

        // Only device type 140 passes this check; any other type gets ERROR_DEVICE_TYPE, and
        // lastCheckStatus is not updated.
        if (device.getDeviceType() != 140) {
            CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--设备异常，该方法只支持wsp双模秤：" + checkStatus.getMsg());
            return;
        }

        // Registering and changing the same user in one call is refused, but only for non-visitor
        // configs; with isVisitor true, both flags may be set, and the visitor branch below
        // ignores them.
        if (!config.isVisitor() && config.isChange() && config.isRegist()) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice-isChange属性和isRegist属性，只允许其中一个为true");
            CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return;
        }

        // The data and scale receivers are both mandatory, and both report the same
        // ERROR_MISS_DATA_LISTENER code, so the caller cannot tell which one is missing.
        if (dataEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--mDataEventReceiver==null");
            lastCheckStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }

        if (scaleEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--mScaleEventReceiver==null");
            lastCheckStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }

        // OTA is optional: a null OTA config skips the OTA receiver check here and the WspOTAInfo
        // setup further down.
        QNBleOTAConfig otaConfig = config.getOtaConfig();
        if (otaConfig != null && otaEventReceiver == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--mQNBleOTAEventReceiver==null");
            lastCheckStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }

        // Any status for a failed checkBle is left to checkBle itself, which is handed the
        // callback.
        if (!checkBle(callback)) {
            return;
        }

        BleUser wspUser;
        QNUser qnUser = config.getCurUser();
        // With no user given, a placeholder BleUser (index and key -1, birthday now, no visitor
        // mode, no sync) is made and mirrored into a QNUser, so the code below can read qnUser
        // either way. The user checks further down run only when config.getCurUser() is non-null,
        // so this placeholder skips them.
        if (qnUser == null) {
            //如果开发者之前传入null用户,则做默认用户
            wspUser = new BleUser();
            wspUser.setVisitorMode(false);
            wspUser.setNeedSyncUserInfo(false);
            wspUser.setUserIndex(-1);
            wspUser.setUserKey(-1);
            wspUser.setBirthday(new Date());

            qnUser = new QNUser();
            qnUser.fromBleUser(wspUser);

            QNLogger.info("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--未设置用户信息直接进行配网");
        } else {
            wspUser = qnUser.toBleUser(qnUser, device.isUserScale());
        }

        // These flags are applied after the user is built in either branch, so they hold for both
        // the caller's user and the placeholder.
        wspUser.setCloseMeasureBodyFat(!qnUser.isMeasureFat());
        wspUser.setHideIndicator(!qnUser.isIndicateDis());
        wspUser.setHideWeight(config.isHideWeight());
        wspUser.setCloseHeartRate(config.isCloseHeartRate());

        wspUser.setBleTransfer(config.isBleTransfer());

        // Coordinates matter only for devices that support bow. Giving just one of the two
        // coordinates is logged and tolerated, while two values that fail validation reject the
        // call.
        if (device.isSupportBow()) {
            String longitude = config.getLongitude();
            String latitude = config.getLatitude();
            if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
                if (CoordinateFormatter.isValid(longitude) && CoordinateFormatter.isValid(latitude)) {
                    // This writes the formatted values back into the caller's config object, which
                    // is where bleScale later reads them from.
                    config.setLongitude(CoordinateFormatter.format(longitude));
                    config.setLatitude(CoordinateFormatter.format(latitude));
                } else {
                    QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--bow秤QNWspConfig设置的经纬度格式不匹配");
                    lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                    callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
                    return;
                }
            } else {
                QNLogger.info("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--bow秤QNWspConfig没有同时设置经纬度");
            }
        }

        // The device and user are recorded, and the receivers updated, before the algorithm,
        // secret, index and Wi-Fi checks, so a later rejection still leaves this new device and
        // user in place.
        this.bleDevice = device;
        this.currentUser = qnUser;
        // bleDeviceReceiver is optional, so it is updated only when present; the other receivers
        // were already required non-null above, except otaEventReceiver when no OTA config was
        // given.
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

        // The unit is written into the shared ScaleConfigManager singleton, so it affects any
        // scale service that reads that config. A null QNConfig falls back to unit 0 before
        // conversion.
        QNConfig mQNConfig = QNConfigManager.getInstance().getQNConfig();
        int unitType = UnitConverter.toScaleUnit(mQNConfig == null ? 0 : mQNConfig.getUnit());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(unitType);
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

        BleScale bleScale = new BleScale();

        // Algorithm choice is a chain of overrides. A -1 match rejects the call; a match of 0 or
        // 10 falls back to the device default; a valid selfhood replaces whatever came before; and
        // a device default of 1 forces 1 over everything. For example, match 0, device default 3
        // and invalid selfhood give 3, while a device default of 1 gives 1 whatever the selfhood.
        int algorithm = AlgorithmHelper.matchAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());
        if (algorithm == -1) {
            lastCheckStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--匹配算法失败:" + lastCheckStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = device.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (device.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        QNLogger.debug("QNBleApi-qnsdkX-2.26.3", "selfhood:" + qnUser.getSelfhood() + " fmf: " + SdkConfig.fmf);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(device.getMac());
        bleScale.setModelId(device.getModeId());

        bleScale.setSupportBow(device.isSupportBow());
        // A Bluetooth name equal to this exact string, compared case-sensitively, sets a dedicated
        // flag on the scale descriptor.
        if ("QardioBase X".equals(device.getBluetoothName())) {
            bleScale.setQardioScale(true);
        }
        //如果设置了经纬度，则使用用户设置的经纬度（格式化过）
        bleScale.setLongitude(config.getLongitude());
        bleScale.setLatitude(config.getLatitude());
        bleScale.setReadSN(config.isReadSN());
        bleScale.setDelayScreenOff(config.isDelayScreenOff());
        bleScale.setSupportWSPReadSN(device.isSupportReadSN());

        // Only the OTA data and OTA version are copied into the descriptor; nothing else from the
        // OTA config is passed on.
        if (otaConfig != null) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            wspOTAInfo.setOTAData(otaConfig.getOTAData());
            wspOTAInfo.setOTAVer(otaConfig.getOTAVer());
            bleScale.setWspOTAInfo(wspOTAInfo);
        }

        bleScale.setSupportWSPReadDeviceInfo(device.isSupportReadDeviceInfo());


        QNLogger.debug("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--秤类型:" + device.getDeviceType());
        QNLogger.debug("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--DecoderDeviceType:" + device.getDecoderDeviceType());
        bleScale.setScaleCategory(device.getDecoderDeviceType());
        // The chosen algorithm is converted into the device-side code together with the user's
        // athlete type. The eight-electrode branch below then overwrites that code with 7, so the
        // eight-electrode flag wins over the algorithm chosen above.
        wspUser.setAlgorithm(AlgorithmHelper.toWspAlgorithm(wspUser.getAthleteType(), algorithm));
        QNLogger.debug("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--使用算法:" + algorithm + ", 转化后的wsp算法：" + wspUser.getAlgorithm());

        //是否支持8电极
        if (device.isSupportEightElectrodes()) {
            bleScale.setSupportWSPEight(true);

            //设置8电极算法
            wspUser.setAlgorithm(7);
        }

        //如果删除用户列表不为空，则赋值给删除配置
        if (!config.getDeleteUsers().isEmpty()) {
            // getDeleteUsers must not return null here. Each index becomes a VisitUser in the
            // shared WspUserDeleteConfig singleton, and an empty list leaves whatever that
            // singleton held before.
            List<VisitUser> visitUsers = new ArrayList<>();
            for (Integer num : config.getDeleteUsers()) {
                VisitUser visitUser = new VisitUser();
                visitUser.setUserIndex(num);
                visitUsers.add(visitUser);
            }

            WspUserDeleteConfig.getInstance().setDeleteUser(visitUsers);
        }


        // Visitor mode wins over register and change. Otherwise, registration resets the index to
        // -1 and requires a secret from 1 to 9999. A non-visitor user that is neither registering
        // nor in visitor mode must have an index from 1 to 8, and only then does isChange turn on
        // user-info sync.
        if (config.getCurUser() != null) {
            if (config.isVisitor()) {
                wspUser.setVisitorMode(true);
                wspUser.setNeedSyncUserInfo(true);
            } else {
                if (config.isRegist()) {
                    wspUser.setUserIndex(-1);
                    if (config.getCurUser().getSecret() < 1 || config.getCurUser().getSecret() > 9999) {
                        QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--传入的用户secret错误：" + config.getCurUser().getSecret());
                        CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_SECRET;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    }
                } else if (!wspUser.isVisitorMode()) {
                    if (config.getCurUser().getIndex() < 1 || config.getCurUser().getIndex() > 8) {
                        QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--QNWspConfig中传入的用户index错误：" + config.getCurUser().getIndex());
                        CheckStatus checkStatus = CheckStatus.ERROR_WSP_USER_INDEX;
                        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                        return;
                    }

                    if (config.isChange()) {
                        // 修改
                        wspUser.setNeedSyncUserInfo(true);
                    }
                }
            }
        }

        if (config.getWifiConfig() != null) {

            if (TextUtils.isEmpty(config.getWifiConfig().getSsid())) {
                QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice-wifi 配置名称为null");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            // Of the two URLs, at least one must be present. An empty serve URL is then filled
            // from dataUrl, which writes into the caller's Wi-Fi config object.
            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && TextUtils.isEmpty(config.getDataUrl())) {
                QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice-dataUrl和ServeUrl 均为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getWifiConfig().getServeUrl()) && !TextUtils.isEmpty(config.getDataUrl())) {
                QNLogger.info("QNBleApi-qnsdkX-2.26.3", "connectWspDevice-将dataUrl赋值给ServeUrl");
                config.getWifiConfig().setServeUrl(config.getDataUrl());
            }

            if (TextUtils.isEmpty(config.getOtaUrl())) {
                QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice-otaUrl 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            if (TextUtils.isEmpty(config.getEncryption())) {
                QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice-encryption 为空");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            // The encryption key must be exactly 16 characters; for example, a 15- or 17-character
            // key is rejected with ERROR_ILLEGAL_ARGUMENT.
            if (config.getEncryption().length() != 16) {
                QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice-encryption密钥长度错误，长度应该为16");
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return;
            }

            // The Wi-Fi info is stored in the field as well as on the scale descriptor, so it
            // remains after this call returns.
            wifiInfo = new WSPWiFIInfo();
            wifiInfo.setEncryptionKey(config.getEncryption());
            wifiInfo.setFotaUrl(config.getOtaUrl());
            wifiInfo.setServerUrl(config.getWifiConfig().getServeUrl());
            wifiInfo.setWifiPassword(config.getWifiConfig().getPwd());
            wifiInfo.setWifiName(config.getWifiConfig().getSsid());

            // 只记录WiFi名称，不记录密码和密钥
            QNLogger.debug("QNBleApi-qnsdkX-2.26.3", "connectWspDevice-设置的WiFi信息为：" + config.getWifiConfig().getSsid());

            bleScale.setWspWiFIInfo(wifiInfo);
        } else {
            bleScale.setWspWiFIInfo(null);
            QNLogger.debug("QNBleApi-qnsdkX-2.26.3", "connectWspDevice-配网信息为空");
        }

        // Both service branches copy the same two support flags and differ only in which service
        // they start. A device that is neither old nor new generation returns here without calling
        // the callback.
        if (device.isOldWspScale()) {
           // 旧双模秤连接服务
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());

            ScaleWspBleService.start(context, bleScale, wspUser);
            QNLogger.info("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--开启wsp蓝牙体脂秤连接服务");
        } else if (device.isNewWspScale()) {
            //新双模秤连接服务
            bleScale.setSupportIdentifyWeight(device.isSupportUpdateIdentifyWeight());
            bleScale.setSupportVisitorResistanceAdjust(device.isSupportVisitorResistanceAdjust());

            ScaleNewWspService.start(context, bleScale, wspUser);
            QNLogger.info("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--开启新版wsp蓝牙体脂秤连接服务");
        } else {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--连接不支持的设备!");
            return;
        }

        // OK is reported only after one of the two services has been started; it means the service
        // was launched, not that the device is connected.
        lastCheckStatus = CheckStatus.OK;
        callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
        QNLogger.info("QNBleApi-qnsdkX-2.26.3", "connectWspDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * 重量转换
     *
     * @param weight 待转化的重量
     * @param unit   目标单位
     * @return 返回转化后的重量
     */
    public double convertWeight(double weight, int unit) {
        // The target unit is first mapped to the scale's unit code, and that code is what the
        // converter works with.
        return WeightConverter.convert(weight, UnitConverter.toScaleUnit(unit));
    }

    /**
     * 重量转换，以文本返回
     *
     * @param weight 待转化的重量
     * @param unit   目标单位
     * @return 返回转化后的重量文本
     */
    @Deprecated
    public String convertWeightWithTargetUnit(double weight, int unit) {
        // Uses the same unit mapping as convertWeight but returns formatted text instead of a
        // number.
        return WeightConverter.convertToText(weight, UnitConverter.toScaleUnit(unit));
    }

    /**
     * 删除秤上的用户
     * @param indexs
     * @param callback
     */
    public void deleteScaleUsers(List<Integer> indexs, QNResultCallback callback){
        // Any path that leaves this false, whether no recorded device, an unlisted decoder type or
        // a service that returns false, is reported as ERROR_DEVICE_TYPE.
        boolean isDelete = false;
        if(bleDevice != null){
            int decodeDeviceType = bleDevice.getDecoderDeviceType();
            switch(decodeDeviceType) {
                // Decoder types 128, 129, 134 and 143 all go to the same manager singleton; 131
                // and 132 go to the old and new dual-mode services.
                case 128:
                case 129:
                    isDelete = ScaleVAManagerService.getInstance(context).deleteUser(indexs);
                    break;
                case 131:
                    isDelete = ScaleWspBleService.deleteUser(context,indexs);
                    break;
                case 132:
                    isDelete = ScaleNewWspService.deleteUser(context,indexs);
                    break;
                case 134:
                case 143:
                    isDelete = ScaleVAManagerService.getInstance(context).deleteUser(indexs);
                    break;
                default: {
                    isDelete = false;
                }
            }
        }
        CheckStatus checkStatus = CheckStatus.ERROR_DEVICE_TYPE;
        if (isDelete){
            checkStatus = CheckStatus.OK;
        }
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
    }

    /**
     * 断开连接的设备
     *
     * @param device   待断开的设备,为null时回调参数错误
     * @param callback 结果回调,不能为空
     */
    public void disconnectDevice(QNBleDevice device, QNResultCallback callback) {
        // Both disconnect overloads run the same callback and init checks in the same order before
        // delegating to doDisconnectDevice.
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "disconnectDevice--未初始化就调用了此方法");
            lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            return;
        }
        if (null == device) {
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "disconnectDevice--设置断开的设备为Null");
            return;
        }
        // Only the MAC of the device object is used, so any device whose MAC matches the
        // connection will do.
        String mac = device.getMac();
        doDisconnectDevice(mac, callback);
    }

    /**
     * 断开连接的设备
     *
     * @param mac      待断开的设备地址
     * @param callback 操作回调,不能为空
     */
    public void disconnectDevice(String mac, QNResultCallback callback) {
        if (callback == null) {
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "disconnectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastCheckStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "disconnectDevice--还未初始化就调用了此方法");
            return;
        }
        // Null and empty MAC strings are both rejected as illegal arguments.
        if (TextUtils.isEmpty(mac)) {
            lastCheckStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastCheckStatus.getCode(), lastCheckStatus.getMsg());
            QNLogger.error("QNBleApi-qnsdkX-2.26.3", "设置断开的设备mac为Null");
            return;
        }

        doDisconnectDevice(mac, callback);
    }

    /**
     * 断开连接的尺子设备
     *
     * @param device   待断开的设备
     * @param callback 结果回调,不能为空
     */
    public void disconnectRulerDevice(QNBleRulerDevice device, QNResultCallback callback) {
        // Goes through the String overload, so the callback, init and empty-MAC checks apply to
        // ruler devices too.
        disconnectDevice(device.getMac(), callback);
    }

}
