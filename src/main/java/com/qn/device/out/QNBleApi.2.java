/*
 * Acts as the SDK entry point for a phone app that talks to Bluetooth scales. It validates a
 * packed configuration file against the app id and package name. It checks that Bluetooth and
 * location are ready, and turns scan broadcasts and user data into device, user and
 * protocol-handler objects. Every public builder reports its outcome through QNResultCallback with
 * a CheckStatus code and returns null on failure. Most outcomes are also stored in the static
 * lastStatus, and the static sdkInitialized flag must be true before most builders will run.
 * buildProtocolHandler also stores the device and user it was given; applyOta reads them later, so
 * it only works after a successful handler build.
 */
package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import com.qingniu.qnble.scanner.BleScanManager;
import com.qingniu.qnble.scanner.ScanRecord;
import com.qingniu.qnble.scanner.ScanResult;
import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleConfig;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.utils.ScaleBleUtils;
import com.qn.device.bean.FileData;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import convert.UnitConverter;
import util.AlgorithmHelper;
import util.DateHelper;
import util.FileDataParser;
import util.ScanValidator;
import util.SdkConfig;
import util.SdkLogger;

/**
 * 软件开发包主类，用户通过此类实现所需功能，通过接口回调获取数据
 * 
 */
public class QNBleApi implements QNUnit {

    /**
     * Static, so it is shared by every instance. It holds the most recent failure or OK status
     * written by these methods, and starts as "not initialized" until something overwrites it.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Static gate checked first (after any null-callback check) by the builders; while false they
     * report ERROR_NOT_INIT_SDK and return null. Nothing in the shown code sets it.
     */
    static boolean sdkInitialized = false;
    /**
     * Rebuilt by decodeFileData from the comma-separated package list in the config file; it is
     * cleared first, so a file without a list leaves it empty.
     */
    private final List<String> packageNames = new ArrayList<>();
    private final Context context;
    /**
     * Compared case-insensitively with the app id inside the decoded config file; the same value
     * is passed to updateFromServer.
     */
    private String appId;
    /**
     * Set only by a successful pass through buildProtocolHandler's argument checks; applyOta needs
     * it to be non-null.
     */
    private QNBleDevice bleDevice;
    private QNUser user;
    /**
     * Both receivers must be non-null before buildProtocolHandler will succeed; that method hands
     * them the chosen device and user.
     */
    private DataEventReceiver dataEventReceiver;
    private ScaleEventReceiver scaleEventReceiver;

    
    /**
     * Unpacks and parses the config string, rejects it on an app id or package mismatch, applies
     * it to SdkConfig, and then calls finishInit. For a server-type-0 file read offline, it also
     * starts a server refresh after finishInit.
     */
    private void decodeFileData(String decodeData, boolean isOnline, QNResultCallback callback) {
        // The parameter is reused: after this line it holds the unpacked text, which is what the
        // parse step and the error log see.
        decodeData = YLPacker.unpack(decodeData);
        FileData fileData = FileDataParser.parse(decodeData);

        // A null parse result stops here with ERROR_INIT_FILE, before any of the checks or
        // SdkConfig changes below.
        if (fileData == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "decodeFileData--解析出来的数据异常：" + decodeData);
            lastStatus = CheckStatus.ERROR_INIT_FILE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else {
            SdkLogger.debug("QNBleApi-qnsdkX-2.26.3", "decodeFileData--fileData：" + fileData);
        }

        // The online path only guards against going backwards: an older timestamp, or a file for a
        // different app id than SdkConfig holds, is ignored. finishInit still runs, so the
        // settings already in SdkConfig stay in force.
        if (isOnline) {
            // Example: if lastUpdateTime is 200 and the downloaded file says 150, 200 > 150, so
            // the file is skipped. Equal timestamps pass on to the checks below.
            if (SdkConfig.lastUpdateTime > fileData.getUpdateTimeStamp()
                    || !SdkConfig.appId.equals(fileData.getAppId())) {
                // 版本号比本地配置低，或本地配置中存储的app_id和联网接口并不相同，则此次配置无效，即便此次配置合法
                finishInit(callback);
                return;
            }
        }
        // Case-insensitive, so "AbC" and "abc" match. The online check above uses exact equals
        // against SdkConfig.appId instead.
        if (!appId.equalsIgnoreCase(fileData.getAppId())) {
            // 传入的app_id和配置文件中的id不同
            lastStatus = CheckStatus.ERROR_INVALIDATE_APP_ID;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // An empty or null package list means no package restriction at all.
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // This is a substring test on the raw comma-separated text, not on split names. For
            // example, "com.a.app,com.b.app" accepts "com.b.app".
            if (!fileData.getPackageNameArray().contains(context.getPackageName())) {
                lastStatus = CheckStatus.ERROR_PACKAGE_NAME;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        }
        // 应用配置文件中的配置
        SdkConfig.apply(fileData);
        // The server refresh is only wanted when the file is server type 0 and came from the
        // offline path; an online file never triggers another fetch.
        boolean updateFile = false;
        if (fileData.getServerType() == 0 && !isOnline) {
            updateFile = true;
        }

        // Runs after SdkConfig.apply, so the field tracks the last file that passed every check.
        packageNames.clear();
        if (!TextUtils.isEmpty(fileData.getPackageNameArray())) {
            // Splits only on commas; spaces around names are kept as part of each entry.
            String[] names = fileData.getPackageNameArray().split(",");
            packageNames.addAll(Arrays.asList(names));
        }

        // In both branches finishInit runs before any server refresh, so callers get their init
        // result without waiting for the network.
        if (updateFile) {
            SdkLogger.info("decodeFileData--联网检查配置文件合法性");
            finishInit(callback);
            // Uses the caller-supplied appId, which at this point has matched the file's id
            // ignoring case.
            updateFromServer(appId);
        } else {
            finishInit(callback);
            SdkLogger.info("decodeFileData--离线检查配置文件合法性");
        }
    }

    /**
     * 检查蓝牙是否可用以及定位权限情况
     * 
     * @param callback 结果回调callback
     * @return true:通过；false：不通过
     */
    private boolean checkBle(QNResultCallback callback) {
        // 判断蓝牙适配器是否存在
        if (!BleUtils.isSupportBLE(context)) {
            // The checks run in a fixed order: BLE support, then adapter enabled, then location
            // permission. Only the first failure is reported, and the callback fires once before
            // returning false.
            lastStatus = CheckStatus.ERROR_BLUETOOTH_UNSUPPORTED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "checkBle--不支持蓝牙BLE");
            return false;
        }
        // 判断蓝牙是否打开
        if (!BleUtils.isEnable(context)) {
            lastStatus = CheckStatus.ERROR_BLUETOOTH_CLOSED;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "checkBle--没有开启蓝牙");
            return false;
        }
        // Defaults to false, so when no QNConfig exists the location permission is checked.
        boolean isNotCheckGPS = false;
        // The location checks are skipped entirely in Android 12 mode, or when the config opts out
        // of GPS checking.
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        if (config != null) {
            isNotCheckGPS = config.isNotCheckGPS();
        }
        // 判断定位功能是否有权限
        if (!BleUtils.isRunOnAndroid12Mode(context) && !isNotCheckGPS) {
            //android 12以下的模式判断定位权限
            if (!BleUtils.hasLocationPermission(context)) {
                // Missing permission fails the check. Location services being switched off, tested
                // next, only logs and still returns true.
                lastStatus = CheckStatus.ERROR_LOCATION_PERMISSION;
                callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "checkBle--没有定位权限");
                return false;
            }
            if (!BleUtils.isLocationOpen(context)) {
                // 部分机型没有开启定位功能时扫描不到蓝牙设备，仅作提示
                SdkLogger.info("QNBleApi-qnsdkX-2.26.3", "checkBle--没有开启定位功能，可能导致扫描不到设备");
            }
        }
        // Reached when every applicable check passed; callback is called only on failure, so
        // success is reported solely by this return value.
        return true;
    }

    /**
     * 升级接口，用于升级秤的固件。
     *
     * @param updateFile otaData 升级包文件数据
     * @param qnResultCallback 升级结果回调
     */
    
    public void applyOta(byte[] updateFile, QNResultCallback qnResultCallback) {
        // Local status only: unlike the builders, applyOta does not write lastStatus.
        CheckStatus status;
        // Needs both fields set by an earlier successful buildProtocolHandler; otherwise the
        // result is ERROR_DEVICE_TYPE.
        if (user != null && bleDevice != null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "调用applyData 分支1");
            boolean isSuc = false;
            // Only VA scales are handed to ScaleVAManagerService. For any other device isSuc stays
            // false, which also yields ERROR_DEVICE_TYPE.
            if (bleDevice.isVaScale()) {
                isSuc = ScaleVAManagerService.getInstance(context)
                        .applyOta(updateFile, otaListener);
            }
            // OK only means the service accepted the package. Progress and the final outcome of
            // the update go to otaListener, not to qnResultCallback.
            if (isSuc) {
                status = CheckStatus.OK;
            } else {
                status = CheckStatus.ERROR_DEVICE_TYPE;
            }
        } else {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "调用applyData 分支2");
            status = CheckStatus.ERROR_DEVICE_TYPE;
        }
        // Called exactly once on every path, after the decision is made.
        qnResultCallback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * 根据广播数据进行广播对象的初始化
     *
     */
    public QNBleBroadcastDevice buildBroadcastDevice(BluetoothDevice device, int rssi, byte[] broadcast,
                                                     QNResultCallback callback) {
        // No null check on callback is made here, unlike buildDevice.
        if (!sdkInitialized) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The raw broadcast bytes are parsed and wrapped in a ScanResult with no scan-record
        // timestamp source, so the same QN-scale and validity checks used for scanning can run on
        // it.
        ScanRecord record = ScanRecord.parseFromBytes(broadcast);
        ScanResult mScanResult = new ScanResult(device, record, rssi, null);

        // The type is read before validation but only used once both validity checks below have
        // passed.
        int type = ScaleBleUtils.checkScaleType(mScanResult);

        // Failing either the QN-scale test or ScanValidator reports ERROR_ILLEGAL_ARGUMENT, before
        // the type is considered.
        if (!ScaleBleUtils.isQNScale(mScanResult) || !ScanValidator.isValid(mScanResult)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildBroadcastDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only types 121 and 120 produce a broadcast device. A valid QN scale of any other type is
        // reported as ERROR_DEVICE_TYPE.
        if (type == 121 || type == 120) {
            QNBleBroadcastDevice device1 = new QNBleBroadcastDevice();
            device1.buildData(context, mScanResult);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return device1;
        } else {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildBroadcastDevice--不是广播秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 将蓝牙扫描的信息转换为本地信息，需要在获取广播信息被回调后，主动调用此方法获取到本地对象
     * 
     * @param device 设备信息对象
     * @param rssi 设备的信号质量
     * @param broadcast 设备广播信息
     * @param callback 结果回调callback
     * @return QNBleDevice
     */
    public QNBleDevice buildDevice(BluetoothDevice device, int rssi, byte[] broadcast,
            QNResultCallback callback) {
        // With no callback, there is nowhere to report a status, so it returns null and only logs;
        // lastStatus is left unchanged.
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildDevice--callback==null");
            return null;
        }
        // Order of checks: callback, init flag, arguments, then broadcast parsing. The first
        // failure wins.
        if (!sdkInitialized) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildDevice--还未初始化就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Only device and broadcast are null-checked; any rssi value is passed through.
        if (device == null || broadcast == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildDevice--参数为null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        
        // This local shadows the field of the same name, so building a device does not change what
        // applyOta or the receivers use.
        QNBleDevice bleDevice = new QNBleDevice().parseBroadcast(device, rssi, broadcast);
        if (bleDevice == null) {
            // A null parse always reports ERROR_ILLEGAL_ARGUMENT; this test only decides whether
            // the error is also logged.
            if(!BleScanManager.isRenphoAppId()){
                //常规
                SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildDevice--广播数据异常");
            }
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Success does not call the callback or update lastStatus; the non-null return is the only
        // success signal.
        return bleDevice;
    }

    /**
     * flutter 插件专用。
     * 创建蓝牙设备
     */
    @Deprecated
    public QNBleDevice buildFlutterDevice(String modeId, String mac){
        // Skips the init check and every validation, and reports nothing; the result depends only
        // on QNBleDevice's own initializer.
        return new QNBleDevice().initWithModeIdAndMac(modeId, mac);
    }

    /**
     * 将蓝牙扫描的信息转换为本地信息，需要在获取广播信息被回调后，主动调用此方法获取到本地对象
     * 
     * @param device 设备信息对象
     * @param rssi 设备的信号质量
     * @param broadcast 设备广播信息
     * @param callback 结果回调callback
     * @return QNBleKitchenDevice
     */
    public QNBleKitchenDevice buildKitchenDevice(BluetoothDevice device, int rssi, byte[] broadcast,
            QNResultCallback callback) {
        // Same flow as buildBroadcastDevice: init check, parse the bytes into a ScanResult,
        // validate it, then choose by scale type.
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildKitchenDevice--还未初始化就调用了此方法");
            return null;
        }
        // Parsing happens before the validity checks, so malformed bytes are judged by
        // ScanValidator and the QN-scale test rather than rejected here.
        ScanRecord record = ScanRecord.parseFromBytes(broadcast);
        ScanResult mScanResult = new ScanResult(device, record, rssi, null);

        int type = ScaleBleUtils.checkScaleType(mScanResult);

        if (!ScaleBleUtils.isQNScale(mScanResult) || !ScanValidator.isValid(mScanResult)) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildKitchenDevice--参数异常");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Types 123 and 101 both build a kitchen device. They differ only in the boolean given to
        // buildData: false for 123, true for 101.
        if (type == 123) {
            QNBleKitchenDevice mDevice = new QNBleKitchenDevice();
            mDevice.buildData(mScanResult, false);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return mDevice;
        } else if (type == 101) {
            QNBleKitchenDevice mDevice = new QNBleKitchenDevice();
            mDevice.buildData(mScanResult, true);
            lastStatus = CheckStatus.OK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return mDevice;
        } else {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildKitchenDevice--不是厨房秤");
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
    }

    /**
     * 创建协议包处理类
     * 
     * @param device 本地设备对象
     * @param qnUser 用户属性对象
     * @param delegate 协议层回调
     * @param callback 结果回调callback
     * @return QNBleProtocolHandler
     */
    public QNBleProtocolHandler buildProtocolHandler(QNBleDevice device, QNUser qnUser,
            QNBleProtocolDelegate delegate, QNResultCallback callback) {
        // Checks arguments and listeners, stores device and user, pushes unit settings into the
        // shared scale config, picks an algorithm and builds the handler. Each failure sets
        // lastStatus, calls back and returns null.
        SdkLogger.info("QNBleApi-qnsdkX-2.26.3", "buildProtocolHandler---------------");
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildProtocolHandler------还未初始化就调用了此方法");
            return null;
        }
        // A device with an empty MAC is treated like a null device, since the MAC is later copied
        // into BleScale.
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildProtocolHandler--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (qnUser == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildProtocolHandler--user==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (delegate == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildProtocolHandler--delegate==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Both receivers are required. Either missing gives ERROR_MISS_DATA_LISTENER, which
        // callers can tell apart from bad arguments.
        if (dataEventReceiver == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildProtocolHandler--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (scaleEventReceiver == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildProtocolHandler--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // The conversion below depends on whether this is a user scale, so the same QNUser can
        // convert differently per device.
        boolean isUserScale = device.isUserScale(); // 是否是用户秤
        // A null result is reported as a gender error, even though buildUser already restricts
        // gender to "male" or "female".
        BleUser mUser = qnUser.toBleUser(qnUser, isUserScale);
        if (mUser == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildProtocolHandler--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Stored before the unit and algorithm steps, so an algorithm failure below still leaves
        // these fields and the receivers updated.
        bleDevice = device;
        this.user = qnUser;
        if(null!=dataEventReceiver){
            dataEventReceiver.setDevice(this.bleDevice);
            dataEventReceiver.setUser(this.user);
        }
        if(null!=scaleEventReceiver){
            scaleEventReceiver.setDevice(this.bleDevice);
            scaleEventReceiver.setUser(this.user);
        }

        // Without a QNConfig the unit index defaults to 0 and the height unit is left as it was.
        QNConfig config = QNConfigManager.getInstance().getQNConfig();
        int unit = 0;
        if (config != null) {
            unit = config.getUnit();
        }
        // The SDK unit index is mapped into the scale's own unit numbering before being written
        // into the shared config.
        int scaleUnit = UnitConverter.toScaleUnit(unit);
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(scaleUnit);
        // Height units are shifted by one: config value 0 becomes 1 and 1 becomes 2. Any other
        // value leaves the previous scale setting unchanged.
        if(config!=null){
            if(config.getHeightUnit() == 0){
                scaleConfig.setHeightUnit(1);
            } else if (1 == config.getHeightUnit()) {
                scaleConfig.setHeightUnit(2);
            }
        }
        // The scale config is a shared singleton, so these unit changes affect later handlers too,
        // even if this call fails afterwards.
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        BleScale bleScale = new BleScale();
        // The same shape/goal check as buildUser, repeated here because a QNUser could come from
        // elsewhere. A result of -1 fails with ERROR_USER_SHAPE_GOAL_TYPE.
        int type = AlgorithmHelper.getAlgorithmType(qnUser.getUserShape(), qnUser.getUserGoal());
        if (type == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildProtocolHandler--匹配算法失败:" + lastStatus.getMsg());
            return null;
        }
        // 算法为0或10时使用设备自身的算法
        if (type == 0 || type == 10) {
            type = device.getDefaultAlgorithm();
        }
        
        // A valid selfhood value wins over both the matched type and the device default. For
        // example, a match of 10 first becomes the device default, then is replaced by selfhood if
        // it is valid.
        if(qnUser.isSelfhoodValid()){
            type=qnUser.getSelfhood();
        }
        
        // BleScale is assembled only after every check has passed, from the final algorithm and
        // the device's MAC, category and model id.
        bleScale.setAlgorithm(type);
        bleScale.setMac(device.getMac());
        bleScale.setScaleCategory(device.getScaleCategory());
        bleScale.setModelId(device.getModeId());
        lastStatus = CheckStatus.OK;
        callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        // The handler receives the converted BleUser but the stored QNBleDevice, so device-side
        // callbacks see the same object the receivers hold.
        return new QNBleProtocolHandler(bleScale, mUser, this.bleDevice, delegate, context);
    }

    /**
     * 创建本地对象。 构建一个用户对象，其中包含了用户的详细信息
     * 
     * @param userId 用户id
     * @param height 身高
     * @param gender 性别，male 或 female
     * @param birthDay 生日
     * @param athleteType 运动模式
     * @param userShape 身材类型
     * @param userGoal 身材目标
     * @param clothesWeight 衣服重量
     * @param index index
     * @param secret secret
     * @param callback 结果回调callback
     * @return QNUser
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
            int athleteType, UserShape userShape, UserGoal userGoal, double clothesWeight, int index, int secret,
            QNResultCallback callback) {
        // Passes a null QNIndicateConfig; every other value goes unchanged to the full overload.
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal,
                clothesWeight, index, secret, null, callback);
    }
    
    /**
     * 创建本地对象，可附带 QNIndicateConfig 配置
     * @param userId 用户id
     * @param height 身高
     * @param gender 性别，male 或 female
     * @param birthDay 生日
     * @param athleteType 运动模式
     * @param userShape 身材类型
     * @param userGoal 身材目标
     * @param clothesWeight 衣服重量
     * @param index index
     * @param secret secret
     * @param config QNIndicateConfig 配置，可为null
     * @param callback 结果回调callback
     * @return QNUser
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
            int athleteType, UserShape userShape, UserGoal userGoal, double clothesWeight, int index, int secret,QNIndicateConfig config,
            QNResultCallback callback) {
        // Validation order: callback, init flag, shape, goal, gender, userId, birthday, athlete
        // type, shape/goal match, clothes weight, index, secret. Only the first failure is
        // reported.
        if (callback == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildUser--callback==null");
            return null;
        }
        if (!sdkInitialized) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildUser--还未初始化SDK就调用了此方法");
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Shape and goal are null-checked before the algorithm match below, which reads their
        // codes for its log.
        if (userShape == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildUser--userShape==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (userGoal == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildUser--userGoal==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Case-sensitive: "Male" or "FEMALE" is rejected with ERROR_USER_GENDER.
        if (gender == null || !(gender.equals("male") || gender.equals("female"))) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildUser--设置gender异常;gender:" + gender);
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // Only null is rejected; an empty userId is accepted. Height is never validated in this
        // method.
        if (userId == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildUser--userId==null");
            lastStatus = CheckStatus.ERROR_USER_ID_EMPTY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        if (birthDay == null) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildUser--birthDay==null");
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 检测年龄是否合法
        if (DateHelper.checkBirthday(birthDay) < 0) {
            // A negative result from checkBirthday rejects the date; zero or positive passes.
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3",
                    "buildUser--设置birthDay异常;birthDay:" + DateHelper.formatDate(birthDay));
            lastStatus = CheckStatus.ERROR_USER_BIRTHDAY;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 检测用户模式
        if (athleteType != 0 && athleteType != 1) {
            // Only athlete types 0 and 1 are accepted; for example, 2 fails with
            // ERROR_USER_ATHLETE_TYPE.
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildUser--模式设置参数异常");
            lastStatus = CheckStatus.ERROR_USER_ATHLETE_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Combinations that have no algorithm are rejected now, rather than later in
        // buildProtocolHandler.
        if (AlgorithmHelper.getAlgorithmType(userShape, userGoal) == -1) {
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3",
                    "buildUser--算法匹配失败:" + "userShape:" + userShape.getCode() + ";userGoal:"
                            + userGoal.getCode());
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // 判断衣服的重量
        if (clothesWeight < 0) {
            // Zero clothes weight is allowed; only negative values fail.
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3", "buildUser--clothesWeight小于0:" + clothesWeight);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }
        // Index and secret accept zero, which is what the shorter overloads pass in.
        if(index<0){
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3","buildUser--index:"+index);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(),lastStatus.getMsg());
            return null;
        }
        if(secret<0){
            SdkLogger.error("QNBleApi-qnsdkX-2.26.3","buildUser--secret:"+secret);
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return null;
        }

        // The optional config may be null and is handed to QNUser.init as is.
        QNUser qnUser = new QNUser().init(userId, height, gender, birthDay,
                athleteType, userShape, userGoal, clothesWeight, index, secret, config);
        // Success uses a local status, so lastStatus keeps whatever an earlier call left there.
        CheckStatus status = CheckStatus.OK;
        callback.onResult(status.getCode(), status.getMsg());
        return qnUser;
    }
    
    /**
     * 创建本地对象。 构建一个用户对象，其中包含了用户的详细信息
     * 
     * @param userId 用户id
     * @param height 身高
     * @param gender 性别，male 或 female
     * @param birthDay 生日
     * @param athleteType 模式
     * @param userShape 身材
     * @param userGoal 身体目标
     * @param clothesWeight 衣服重量
     * @param callback 结果回调callback
     * @return QNUser
     */

    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
            int athleteType, UserShape userShape, UserGoal userGoal, double clothesWeight,
            QNResultCallback callback) {
        // Fills index and secret with 0, then goes through the no-config overload to the full one.
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal,
                clothesWeight, 0, 0, callback);
    }

    /**
     * 创建本地对象。 构建一个用户对象，其中包含了用户的详细信息
     * 
     * @param userId 用户id
     * @param height 身高
     * @param gender 性别，male 或 female
     * @param birthDay 生日
     * @param athleteType 模式
     * @param userShape 身材
     * @param userGoal 身体目标
     * @param callback 结果回调callback
     * @return QNUser
     */

    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
            int athleteType, UserShape userShape, UserGoal userGoal, QNResultCallback callback) {
        // Same as the overload above, with clothes weight set to 0.0.
        return buildUser(userId, height, gender, birthDay, athleteType, userShape, userGoal, 0.0, 0, 0, callback);
    }

    /**
     * 创建本地对象。 构建一个用户对象，其中包含了用户的详细信息
     * 
     * @param userId 用户id
     * @param height 身高
     * @param gender 性别，male 或 female
     * @param birthDay 生日
     * @param athleteType 模式
     * @param callback 结果回调callback
     * @return QNUser
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthDay,
            int athleteType, QNResultCallback callback) {
        // Uses SHAPE_NONE and GOAL_NONE, so this still fails if that pair has no matching
        // algorithm.
        return buildUser(userId, height, gender, birthDay, athleteType, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0.0, 0, 0, callback);
    }
}
