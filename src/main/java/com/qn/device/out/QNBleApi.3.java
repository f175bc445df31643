/*
 * Validates arguments and SDK state, then starts the connection service that fits a body scale or
 * a kitchen scale, and separately turns a packed measurement string into body data without a
 * connection. The connect methods report results through the caller's QNResultCallback and store
 * each reported status in the static lastStatus; a null callback ends a call with only a log line.
 * Checks run in a fixed order: callback, initialization, device, listeners, then Bluetooth. Before
 * a service starts, the chosen device and user are handed to the event receivers so they can
 * attach them to data delivered later. The hmac calculation reads and writes no instance field and
 * works from its arguments alone.
 */
package com.qn.device.out;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.qingniu.heightscale.ble.HeightScaleBleService;
import com.qingniu.qnble.utils.BleUtils;
import com.qingniu.scale.config.ScaleConfigManager;
import com.qingniu.scale.measure.ble.ScaleBleService;
import com.qingniu.scale.measure.ble.ScaleFoodietManager;
import com.qingniu.scale.measure.ble.va.ScaleVAManagerService;
import com.qingniu.scale.measure.broadcast.ScaleBroadcastService;
import com.qingniu.scale.model.BleScale;
import com.qingniu.scale.model.BleScaleConfig;
import com.qingniu.scale.model.BleScaleData;
import com.qingniu.scale.model.BleUser;
import com.qingniu.scale.model.EightResistanceData;
import com.qingniu.scale.model.WSPWiFIInfo;
import com.qingniu.scale.wsp.ble.ScaleNewWspService;
import com.qingniu.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.config.QNConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNResultCallback;
import com.yl.pack.YLPacker;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import common.AlgorithmHelper;
import common.SdkConfig;
import common.SdkLog;
import converter.UnitConverter;
import org.json.JSONObject;
import receiver.BleEventReceiver;

public class QNBleApi implements QNUnit {
    /**
     * Passed to every service start, manager lookup and Android 12 mode check below.
     */
    private final Context context;
    /**
     * connectDevice fails with ERROR_MISS_DATA_LISTENER while this is null; on success it is given
     * the device and the user.
     */
    private DataEventReceiver dataEventReceiver;
    /**
     * Required by connectDevice in the same way as dataEventReceiver, and given the same device
     * and user.
     */
    private ScaleEventReceiver scaleEventReceiver;
    /**
     * Optional: connectDevice gives it the device when it is set, and for device type 140 reads
     * the WiFi configuration from it.
     */
    private BleEventReceiver bleDeviceReceiver;
    /**
     * connectBleKitchenDevice fails with ERROR_MISS_DATA_LISTENER while this is null, and
     * otherwise gives it the device before connecting.
     */
    private KitchenEventReceiver kitchenEventReceiver;
    /**
     * Static, so it is shared by all instances; both connect methods report ERROR_NOT_INIT_SDK
     * while it is false.
     */
    static boolean sdkInitialized;
    /**
     * Set by connectDevice once the user converts, so it stays set even when a later check in that
     * call fails.
     */
    private QNBleDevice bleDevice;
    /**
     * Set only after every kitchen check has passed.
     */
    private QNBleKitchenDevice kitchenDevice;
    /**
     * In the code shown, only the VA scale path assigns this field.
     */
    private BleScale lastScale;
    /**
     * Stored together with lastScale on the VA path; the local variables with the same name in
     * both methods shadow it.
     */
    private BleUser bleUser;
    private QNUser currentUser;
    /**
     * Static status of the latest check, set just before each onResult call so the callback and
     * later readers see the same code and message.
     */
    static CheckStatus lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
    /**
     * Gives every value after birthday either 0 or the NONE shape and goal.
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthday, QNResultCallback qnResultCallback) {
        return this.buildUser(userId, height, gender, birthday, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0, 0, 0, qnResultCallback);
    }

    /**
     * Keeps the caller's shape and goal and sets the remaining numeric values to 0.
     */
    public QNUser buildUser(String userId, int height, String gender, Date birthday, UserShape shape, UserGoal goal, QNResultCallback qnResultCallback) {
        return this.buildUser(userId, height, gender, birthday, 0, shape, goal, 0.0, 0, 0, qnResultCallback);
    }

    /**
     * Builds scale data from packed string hmac and an optional earlier packed string lastHmac. Every
     * failure returns null instead of throwing, whether a parse or calculation exception or a
     * rejected lastHmac. Eight-electrode data may take lastHmac, and four-electrode data requires lastHmac == null.
     */
    public QNScaleData calculateScaleDataByHmac(QNUser qnUser, String hmac, String lastHmac) {
        try {
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "culateScaleDataByHmac   传入user " + qnUser);
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "culateScaleDataByHmac   传入hmac " + hmac);
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "culateScaleDataByHmac   传入lastHmac " + lastHmac);
            // If the decoder returned null, the next line would throw and the catch below would
            // return null.
            QNBleDevice qnBleDevice = ScaleDataDecoder.decodeDevice(hmac);
            BleUser bleUser = ScaleDataDecoder.toBleUser(qnUser, qnBleDevice.isUserScale());
            int method = ScaleDataDecoder.getMeasureMethod(qnUser, qnBleDevice);
            // eight_flag, weight, measure_time and both resistances are required, because getInt,
            // getDouble and get throw when a key is missing; heart_rate defaults to 0 through
            // optInt and stature to NaN through optDouble.
            String apiData = YLPacker.unpack(hmac);
            JSONObject jsonTmp = new JSONObject(apiData);
            boolean eightFlag = 1 == jsonTmp.getInt("eight_flag");
            Double weight = jsonTmp.getDouble("weight");
            Object measureTimeO = jsonTmp.get("measure_time");
            // A string is parsed as local time in the pattern shown; any other value is read as
            // seconds, so 1700000000 becomes 1700000000000 milliseconds.
            Date measureTime = measureTimeO instanceof String ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) measureTimeO):
                    new Date(Long.valueOf(measureTimeO.toString()) * 1000);
            int resistance50 = jsonTmp.getInt("resistance_50");
            int resistance500 = jsonTmp.getInt("resistance_500");
            int heartRate = jsonTmp.optInt("heart_rate");
            double stature = jsonTmp.optDouble("stature");
            BleScaleData scaleData = new BleScaleData();
            scaleData.setWeight(weight);
            scaleData.setResistance50(resistance50);
            scaleData.setResistance500(resistance500);
            scaleData.setTrueResistance50(resistance50);
            scaleData.setTrueResistance500(resistance500);
            scaleData.setHeartRate(heartRate);
            scaleData.setMethod(method);
            //设置秤高度
            scaleData.setHeight(stature);

            scaleData.setMac(qnBleDevice.getMac());
            scaleData.setMeasureTime(measureTime);

            if (eightFlag) {
                // an optional previous measurement must also be eight-electrode measurement data
                if (!TextUtils.isEmpty(lastHmac)) {
                    JSONObject lastJson = new JSONObject(YLPacker.unpack(lastHmac));
                    // optInt makes a missing eight_flag count as 0, so such a lastHmac is
                    // rejected.
                    int lastEightFlag = lastJson.optInt("eight_flag");
                    if (lastEightFlag != 1) {
                        SdkLog.e("QNBleApi-qnsdkX-2.26.3", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须也是八电极的!");
                        return null;
                    }
                    // A lastHmac that has eight_flag 1 but no method key is still rejected.
                    if (!lastJson.has("method")) {
                        SdkLog.e("QNBleApi-qnsdkX-2.26.3", "culateScaleDataByHmac 八电极数据计算 lastEightHmac必须是测量数据!");
                        return null;
                    }
                }
                // Every eight-electrode result replaces the method from getMeasureMethod with 7.
                scaleData.setMethod(7);
                // 1 for a device without WiFi support and 0 for one with it; this is the first
                // argument of the fit below.
                int specialEightFlag = !qnBleDevice.isSupportWifi() ? 1 : 0;

                // If either element of the pair were null, the getters below would throw and the
                // method would return null.
                Pair<EightResistanceData, EightResistanceData> eightResistances = ScaleDataDecoder.getEightResistances(hmac, lastHmac);

                EightResistanceData newResistanceData = eightResistances.first;
                EightResistanceData oldResistanceData = eightResistances.second;

                // Arguments are the user's height, gender and age, then for the new and then the
                // old data a weight and ten resistances in the order RH, LH, T, RF, LF at 20 and
                // again at 100, then 0 and the two timestamps.
                scaleData.calcSpecialtyBodyDataFit(specialEightFlag, bleUser.getHeight(), bleUser.getGender(), bleUser.calcAge(), newResistanceData.getWeight(),
                        newResistanceData.getResistanceRH20(), newResistanceData.getResistanceLH20(), newResistanceData.getResistanceT20(), newResistanceData.getResistanceRF20(), newResistanceData.getResistanceLF20(),
                        newResistanceData.getResistanceRH100(), newResistanceData.getResistanceLH100(), newResistanceData.getResistanceT100(), newResistanceData.getResistanceRF100(), newResistanceData.getResistanceLF100(),
                        oldResistanceData.getWeight(), oldResistanceData.getResistanceRH20(), oldResistanceData.getResistanceLH20(), oldResistanceData.getResistanceT20(), oldResistanceData.getResistanceRF20(), oldResistanceData.getResistanceLF20(),
                        oldResistanceData.getResistanceRH100(), oldResistanceData.getResistanceLH100(), oldResistanceData.getResistanceT100(), oldResistanceData.getResistanceRF100(), oldResistanceData.getResistanceLF100(),
                        0, newResistanceData.getTimestamp(), oldResistanceData.getTimestamp());

                QNScaleData scale = new QNScaleData();
                String originResistances = "";
                // The payload's own string is used when present. Otherwise eleven comma-separated
                // values are built in a different order from the fit: LH, RH, LF, RF, T at 20, the
                // same five at 100, then the weight with no trailing comma.
                if (jsonTmp.has("origin_resistances")) {
                    originResistances = jsonTmp.getString("origin_resistances");
                } else {
                    originResistances += newResistanceData.getResistanceLH20() + ",";
                    originResistances += newResistanceData.getResistanceRH20() + ",";
                    originResistances += newResistanceData.getResistanceLF20() + ",";
                    originResistances += newResistanceData.getResistanceRF20() + ",";
                    originResistances += newResistanceData.getResistanceT20() + ",";
                    originResistances += newResistanceData.getResistanceLH100() + ",";
                    originResistances += newResistanceData.getResistanceRH100() + ",";
                    originResistances += newResistanceData.getResistanceLF100() + ",";
                    originResistances += newResistanceData.getResistanceRF100() + ",";
                    originResistances += newResistanceData.getResistanceT100() + ",";
                    originResistances += newResistanceData.getWeight();
                }
                scale.setCur_origin_resistances(originResistances);

                // The origin resistances are set first so they are on the result when convertData
                // runs.
                scale.convertData(qnBleDevice, scaleData, qnUser);
                return scale;
            } else {
                // Any non-null lastHmac rejects four-electrode data here, even an empty string. The
                // eight-electrode branch treats an empty lastHmac as absent.
                if (lastHmac != null) {
                    SdkLog.e("QNBleApi-qnsdkX-2.26.3", "culateScaleDataByHmac 四电极数据计算 不允许传入lastEightHmac !");
                    return null;
                }

                // Both 0 and the NaN of a missing stature fail this test and take the else branch.
                if (stature > 0) {
                    // calculate with the measured stature, then restore the user's own height
                    int height = bleUser.getHeight();
                    // The cast truncates, so a stature of 172.8 is calculated as 172.
                    bleUser.setHeight((int) stature);
                    scaleData.init(method, bleUser, 0);
                    bleUser.setHeight(height);

                    // The payload's bmi is set after init, so init cannot replace it; only the
                    // measured-stature path applies it.
                    if (jsonTmp.has("bmi")) {
                        scaleData.setBmi(jsonTmp.optDouble("bmi"));
                    }
                } else {
                    scaleData.init(method, bleUser, 0);
                }

                QNScaleData scale = new QNScaleData();
                scale.convertData(qnBleDevice, scaleData, qnUser);

                return scale;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "culateScaleDataByHmac出错" + e);
            return null;
        }
    }

    /**
     * Checks the callback, SDK initialization, device MAC, kitchen receiver and then Bluetooth
     * through checkBle; the first failure reports its status, except a null callback, which only
     * logs.
     */
    public void connectBleKitchenDevice(QNBleKitchenDevice qnBleKitchenDevice, QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectBleKitchenDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectBleKitchenDevice");
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectBleKitchenDevice--" + lastStatus.getMsg());
            return;
        }
        if (qnBleKitchenDevice == null || TextUtils.isEmpty(qnBleKitchenDevice.getMac())) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectBleKitchenDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (kitchenEventReceiver == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectBleKitchenDevice--mKitchenEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A false result ends the call before any field or receiver is changed.
        if (!checkBle(qnResultCallback)) return;

        // The device is recorded only after every check has passed.
        kitchenDevice = qnBleKitchenDevice;

        kitchenEventReceiver.setDevice(qnBleKitchenDevice);
        // This local variable shadows the lastScale field, so the field keeps its value; category
        // 101 is what the kitchen manager receives.
        BleScale lastScale = new BleScale();
        lastScale.setMac(qnBleKitchenDevice.getMac());
        lastScale.setScaleCategory(101);
        ScaleFoodietManager.getInstance(this.context).startConnect(lastScale);

        // OK is reported as soon as startConnect returns.
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());

        SdkLog.i("QNBleApi-qnsdkX-2.26.3", "connectBleKitchenDevice--蓝牙连接服务开启成功,开始连接");
    }

    /**
     * Validates, writes the unit settings, picks an algorithm and a scale category, then starts
     * one service chosen by device type and flags; each failure after the callback check sets
     * lastStatus and calls back.
     */
    public void connectDevice(QNBleDevice qnBleDevice, QNUser qnUser, QNResultCallback qnResultCallback) {
        if (qnResultCallback == null) {
            SdkLog.i("QNBleApi-qnsdkX-2.26.3", "connectDevice--callback==null");
            return;
        }
        if (!sdkInitialized) {
            lastStatus = CheckStatus.ERROR_NOT_INIT_SDK;
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectDevice还未初始化就调用了此方法");
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectDevice--" + lastStatus.getMsg());
            return;
        }
        if (qnBleDevice == null || TextUtils.isEmpty(qnBleDevice.getMac())) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectDevice--device==null");
            lastStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // A null user is replaced with id 123456789, height 170, male, a birthday 30 years before
        // now, 0 or NONE for the remaining values and no callback.
        if (qnUser == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectDevice--qnUser==null,构建默认user");
            QNUser defaultUser = new QNUser();
            Calendar naviCalendar = Calendar.getInstance();
            naviCalendar.add(Calendar.YEAR, -30);

            qnUser = defaultUser.createUser("123456789", 170, "male",
                naviCalendar.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0.0d, 0, 0, null);
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "构建用户:" + qnUser);
        }
        if (dataEventReceiver == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectDevice--mDataEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        if (scaleEventReceiver == null) {
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectDevice--mScaleEventReceiver==null");
            lastStatus = CheckStatus.ERROR_MISS_DATA_LISTENER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }

        if (!checkBle(qnResultCallback)) return;

        BleUser bleUser = qnUser.toBleUser(qnUser, qnBleDevice.isUserScale());

        // A null from toBleUser is reported as ERROR_USER_GENDER.
        if (bleUser == null) {
            SdkLog.e("QNUser", "connectDevice--qnUser中的性别设置异常");
            lastStatus = CheckStatus.ERROR_USER_GENDER;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        }
        // These are stored before the algorithm and device-type checks, so a later failure leaves
        // them set and the receivers already updated.
        this.bleDevice = qnBleDevice;
        this.currentUser = qnUser;
        if (bleDeviceReceiver != null) {
            bleDeviceReceiver.setDevice(qnBleDevice);
        }
        if (dataEventReceiver != null) {
            dataEventReceiver.setDevice(qnBleDevice);
            dataEventReceiver.setUser(qnUser);

        }
        if (scaleEventReceiver != null) {
            scaleEventReceiver.setDevice(qnBleDevice);
            scaleEventReceiver.setUser(qnUser);
        }
        QNConfig qnConfig = QNConfigManager.getInstance().getQNConfig();
        // With no QNConfig the scale unit is converted from 0; a height unit of 0 maps to 1 and 1
        // maps to 2, and any other value leaves the stored height unit unchanged.
        int scaleUnit = UnitConverter.toScaleUnit(qnConfig == null ? 0 : qnConfig.getUnit());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        config.setScaleUnit(scaleUnit);
        if (qnConfig != null) {
            if (qnConfig.getHeightUnit() == 0) {
                config.setHeightUnit(1);
            } else if (1 == qnConfig.getHeightUnit()) {
                config.setHeightUnit(2);
            }
        }
        // The shared scale config is fetched, edited and written back before any service starts.
        ScaleConfigManager.getInstance().setScaleConfig(config);

        BleScale bleScale = new BleScale();
        // The steps below decide precedence. -1 aborts; 0 or 10 fall back to the device default; a
        // valid selfhood then overrides that; and a device default of 1 overrides everything. For
        // example, a result of 10 with device default 3 and valid selfhood 5 gives 5, and with
        // device default 1 it gives 1.
        int algorithm = AlgorithmHelper.getAlgorithm(qnUser.getUserShape(), qnUser.getUserGoal());

        if (algorithm == -1) {
            lastStatus = CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectDevice--匹配算法失败:" + lastStatus.getMsg());
            return;
        }
        if (algorithm == 0 || algorithm == 10) {
            algorithm = qnBleDevice.getDefaultAlgorithm();
        }
        if (qnUser.isSelfhoodValid()) {
            algorithm = qnUser.getSelfhood();
        }
        if (qnBleDevice.getDefaultAlgorithm() == 1) {
            algorithm = 1;
        }
        SdkLog.d("QNBleApi-qnsdkX-2.26.3", "传入的用户信息 " + qnUser);
        SdkLog.d("QNBleApi-qnsdkX-2.26.3", "fmf: " + SdkConfig.fmf);
        SdkLog.d("QNBleApi-qnsdkX-2.26.3", "connectDevice--使用算法:" + algorithm);
        bleScale.setAlgorithm(algorithm);
        bleScale.setMac(qnBleDevice.getMac());
        bleScale.setModelId(qnBleDevice.getModeId());
        SdkLog.d("QNBleApi-qnsdkX-2.26.3", "connectDevice--秤类型:" + qnBleDevice.getDeviceType());
        SdkLog.d("QNBleApi-qnsdkX-2.26.3", "connectDevice--DecoderDeviceType:" + qnBleDevice.getDecoderDeviceType());
        // A type 120 device that is not one-to-one gets 121 or 120 depending on the
        // eight-electrode broadcast flag; otherwise a one-to-one device gets 124, a WiFi device
        // 130, and any other 100. The 140, 160 and final branches overwrite this with the decoder
        // type.
        if (120 == qnBleDevice.getDeviceType() && !qnBleDevice.getOneToOne()) {
            bleScale.setScaleCategory(qnBleDevice.isEightElectrodesBroadcast() ? 121 : 120);
        } else {
            bleScale.setScaleCategory(qnBleDevice.getOneToOne() ? 124 :
                    qnBleDevice.isSupportWifi() ? 130 : 100);
        }
        // broadcast scales and one-to-one scales are served by the broadcast service
        if (120 == qnBleDevice.getDeviceType() || qnBleDevice.getOneToOne()) {
            // The flag starts from isNotCheckGPS and is forced to true in Android 12 mode, and the
            // broadcast service receives it.
            boolean hasLocationPermission = false;
            QNConfig config_qnConfig_userPermission = QNConfigManager.getInstance().getQNConfig();
            if (config_qnConfig_userPermission != null) {
                hasLocationPermission = config_qnConfig_userPermission.isNotCheckGPS();
                if (config_qnConfig_userPermission.isEnhanceBleBroadcast()) {
                    startBroadcastAdvertising(config_qnConfig_userPermission);
                }
                // Once any enhanced advertising has started, the duration on the shared config is
                // reset to 0.
                config_qnConfig_userPermission.setDuration(0);
            }

            if (BleUtils.isRunOnAndroid12Mode(this.context)) {
                hasLocationPermission = true;
            }

            ScaleBroadcastService.start(this.context, bleScale, bleUser, hasLocationPermission);
            SdkLog.i("QNBleApi-qnsdkX-2.26.3", "connectDevice--开启蓝牙广播秤连接服务");

        } else if (140 == qnBleDevice.getDeviceType()) {
            // WiFi name, password and server URL come from the receiver's config, and the OTA URL
            // and encryption key from a newly built QNUserScaleConfig; the scale gets them only
            // when a WiFi config exists.
            if (this.bleDeviceReceiver != null) {
                QNWiFiConfig qnWiFiConfig = this.bleDeviceReceiver.getWiFiConfig();
                if (qnWiFiConfig != null) {
                    QNUserScaleConfig cloudConfig = new QNUserScaleConfig();
                    WSPWiFIInfo wspWiFIInfo = new WSPWiFIInfo();
                    wspWiFIInfo.setWifiName(qnWiFiConfig.getSsid());
                    wspWiFIInfo.setWifiPassword(qnWiFiConfig.getPwd());
                    wspWiFIInfo.setServerUrl(qnWiFiConfig.getServeUrl());
                    wspWiFIInfo.setFotaUrl(cloudConfig.getOtaUrl());
                    wspWiFIInfo.setEncryptionKey(cloudConfig.getEncryption());
                    bleScale.setWspWiFIInfo(wspWiFIInfo);
                }
            }
            bleScale.setScaleCategory(qnBleDevice.getDecoderDeviceType());
            bleScale.setSupportWSPReadDeviceInfo(qnBleDevice.isSupportReadDeviceInfo());
            // The user's algorithm goes through getAthleteAlgorithm, and an eight-electrode device
            // then replaces it with 7.
            bleUser.setAlgorithm(AlgorithmHelper.getAthleteAlgorithm(bleUser.getAthleteType(), algorithm));
            bleUser.setNeedSyncUserInfo(true);
            bleUser.setVisitorMode(true);
            bleScale.setUseResistanceEncrypt(qnBleDevice.isSupportEncryptRes());
            if (qnBleDevice.isSupportEightElectrodes()) {
                bleScale.setSupportWSPEight(true);
                bleUser.setAlgorithm(7);
            }
            // Sub-branches are tested in order: VA, old WSP, then new WSP. A device that matches
            // none is rejected with ERROR_DEVICE_TYPE after the receivers and the scale config
            // have already been updated.
            if (qnBleDevice.isVaScale()) {
                bleScale.setSupportVisitorResistanceAdjust(true);
                bleUser.setChangeScaleBodyAge(qnUser.isAdjustBodyAge());
                bleScale.setSupportChangeScaleBodyAge(qnBleDevice.isSupportAdjustBodyAge());
                bleScale.setVaSupportBabyMeasure(qnBleDevice.isSupportBabyCarryingModel());
                bleScale.setVaSupportBuzzer(qnBleDevice.isSupportBuzzer());
                ScaleVAManagerService.getInstance(this.context).startConnect(this.context, bleScale, bleUser);
                // Only this path stores the scale and converted user in fields.
                lastScale = bleScale;
                this.bleUser = bleUser;
                SdkLog.i("QNBleApi-qnsdkX-2.26.3", "connectDevice--开启va蓝牙体脂秤连接服务");
            } else if (qnBleDevice.isOldWspScale()) {
                bleScale.setSupportIdentifyWeight(qnBleDevice.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                ScaleWspBleService.start(this.context, bleScale, bleUser);
                SdkLog.i("QNBleApi-qnsdkX-2.26.3", "connectDevice--开启wsp蓝牙体脂秤连接服务");
            } else if (qnBleDevice.isNewWspScale()) {
                bleScale.setSupportIdentifyWeight(qnBleDevice.isSupportUpdateIdentifyWeight());
                bleScale.setSupportVisitorResistanceAdjust(qnBleDevice.isSupportVisitorResistanceAdjust());
                ScaleNewWspService.start(this.context, bleScale, bleUser);
                SdkLog.i("QNBleApi-qnsdkX-2.26.3", "connectDevice--开启新版wsp蓝牙体脂秤连接服务");
            } else {
                SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectDevice--连接不支持的设备!");
                lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
                qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
                return;
            }
        } else if (qnBleDevice.isThirdPartyScale()) {
            try {
                SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectDevice--开启蓝牙乐福秤连接服务,但是该版本已经屏蔽此功能");
            } catch (Exception e) {
                SdkLog.e("QNBleApi-qnsdkX-2.26.3", "connectDevice--乐福秤连接服务不存在");
            }
            lastStatus = CheckStatus.ERROR_DEVICE_TYPE;
            qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
            return;
        } else if (160 == qnBleDevice.getDeviceType()) {
            bleScale.setScaleCategory(qnBleDevice.getDecoderDeviceType());
            HeightScaleBleService.start(this.context, bleScale, bleUser);
            SdkLog.i("QNBleApi-qnsdkX-2.26.3", "connectDevice--开启身高一体机连接服务");
        } else {
            bleScale.setScaleCategory(qnBleDevice.getDecoderDeviceType());
            // Decoder type 127 sets algorithm 7 on both the scale and the user, replacing the
            // algorithm chosen above.
            if (qnBleDevice.getDecoderDeviceType() == 127) {
                bleScale.setAlgorithm(7);
                bleUser.setAlgorithm(7);
            }
            ScaleBleService.start(this.context, bleScale, bleUser);
            SdkLog.i("QNBleApi-qnsdkX-2.26.3", "connectDevice--开启蓝牙体脂秤连接服务");
        }
        // OK is reported as soon as the chosen service start returns, whichever branch started it.
        lastStatus = CheckStatus.OK;
        qnResultCallback.onResult(lastStatus.getCode(), lastStatus.getMsg());
        SdkLog.i("QNBleApi-qnsdkX-2.26.3", "connectDevice--蓝牙连接服务开启成功,开始连接");
    }
}
